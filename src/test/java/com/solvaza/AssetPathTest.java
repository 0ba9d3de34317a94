/*
 * Checks that the download methods of Asset and the PDF lookup of Issue refuse any name that leads
 * outside the working folder, and that a name inside the folder gives its file. One test name
 * climbs two levels up. The other leads into a sibling folder whose name starts with the working
 * folder's name and which really holds the file.
 */
package com.solvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Asset and issue files are taken only from inside the working folder. */
@RunWith(RobolectricTestRunner.class)
public class AssetPathTest {

    @Test
    public void namesOutsideTheWorkingFolderAreRefused() throws Exception {
        // The sibling is named after the working folder plus "2": a bare string-prefix test on
        // paths would accept it, since ".../work2/x.pdf" starts with ".../work".
        File sibling = new File(GeneralScopeVariable.dirLavoro.getParentFile(), GeneralScopeVariable.dirLavoro.getName() + "2");
        assertTrue(sibling.mkdir());
        assertTrue(new File(sibling, "x.pdf").createNewFile());
        // The first name climbs one level and comes back down into the sibling; the second climbs
        // two levels.
        String[] outside = {"../" + sibling.getName() + "/x.pdf", "../../x.pdf"};
        for (String name : outside) {
            Asset asset = new Asset();
            asset.name = name;
            asset.url = "https://localhost/x";
            asset.urlHasCorrectResolution = true;
            asset.assetType = Asset.AssetType.issue_cover;
            // Both downloads are expected to refuse such a name, returning false.
            assertFalse(name, asset.getAssetImageFromUrl(null));
            asset.assetType = Asset.AssetType.issue_pdf;
            assertFalse(name, asset.getAssetPdfFromUrl(null));
            Issue issue = new Issue();
            issue.setAssetPdf(1, Asset.AssetType.issue_pdf, name, "", "", "");
            // getFilePdf gives null even for the first name, whose file really exists in the
            // sibling folder.
            assertNull(name, issue.getFilePdf());
        }
        assertTrue(new File(GeneralScopeVariable.dirLavoro, "in.pdf").createNewFile());
        Issue inside = new Issue();
        inside.setAssetPdf(1, Asset.AssetType.issue_pdf, "in.pdf", "", "", "");
        // A plain name inside the folder resolves to that file, so the refusal is not blanket.
        assertEquals(new File(GeneralScopeVariable.dirLavoro, "in.pdf"), inside.getFilePdf());
    }
}

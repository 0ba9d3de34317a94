/*
 * Feeds hand-written JSON with single quotes, which org.json accepts, to the catalog and overlay
 * parsers of UtilFunction and checks the objects they leave in GeneralScopeVariable.catalog. Each
 * test parses a catalog first, since an overlay file is matched to a catalog issue by its id.
 * Overlay JSON is written to o.json in the working folder and read back by name; the parser
 * returns 0 once it has found the issue and -1 when the file cannot be used. Missing or malformed
 * catalog values are expected to become defaults rather than errors.
 */
package com.solvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torvedex.reader.overlay.Content;
import com.torvedex.reader.overlay.GalleryContent;
import com.torvedex.reader.overlay.Overlay;
import com.torvedex.reader.overlay.VideoContent;
import com.torvedex.reader.overlay.WebContent;
import com.torvedex.reader.overlay.YoutubeContent;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import util.UtilFunction;

@RunWith(RobolectricTestRunner.class)
public class CatalogAndOverlayParsingTest {

    /**
     * A template for issue 7 with a cover asset and a PDF asset; %s takes the start date, so one
     * string can yield good and bad dates.
     */
    private static final String ISSUE = "{'issueId':7,'publicationId':1,'number':'1/2026','startDate':'%s',"
            + "'cover':{'assetId':7,'name':'c.png','url':'https://x/small/c.png'},"
            + "'urlPdf':{'assetId':7,'name':'nv_7.pdf'}}";

    /**
     * Wraps the given issues with one publication into a catalog object and hands it to
     * examineJSONCatalog.
     */
    private static void catalog(String... issues) throws JSONException {
        UtilFunction.examineJSONCatalog(new JSONObject("{'publications':[{'publicationId':1,'name':'it'}],'issues':["
                + String.join(",", issues) + "]}"));
    }

    @Test
    public void catalogEntriesKeepDefaultsForBadOrMissingValues() throws Exception {
        // Three entries: an ISO date on issue 7, a dd/MM/yyyy date on issue 8, and issue 9 with
        // nothing but its id.
        catalog(String.format(ISSUE, "2026-02-01"), String.format(ISSUE, "01/02/2026").replace("'issueId':7", "'issueId':8"),
                "{'issueId':9}");
        Issue good = GeneralScopeVariable.catalog.issues.get(0);
        // A yyyy-MM-dd string becomes a date.
        assertEquals(java.sql.Date.valueOf("2026-02-01"), good.startDate);
        assertEquals("nv_7.pdf", good.getAssetPdf().name);
        assertEquals(Asset.AssetType.issue_cover, good.issueCover.assetType);
        // The other date format leaves startDate null but still keeps the issue.
        assertNull("bad date", GeneralScopeVariable.catalog.issues.get(1).startDate);
        Issue bare = GeneralScopeVariable.catalog.issues.get(2);
        // An issue with no fields gets an empty title, a cover of type adv and a PDF asset with an
        // empty name.
        assertEquals("", bare.title);
        assertEquals(Asset.AssetType.adv, bare.issueCover.assetType);
        assertEquals("", bare.getAssetPdf().name);
        // A publication without a cover also gets an adv cover asset.
        assertEquals(Asset.AssetType.adv, GeneralScopeVariable.catalog.publications.get(0).coverAsset.assetType);
        // A catalog with no issues array is the one case shown that throws JSONException out of
        // the parser.
        assertThrows(JSONException.class, () -> UtilFunction.examineJSONCatalog(new JSONObject("{'publications':[]}")));
    }

    /**
     * Writes json to o.json and returns the parser's result for that name.
     */
    private static int overlays(String json) throws Exception {
        try (FileWriter w = new FileWriter(new File(GeneralScopeVariable.dirLavoro, "o.json"))) {
            w.write(json);
        }
        return UtilFunction.getOverlayFromJson("o.json");
    }

    /**
     * Builds one overlay with fixed description and box corners; only id, type letter and contents
     * vary.
     */
    private static String overlay(int id, String type, String contents) {
        return "{'id':" + id + ",'type':'" + type + "','description':'d','box_x1':1,'box_y1':2,'box_x2':3,'box_y2':4,'contents':" + contents + "}";
    }

    @Test
    public void everyOverlayTypeIsParsedIntoItsContent() throws Exception {
        catalog(String.format(ISSUE, "2026-02-01"));
        // One page of seven overlays: G gallery, L link, A audio and V video, where the video
        // class depends on which of the offline and online fields is filled.
        String page = "{'page':1,'width':595,'height':842,'overlays':["
                + overlay(1, "G", "{'gallery':['a.png','b.png'],'scroll':'H'}") + ","
                + overlay(2, "G", "{'gallery':['c.png'],'scroll':'V'}") + ","
                + overlay(3, "L", "{'url':'https://site','background':'bg.png'}") + ","
                + overlay(4, "A", "{'url':'https://a.mp3'}") + ","
                + overlay(5, "V", "{'video_offline':'v.mp4','video_online':'','background':'v.png'}") + ","
                + overlay(6, "V", "{'video_offline':'','video_online':'https://www.youtube.com/watch?v=abc','background':''}") + ","
                + overlay(7, "V", "{'video_offline':'','video_online':'https://cdn/v.mp4','background':''}") + "]}";
        // The top-level key 'numero' with id 7 matches the catalog issue, so 0 is expected.
        assertEquals(0, overlays("{'numero':{'id':7,'pages':[" + page + "]}}"));
        // Overlays are stored on the issue, keyed by the page number 1 given in the JSON.
        ArrayList<Overlay> list = GeneralScopeVariable.catalog.issues.get(0).pagesOverlay.get(1).getOverlays();
        assertEquals(7, list.size());
        GalleryContent g = (GalleryContent) list.get(0).content;
        assertEquals(GalleryContent.Direction.horizontal, g.direction);
        // The first gallery image doubles as the gallery's background.
        assertEquals("a.png", g.contentUrlSfondo);
        assertEquals(GalleryContent.Direction.vertical, ((GalleryContent) list.get(1).content).direction);
        assertTrue(list.get(2).content instanceof WebContent);
        assertEquals("bg.png", list.get(2).content.contentUrlSfondo);
        assertEquals(Overlay.OptionsType.audio, list.get(3).content.getTypeLink());
        Content offline = list.get(4).content;
        assertTrue(offline instanceof VideoContent);
        // A video with an offline file is not a web link.
        assertFalse(offline.getLinkWeb());
        assertTrue(list.get(5).content instanceof YoutubeContent);
        // A YouTube watch URL is reduced to the value of its v parameter, here "abc".
        assertEquals("abc", list.get(5).content.contentUrl);
        // An online URL that is not YouTube stays a plain video that is a web link.
        assertTrue(list.get(6).content.getLinkWeb());
        assertEquals(Overlay.OptionsType.video, list.get(6).content.getTypeLink());
    }

    @Test
    public void overlayFilesThatCannotBeUsedGiveMinusOne() throws Exception {
        catalog(String.format(ISSUE, "2026-02-01"));
        // An unknown issue id, text that is not JSON and a missing file each give -1.
        assertEquals("unknown issue", -1, overlays("{'numero':{'id':99,'pages':[]}}"));
        assertEquals("no JSON", -1, overlays("<html>"));
        assertEquals("missing file", -1, UtilFunction.getOverlayFromJson("absent.json"));
        // The page lacks width and height, so the parse stops; 0 is still returned because the
        // issue was found, and no page is stored.
        assertEquals("a page missing a key stops the parse, the issue is still found", 0,
                overlays("{'numero':{'id':7,'pages':[{'page':1,'overlays':[]}]}}"));
        assertTrue(GeneralScopeVariable.catalog.issues.get(0).pagesOverlay.isEmpty());
    }
}

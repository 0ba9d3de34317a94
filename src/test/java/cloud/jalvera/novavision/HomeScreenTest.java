/*
 * Robolectric tests of the home screen. Each test reaches the screen through Flows.home and checks
 * what the app shows, saves and sends to the server returned by AppHost.server(). Work that
 * finishes later is awaited with AppHost.runUntil, which takes a millisecond limit, and the main
 * looper is idled where posted work must run first. The tests also read the static state kept in
 * GeneralScopeVariable and ConfigEditorial.
 */
package cloud.jalvera.novavision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvaza.ConfigEditorial;
import com.solvaza.GeneralScopeVariable;
import com.solvaza.Issue;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cloud.jalvera.novavision.activity.ReadPDFActivity;
import host.AppHost;
import util.UtilFunction;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * JUnit runs this after every test, whether it passed or failed.
     */
    @After
    public void quiet() throws Exception {
        AppHost.quiet();
    }


    private static String year(ReadPDFActivity home) {
        return ((TextView) home.findViewById(R.id.textViewAnno)).getText().toString();
    }

    private static RecyclerView gallery(ReadPDFActivity home) {
        return home.findViewById(R.id.galleryIssues);
    }

    /**
     * Samples the bitmap's centre pixel and masks off alpha, so an opaque 0xFF26A69A compares as
     * 0x26A69A. The value -1 marks "no drawable", and it can never equal a masked colour because
     * masked values are non-negative. A drawable that is not a BitmapDrawable throws
     * ClassCastException.
     */
    private static int coverColor(ImageView view) {
        BitmapDrawable d = (BitmapDrawable) view.getDrawable();
        if (d == null) return -1;
        return d.getBitmap().getPixel(d.getBitmap().getWidth() / 2, d.getBitmap().getHeight() / 2) & 0xFFFFFF;
    }

    /**
     * Registration must put deviceId on the server and leave the status registered. The newest
     * Italian year, 2026, must show two issues, and the catalog must be saved as riviste.json with
     * saved version 3.
     */
    @Test
    public void startRegistersThenShowsTheNewestItalianYearAndKeepsTheCatalog() throws Exception {
        ReadPDFActivity home = Flows.home();
        assertTrue(AppHost.server().devices.contains(GeneralScopeVariable.deviceId));
        assertEquals(GeneralScopeVariable.UserStatus.registered, UtilFunction.getUserStatus(home));
        assertEquals("2026", year(home));
        assertEquals(2, gallery(home).getAdapter().getItemCount());
        assertTrue(new File(GeneralScopeVariable.dirLavoro, "riviste.json").exists());
        assertEquals(3, UtilFunction.getSavedCatalogVersion(home));

        // There is no runUntil here, so the year must already be set when start returns, which
        // proves the saved catalog is shown at once.
        ReadPDFActivity again = (ReadPDFActivity) AppHost.start();
        assertEquals("saved catalog shown at once", "2026", year(again));
    }

    @Test
    public void aRefusedRegistrationShowsItsToast() throws Exception {
        // Set before start so that the registration carries a wrong key. The expected toast text
        // is read from R.string.registration_failed, so the check follows the app's own resources.
        ConfigEditorial.apiKey = "not-the-key";
        AppHost.start();
        String expected = RuntimeEnvironment.getApplication().getString(R.string.registration_failed);
        assertTrue(AppHost.runUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 30000));
        assertFalse(AppHost.server().devices.contains(GeneralScopeVariable.deviceId));
    }

    @Test
    public void aNetworkErrorShowsNoConnection() throws Exception {
        ReadPDFActivity home = Flows.home();
        // With the active network info null, the click on buttonOpen must show an AlertDialog
        // whose message is "No Connection".
        shadowOf(home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        home.findViewById(R.id.buttonOpen).performClick();
        assertTrue(AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        assertEquals("No Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void coversAtTheScreensResolutionFillTheGalleryAndTheLargeCover() throws Exception {
        ReadPDFActivity home = Flows.home();
        ImageView large = home.findViewById(R.id.imageViewCopertina);
        // Covers appear later, so the test waits until the large view and gallery child 1 both
        // hold a drawable.
        assertTrue(AppHost.runUntil(() -> large.getDrawable() != null && gallery(home).getChildCount() == 2
                && ((ImageView) gallery(home).getChildAt(1).findViewById(R.id.imageViewCopertina)).getDrawable() != null, 30000));
        // The cover URL must contain GeneralScopeVariable.resolution as a whole path segment
        // between slashes.
        assertTrue(Flows.issue(104).issueCover.url.contains("/" + GeneralScopeVariable.resolution + "/"));
        // The two different centre colours show that the large view and gallery child 1 hold
        // different images.
        assertEquals(0x26A69A, coverColor(large));
        assertEquals(0x42A5F5, coverColor(gallery(home).getChildAt(1).findViewById(R.id.imageViewCopertina)));
    }

    @Test
    public void arrowsMoveBetweenYearsAndHideAtTheEnds() throws Exception {
        ReadPDFActivity home = Flows.home();
        View left = home.findViewById(R.id.imageViewButtonLeft);
        View right = home.findViewById(R.id.imageViewButtonRight);
        // The newest year is shown first, so the right arrow is hidden. One left tap goes 2026 to
        // 2025 and shows the right arrow. Of the two right taps, the second does nothing at 2026.
        // From 2026 to 2009 takes 17 left steps, so 30 taps reach the oldest year and hide the
        // left arrow.
        assertEquals(View.INVISIBLE, right.getVisibility());
        left.performClick();
        assertEquals("2025", year(home));
        assertEquals(View.VISIBLE, right.getVisibility());
        right.performClick();
        right.performClick();
        assertEquals("not past the newest year", "2026", year(home));
        assertEquals(View.INVISIBLE, right.getVisibility());
        for (int i = 0; i < 30; i++) left.performClick();
        assertEquals("not before 2009", View.INVISIBLE, left.getVisibility());
    }

    @Test
    public void theFlagCyclesItalianEnglishChinese() throws Exception {
        ReadPDFActivity home = Flows.home();
        ImageView flag = home.findViewById(R.id.buttonPublicationLanguage);
        // Each tap steps the flag it, en, zh, it. The English catalog has one issue in 2026, and
        // returning to Italian brings back two.
        flag.performClick();
        assertEquals(R.drawable.ic_flag_en, shadowOf(flag.getDrawable()).getCreatedFromResId());
        assertEquals(1, gallery(home).getAdapter().getItemCount());
        assertEquals("2026", year(home));
        flag.performClick();
        assertEquals(R.drawable.ic_flag_zh, shadowOf(flag.getDrawable()).getCreatedFromResId());
        flag.performClick();
        assertEquals(R.drawable.ic_flag_it, shadowOf(flag.getDrawable()).getCreatedFromResId());
        assertEquals(2, gallery(home).getAdapter().getItemCount());
    }

    @Test
    public void aTapOnAGalleryCoverMakesItTheLargeOne() throws Exception {
        ReadPDFActivity home = Flows.home();
        ImageView large = home.findViewById(R.id.imageViewCopertina);
        assertTrue(AppHost.runUntil(() -> gallery(home).getChildCount() == 2 && large.getDrawable() != null, 30000));
        // Tapping child 1 must move its cover, 0x42A5F5, into the large view.
        gallery(home).getChildAt(1).performClick();
        assertTrue(AppHost.runUntil(() -> coverColor(large) == 0x42A5F5, 10000));
    }

    @Test
    public void downloadFetchesThePdfAndItsThumbnailsThenReadsLeggi() throws Exception {
        ReadPDFActivity home = Flows.home();
        Flows.download(home, 104);
        Issue issue = Flows.issue(104);
        // The PDF must be saved as nv_104.pdf in dirLavoro, and 4.jpg must be in the issue's
        // thumbnail folder.
        assertEquals(new File(GeneralScopeVariable.dirLavoro, "nv_104.pdf"), issue.getFilePdf());
        assertTrue(new File(issue.getDirMiniature(), "4.jpg").exists());
        // The button now reads "Leggi", so this second click starts PDFActivity with the PDF path
        // under "nomeFile".
        home.findViewById(R.id.buttonOpen).performClick();
        Intent read = shadowOf(home).getNextStartedActivity();
        assertEquals("com.torvedex.reader.PDFActivity", read.getComponent().getClassName());
        assertEquals(issue.getFilePdf().toString(), read.getStringExtra("nomeFile"));
    }

    @Test
    public void checkingThumbnailsLeavesNoPdfOpenAndAPdfWithoutPagesEndsTheThumbnailStep() throws Exception {
        ReadPDFActivity home = Flows.home();
        Issue issue = Flows.issue(104);
        File pdf = new File(GeneralScopeVariable.dirLavoro, "nv_104.pdf");
        // Overwrites the PDF with a one-page PDFBox document. Three calls to getHaveMiniature must
        // each return false, and openCount 0 shows that no check left the file open.
        try (PDDocument onePage = new PDDocument()) {
            onePage.addPage(new PDPage());
            onePage.save(pdf);
        }
        for (int i = 0; i < 3; i++) assertFalse(issue.getHaveMiniature(home));
        assertEquals(0, Flows.openCount(pdf));

        // A PDF with no pages. Refreshing the adapter must end with the latest dialog no longer
        // showing and isDownloading cleared.
        try (PDDocument noPages = new PDDocument()) {
            noPages.save(pdf);
        }
        gallery(home).getAdapter().notifyDataSetChanged();
        assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && !ShadowDialog.getLatestDialog().isShowing() && !issue.isDownloading, 10000));
    }

    @Test
    public void aLongPressDeletesThePdfAndItsThumbnails() throws Exception {
        ReadPDFActivity home = Flows.home();
        Flows.download(home, 104);
        Button button = home.findViewById(R.id.buttonOpen);
        // The long press asks for confirmation. Idling the main looper after the positive button
        // lets the deletion's posted work run before the checks: the PDF and folder
        // pubId1issueId104 must be gone, getFilePdf must be null, and the label must be back to
        // "Scarica".
        button.performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(GeneralScopeVariable.dirLavoro, "nv_104.pdf").exists());
        assertNull(Flows.issue(104).getFilePdf());
        assertFalse(new File(GeneralScopeVariable.dirLavoro, "pubId1issueId104").exists());
        assertEquals("Scarica", button.getText().toString());
    }

    @Test
    public void overlaysAreFetchedParsedAndTheirMediaSaved() throws Exception {
        ReadPDFActivity home = Flows.home();
        Issue issue = Flows.issue(104);
        String[] media = {"gal_501_1.png", "gal_501_2.png", "web_502.png", "video_503.mp4", "video_503.png"};
        // Waits only for the five media names in the thumbnail folder. No download is started, so
        // overlay media arrive without one.
        assertTrue(AppHost.runUntil(() -> {
            for (String name : media) if (!new File(issue.getDirMiniature(), name).exists()) return false;
            return true;
        }, 30000));
        // Two pages have overlays, and the page at index 1 has three.
        assertEquals(2, issue.pagesOverlay.size());
        assertEquals(3, issue.pagesOverlay.get(1).getOverlays().size());
    }

    @Test
    public void afterRegisteringThePushTokenAndSubscriptionReachTheServer() throws Exception {
        Flows.home();
        String device = GeneralScopeVariable.deviceId;
        // AppHost.server() is called inside the lambda, so its exception is rethrown as
        // AssertionError, which fails the test instead of counting as false.
        assertTrue(AppHost.runUntil(() -> {
            try {
                return AppHost.server().subscriptions.containsKey(device);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 30000));
        assertNotNull(AppHost.server().pushTokens.get(device));
        // Both a push token and a subscription must exist for the device, and the first
        // subscription must be named "novavision_AND".
        assertEquals("novavision_AND", AppHost.server().subscriptions.get(device).getJSONObject(0).getString("name"));
    }

    @Test
    public void theGlobeOpensThePublisherSite() throws Exception {
        ReadPDFActivity home = Flows.home();
        // publisherURL is set only after start, so the test waits for it before tapping the globe,
        // which must open that URL with ACTION_VIEW.
        assertTrue(AppHost.runUntil(() -> ConfigEditorial.publisherURL != null, 10000));
        home.findViewById(R.id.buttonWorld).performClick();
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.novavision.example", browser.getDataString());
    }
}

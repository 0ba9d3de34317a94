/*
 * Robolectric tests that open the information and social screens from home-screen buttons. After
 * each step they find the fragment filling android.R.id.content and check what it shows and which
 * intents it starts.
 */
package cloud.jalvera.novavision;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.jalvera.novavision.activity.ReadPDFActivity;
import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class InformationAndSocialTest {

    @After
    public void quiet() throws Exception {
        AppHost.quiet();
    }


    /**
     * Fragment commits run later on the main looper, so idling first ensures the fragment found is
     * the one just committed.
     */
    private static Fragment shown(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void informationShowsColophonPagesAndMail() throws Exception {
        ReadPDFActivity home = Flows.home();
        home.findViewById(R.id.buttonInfo).performClick();
        Activity info = Flows.next(home);
        shown(info).requireView().findViewById(R.id.relativeLayoutAppInformation).performClick();
        ImageView colophon = shown(info).requireView().findViewById(R.id.imageViewColophon);
        assertEquals(R.drawable.colophon_it, shadowOf(colophon.getDrawable()).getCreatedFromResId());

        // Pops the colophon off the back stack, which brings the list back for the next tap.
        info.onBackPressed();
        shown(info).requireView().findViewById(R.id.relativeLayoutPrivacy).performClick();
        // WebFragment returns the WebView itself as its view, which is why requireView can be
        // cast.
        WebView page = (WebView) shown(info).requireView();
        assertEquals("https://www.novavision.example/privacy", shadowOf(page).getLastLoadedUrl());

        info.onBackPressed();
        shown(info).requireView().findViewById(R.id.relativeLayoutSupport).performClick();
        // The mail intent arrives wrapped, under Intent.EXTRA_INTENT of the started one.
        Intent mail = shadowOf(info).getNextStartedActivity();
        Intent sent = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@publisher.example", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void socialShowsTheLanguagesBannerAndLinks() throws Exception {
        ReadPDFActivity home = Flows.home();
        home.findViewById(R.id.buttonMail).performClick();
        Activity social = Flows.next(home);
        View page = shown(social).requireView();
        assertEquals(R.drawable.banner_social_it, shadowOf(((ImageView) page.findViewById(R.id.imageViewSocial)).getDrawable()).getCreatedFromResId());
        // Italian is shown first: the WeChat button is hidden, and the Facebook button opens its
        // page with ACTION_VIEW.
        assertEquals(View.GONE, page.findViewById(R.id.buttonWeChat).getVisibility());
        page.findViewById(R.id.buttonFacebookNovaclinical).performClick();
        Intent browser = shadowOf(social).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.facebook.com/novaclinical", browser.getDataString());

        // Two flag taps move it to en to zh. The next social screen is therefore Chinese, which
        // shows WeChat and hides Facebook.
        home.findViewById(R.id.buttonPublicationLanguage).performClick();
        home.findViewById(R.id.buttonPublicationLanguage).performClick();
        home.findViewById(R.id.buttonMail).performClick();
        View zh = shown(Flows.next(home)).requireView();
        assertEquals(View.VISIBLE, zh.findViewById(R.id.buttonWeChat).getVisibility());
        assertEquals(View.GONE, zh.findViewById(R.id.buttonFacebookNovaclinical).getVisibility());
    }
}

/*
 * Shows social links whose set depends on the publication language. onCreateView reads the
 * "language" argument and sets a language-specific banner. It then shows or hides the buttons and
 * images of each section and attaches click listeners. The facebook, instagram and youtube
 * sections are visible only outside zh, while the wechat, weibo, iesdouyin and xiaohongshu
 * sections are visible only in zh. Each click passes a code to openSocial, which looks up the
 * Social entry in ConfigEditorial and opens its link through an ACTION_VIEW intent.
 */
package cloud.jalvera.novavision.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cloud.jalvera.novavision.R;
import cloud.jalvera.novavision.activity.ReadPDFActivity;

import com.solvaza.ConfigEditorial;
import com.solvaza.Social;

/**
 * Class SocialFragment
 * <p>
 * Social links
 */
@SuppressWarnings("ConstantConditions")
public class SocialFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts empty so a fragment with no arguments still reaches the switch; getString may
        // then replace it with null when the key is absent.
        String language = "";
        Bundle bundle = getArguments();

        if (bundle != null) {
            language = bundle.getString("language");
        }

        View view = inflater.inflate(R.layout.social_fragment, container, false);

        ImageView imageView = view.findViewById(R.id.imageViewSocial);

        // A switch on a null String throws NullPointerException, hence the guard; codes other than
        // the three keep the layout's banner.
        if (language != null) {
            switch (language) {
                case "it" ->
                        imageView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.banner_social_it));
                case "zh" ->
                        imageView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.banner_social_zh));
                case "en" ->
                        imageView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.banner_social_en));
            }
        }

        /*
         * facebook
         */

        if (language == null) return view;

        // A null language has already returned, leaving every button without a listener and with
        // the layout's own visibility; from here language is non-null, so the equals calls below
        // cannot throw.
        Button buttonFacebookNovaclinical = view.findViewById(R.id.buttonFacebookNovaclinical);
        Button buttonFacebookNovaEstetyc = view.findViewById(R.id.buttonFacebookNovaEstetyc);
        Button buttonFacebookSkincare = view.findViewById(R.id.buttonFacebookSkincare);
        Button buttonFacebookNovaretail = view.findViewById(R.id.buttonFacebookNovaretail);

        ImageView imageViewNovaclinical = view.findViewById(R.id.imageViewNovaclinical);
        ImageView imageViewNovaEstetyc = view.findViewById(R.id.imageViewNovaEstetyc);
        ImageView imageViewSkincare = view.findViewById(R.id.imageViewSkincare);
        ImageView imageViewNovaretail = view.findViewById(R.id.imageViewNovaretail);
        ImageView imageViewNovavision = view.findViewById(R.id.imageViewNovavision);

        // LanguagePubl.zh.name() is the enum constant's name, "zh", so this compares against the
        // same code the banner switch uses.
        if (language.equals(ReadPDFActivity.LanguagePubl.zh.name())) {
            buttonFacebookNovaclinical.setVisibility(View.GONE);
            buttonFacebookNovaEstetyc.setVisibility(View.GONE);
            buttonFacebookSkincare.setVisibility(View.GONE);
            buttonFacebookNovaretail.setVisibility(View.GONE);

            imageViewNovaclinical.setVisibility(View.GONE);
            imageViewNovaEstetyc.setVisibility(View.GONE);
            imageViewSkincare.setVisibility(View.GONE);
            imageViewNovaretail.setVisibility(View.GONE);
            imageViewNovavision.setVisibility(View.GONE);
        } else {
            // Both branches set visibility explicitly, so the result does not depend on the layout
            // defaults.
            buttonFacebookNovaclinical.setVisibility(View.VISIBLE);
            buttonFacebookNovaEstetyc.setVisibility(View.VISIBLE);
            buttonFacebookSkincare.setVisibility(View.VISIBLE);
            buttonFacebookNovaretail.setVisibility(View.VISIBLE);

            imageViewNovaclinical.setVisibility(View.VISIBLE);
            imageViewNovaEstetyc.setVisibility(View.VISIBLE);
            imageViewSkincare.setVisibility(View.VISIBLE);
            imageViewNovaretail.setVisibility(View.VISIBLE);
            imageViewNovavision.setVisibility(View.VISIBLE);
        }

        // Each code is looked up by ConfigEditorial.getSocial; if that returns null for a code,
        // the click does nothing.
        buttonFacebookNovaclinical.setOnClickListener(v -> openSocial("facebookNovaclinical"));
        buttonFacebookNovaEstetyc.setOnClickListener(v -> openSocial("facebookNovaEstetyc"));
        buttonFacebookSkincare.setOnClickListener(v -> openSocial("facebookSkincare"));
        buttonFacebookNovaretail.setOnClickListener(v -> openSocial("facebookNovaretail"));

        /*
         * instagram
         */

        Button buttonInstagramNovaclinical = view.findViewById(R.id.buttonInstagramNovaclinical);
        Button buttonInstagramNovaEstetyc = view.findViewById(R.id.buttonInstagramNovaEstetyc);
        Button buttonInstagramSkincare = view.findViewById(R.id.buttonInstagramSkincare);

        // Same zh test as the facebook section; the three instagram buttons have no matching image
        // views to toggle.
        if (language.equals(ReadPDFActivity.LanguagePubl.zh.name())) {
            buttonInstagramNovaclinical.setVisibility(View.GONE);
            buttonInstagramNovaEstetyc.setVisibility(View.GONE);
            buttonInstagramSkincare.setVisibility(View.GONE);
        } else {
            buttonInstagramNovaclinical.setVisibility(View.VISIBLE);
            buttonInstagramNovaEstetyc.setVisibility(View.VISIBLE);
            buttonInstagramSkincare.setVisibility(View.VISIBLE);
        }

        buttonInstagramNovaclinical.setOnClickListener(v -> openSocial("instagramNovaclinical"));
        buttonInstagramNovaEstetyc.setOnClickListener(v -> openSocial("instagramNovaEstetyc"));
        buttonInstagramSkincare.setOnClickListener(v -> openSocial("instagramSkincare"));

        /*
         * youtube
         */

        Button buttonYoutube = view.findViewById(R.id.buttonYoutube);

        if (language.equals(ReadPDFActivity.LanguagePubl.zh.name())) {
            buttonYoutube.setVisibility(View.GONE);
        } else {
            buttonYoutube.setVisibility(View.VISIBLE);
        }

        // Listeners are attached even to hidden buttons; a GONE view takes no clicks, so they only
        // act in the languages that show them.
        buttonYoutube.setOnClickListener(v -> openSocial("youtube"));

        /*
         * wechat
         */

        Button buttonWeChat = view.findViewById(R.id.buttonWeChat);

        ImageView imageViewWeChat = view.findViewById(R.id.imageViewWeChat);

        // The test is negated: this section and the ones after it appear only for zh, the reverse
        // of the sections above.
        if (!language.equals(ReadPDFActivity.LanguagePubl.zh.name())) {
            buttonWeChat.setVisibility(View.GONE);
            imageViewWeChat.setVisibility(View.GONE);
        } else {
            buttonWeChat.setVisibility(View.VISIBLE);
            imageViewWeChat.setVisibility(View.VISIBLE);
        }

        buttonWeChat.setOnClickListener(v -> openSocial("wechat"));

        /*
         * weibo
         */

        ImageView imageViewWeibo = view.findViewById(R.id.imageViewWeibo);

        Button buttonWeibo = view.findViewById(R.id.buttonWeibo);

        if (!language.equals(ReadPDFActivity.LanguagePubl.zh.name())) {
            buttonWeibo.setVisibility(View.GONE);
            imageViewWeibo.setVisibility(View.GONE);
        } else {
            buttonWeibo.setVisibility(View.VISIBLE);
            imageViewWeibo.setVisibility(View.VISIBLE);
        }

        buttonWeibo.setOnClickListener(v -> openSocial("weibo"));

        /*
         * iesdouyin
         */

        ImageView imageViewIesdouyin = view.findViewById(R.id.imageViewIesdouyin);
        // Each zh-only section pairs a button with an image view and toggles both together.
        Button buttonIesdouyin = view.findViewById(R.id.buttonIesdouyin);

        if (!language.equals(ReadPDFActivity.LanguagePubl.zh.name())) {
            buttonIesdouyin.setVisibility(View.GONE);
            imageViewIesdouyin.setVisibility(View.GONE);
        } else {
            buttonIesdouyin.setVisibility(View.VISIBLE);
            imageViewIesdouyin.setVisibility(View.VISIBLE);
        }

        buttonIesdouyin.setOnClickListener(v -> openSocial("iesdouyin"));

        /*
         * xiaohongshu
         */

        ImageView imageViewXiao = view.findViewById(R.id.imageViewXiao);
        Button buttonXiaohongshu = view.findViewById(R.id.buttonXiaohongshu);

        if (!language.equals(ReadPDFActivity.LanguagePubl.zh.name())) {
            buttonXiaohongshu.setVisibility(View.GONE);
            imageViewXiao.setVisibility(View.GONE);
        } else {
            buttonXiaohongshu.setVisibility(View.VISIBLE);
            imageViewXiao.setVisibility(View.VISIBLE);
        }

        buttonXiaohongshu.setOnClickListener(v -> openSocial("xiaohongshu"));

        return view;

    }

    /**
     * Resolves a section code to its Social entry and opens its link; a null entry ends the call
     * with nothing opened.
     */
    private void openSocial(String socialCode) {

        Social social = ConfigEditorial.getSocial(socialCode);

        if (social == null) {
            return;
        }

        openLinkIntoBrowser(social.getLink());
    }

    /**
     * A null link is ignored; otherwise the string is parsed as a Uri and handed to whatever
     * activity handles ACTION_VIEW for it.
     */
    private void openLinkIntoBrowser(String link) {

        if(link == null) {
            return;
        }

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // This is the fragment's startActivity, which launches the intent through its host
        // activity.
        startActivity(browserIntent);
    }

}

/*
 * Keeps the "language" extra and answers the list fragment's callbacks. The colophon and the web
 * page replace the list inside the content view and are pushed on the back stack, so back pops
 * each one. E-mail leaves the activity as a started intent.
 */
package cloud.jalvera.novavision.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import cloud.jalvera.novavision.fragment.ColophonFragment;
import cloud.jalvera.novavision.fragment.InformationFragment;

import util.UtilFunction;

/**
 * Hosts the information list; its rows open the colophon, a web page or an e-mail, and back
 * returns to the list.
 */
public class InformationActivity extends AppCompatActivity implements InformationFragment.ChangeFragment {

    /**
     * Set once in onCreate, and null if the launching intent had no "language" extra. It is passed
     * to the colophon unchanged.
     */
    private String language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        language = getIntent().getStringExtra("language");
        // Runs only on first creation. After recreation the fragment manager restores the shown
        // fragment and its back stack, and replacing here would drop them.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new InformationFragment()).commit();
        }
    }

    /**
     * Gives the fragment a one-entry Bundle, then replaces whatever fills android.R.id.content.
     * Without addToBackStack, back would leave the activity instead of returning to the list.
     */
    private void show(Fragment fragment, String key, String value) {
        Bundle arguments = new Bundle();
        arguments.putString(key, value);
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment).addToBackStack(null).commit();
    }

    @Override
    public void callColophonFragment() {
        show(new ColophonFragment(), "language", language);
    }

    @Override
    public void callEmailIntent(String email, String subject, String text) {
        startActivity(UtilFunction.createEmailIntent(this, email, subject, text));
    }

    @Override
    public void callWebFragment(String URL) {
        show(new WebFragment(), "url", URL);
    }

    /**
     * Shows the page at its "url" argument.
     */
    public static class WebFragment extends Fragment {
        /**
         * The WebView built here is the fragment's whole view. requireArguments throws when no
         * arguments were set, so this fragment has to be shown through show with key "url".
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            WebView webView = new WebView(requireContext());
            webView.loadUrl(requireArguments().getString("url"));
            return webView;
        }
    }
}

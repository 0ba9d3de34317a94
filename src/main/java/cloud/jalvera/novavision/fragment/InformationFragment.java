/*
 * Builds an information menu whose rows hand every action to the hosting activity. onAttach stores
 * the activity as the ChangeFragment callback and fails with ClassCastException if it does not
 * implement it. onCreateView then inflates the layout and wires each row's click to a callback
 * method: the colophon, web pages from ConfigEditorial URLs, or an email with empty subject and
 * text. The callback must be set before any click, and the fragment lifecycle ensures this because
 * onAttach runs before onCreateView.
 */
package cloud.jalvera.novavision.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import cloud.jalvera.novavision.R;

import com.solvaza.ConfigEditorial;

import java.util.Objects;

/**
 * A fragment with a information page.
 */
@SuppressWarnings("RedundantSuppression")
public class InformationFragment extends Fragment {

    /**
     * The host activity, cast in onAttach; the click listeners below call through it.
     */
    private ChangeFragment mCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.information_fragment, container, false);

        /*
         * Informazioni Applicazione
         */
        RelativeLayout relativeLayoutAppInformation = view.findViewById(R.id.relativeLayoutAppInformation);
        // The colophon is opened through the host rather than by replacing fragments here.
        relativeLayoutAppInformation.setOnClickListener(v -> mCallback.callColophonFragment());

        /*
         * Sito Editore
         */
        RelativeLayout relativeLayoutEditorSite = view.findViewById(R.id.relativeLayoutEditorSite);
        relativeLayoutEditorSite.setOnClickListener(v -> mCallback.callWebFragment(ConfigEditorial.publisherURL));

        /*
         * Sito Developer
         */
        RelativeLayout relativeLayoutDeveloperSite = view.findViewById(R.id.relativeLayoutDeveloperSite);
        relativeLayoutDeveloperSite.setOnClickListener(v -> mCallback.callWebFragment(ConfigEditorial.developerURL));

        /*
         * Support
         */
        RelativeLayout relativeLayoutSupport = view.findViewById(R.id.relativeLayoutSupport);
        // Subject and text are passed empty; only the address differs from the feedback row.
        relativeLayoutSupport.setOnClickListener(v -> mCallback.callEmailIntent("support@publisher.example", "", ""));

        /*
         * Feedback
         */
        RelativeLayout relativeLayoutFeedback = view.findViewById(R.id.relativeLayoutFeedback);
        relativeLayoutFeedback.setOnClickListener(v -> mCallback.callEmailIntent("info@publisher.example", "", ""));

        /*
         * Faq
         */
        RelativeLayout relativeLayoutFaq = view.findViewById(R.id.relativeLayoutFAQ);
        relativeLayoutFaq.setOnClickListener(v -> mCallback.callWebFragment(ConfigEditorial.faqURL));

        /*
         * Terms
         */
        RelativeLayout relativeLayoutTerms = view.findViewById(R.id.relativeLayoutTerms);
        relativeLayoutTerms.setOnClickListener(v -> {
        });

        /*
         * Privacy
         */
        RelativeLayout relativeLayoutPrivacy = view.findViewById(R.id.relativeLayoutPrivacy);
        relativeLayoutPrivacy.setOnClickListener(v -> mCallback.callWebFragment(ConfigEditorial.privacyURL));

        /*
         * Ritorna il view
         */
        return view;

    }

    /*
     * Interfaccia implementata dall'activity chiamante
     */
    public interface ChangeFragment {
        /**
         * The host is asked to show the colophon screen.
         */
        void callColophonFragment();
        /**
         * The host builds the email from the address, subject and text it receives.
         */
        void callEmailIntent (String email, String subject, String text);
        /**
         * The host shows the given URL in a web fragment.
         */
        void callWebFragment (String URL);
    }

    @Override
     public void onAttach(Context context) {
        super.onAttach(context);
         try {
             // getActivity is the host just attached; a host that does not implement the interface
             // is rejected here, at attach time, instead of on the first click.
             mCallback = (ChangeFragment) getActivity();
         } catch (ClassCastException e) {
             throw new ClassCastException(Objects.requireNonNull(getActivity()).toString()
                    + " must implement ChangeFragment");
        }
    }
}

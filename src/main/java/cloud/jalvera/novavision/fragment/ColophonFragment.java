/*
 * Shows a colophon image chosen by language: onCreateView inflates the layout and, from the
 * "language" argument, puts one of three drawables into the image view.
 */
package cloud.jalvera.novavision.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cloud.jalvera.novavision.R;

/**
 * A fragment with a colophon.
 */
@SuppressWarnings("ConstantConditions")
public class ColophonFragment extends Fragment  {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String language = "";
        Bundle bundle = getArguments();

        // Without arguments the language stays empty, and getString gives null when the key is
        // missing; neither matches a case below.
        if (bundle != null) {
            language = bundle.getString("language");
        }

       View view = inflater.inflate(R.layout.colophon_fragment, container, false);

        ImageView imageView = view.findViewById(R.id.imageViewColophon);

        // Only "it", "zh" and "en" swap the image; any other code, or null, leaves whatever image
        // the layout declares.
        if (language != null) {
            switch (language) {
                case "it" :
                    imageView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.colophon_it));
                    break;
                case "zh" :
                    imageView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.colophon_zh));
                    break;
                case "en" :
                    imageView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.colophon_en));
                    break;


            }
        }

        return view;

    }

}

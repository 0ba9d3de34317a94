/*
 * Puts one SocialFragment in the content view and passes the launching intent's "language" extra
 * on as its "language" argument. That extra may be null.
 */
package cloud.jalvera.novavision.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cloud.jalvera.novavision.fragment.SocialFragment;

/**
 * Hosts the social links of the publication language given as extra "language".
 */
public class SocialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation. On recreation the fragment manager restores the fragment
        // along with its arguments.
        if (savedInstanceState == null) {
            SocialFragment fragment = new SocialFragment();
            Bundle arguments = new Bundle();
            arguments.putString("language", getIntent().getStringExtra("language"));
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment).commit();
        }
    }
}

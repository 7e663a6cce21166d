/*
 * Shows the privacy layout and leaves it in place until its accept button is pressed. The press
 * records acceptance in the default shared preferences and closes the screen.
 */
package it.velnerex.printanywhere;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

/** The privacy policy shown until the user accepts it. */
public class PolicyPrivacyPopupActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy);
        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes false under "privacyPolicyPA" in the app-wide default preferences.
                // apply() saves in the background, so finish() does not wait for the write.
                PreferenceManager.getDefaultSharedPreferences(PolicyPrivacyPopupActivity.this)
                        .edit().putBoolean("privacyPolicyPA", false).apply();
                finish();
            }
        });
    }
}

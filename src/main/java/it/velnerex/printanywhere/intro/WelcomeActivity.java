/*
 * Checks PrefManager's first-launch flag on creation. When the flag is clear, it goes to
 * AndroidExplorer at once; otherwise it shows the welcome layout. The start button clears the flag
 * and then goes there too.
 */
package it.velnerex.printanywhere.intro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.velnerex.printanywhere.AndroidExplorer;
import it.velnerex.printanywhere.R;

/**
 * The launcher: shows the guide while it is the first launch, otherwise goes straight to
 * AndroidExplorer.
 */
public class WelcomeActivity extends Activity {
    private PrefManager prefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);
        // The return skips setContentView, so a returning user never sees the welcome layout.
        if (!prefManager.isFirstTimeLaunch()) {
            launchHomeScreen();
            return;
        }
        setContentView(R.layout.welcome);
        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared before leaving, so the next start goes straight to
                // AndroidExplorer.
                prefManager.setFirstTimeLaunch(false);
                launchHomeScreen();
            }
        });
    }

    private void launchHomeScreen() {
        startActivity(new Intent(this, AndroidExplorer.class));
        // Finishing means back from AndroidExplorer does not return to this screen.
        finish();
    }
}

package it.velnerex.printanywhere.fragment.help;

import android.view.View;

/** A cloud storage screen that the user signs in to and out of. */
public interface AccountManager {
    void Login(View view);

    void Logout();

    boolean isLogin();
}

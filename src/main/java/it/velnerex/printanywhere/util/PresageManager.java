package it.velnerex.printanywhere.util;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import it.velnerex.printanywhere.Managament;

/**
 * The app's interstitials: one is asked for at start and after each one closes. Clicks in the app
 * are counted, and an interstitial shows on request when one is loaded and either the caller
 * forces it or enough clicks were counted since the last one.
 */
public class PresageManager {
    static final int CLICKS_PER_AD = 3;

    private final Context context;
    private InterstitialAd interstitial;
    int clicks = 0;

    public PresageManager(Context context) {
        this.context = context;
    }

    public boolean InitPresage(ADVManagerPA advManagerPA) {
        try {
            interstitial = new InterstitialAd(context);
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    Managament.setInterstitial(false);
                    interstitial.loadAd(new AdRequest.Builder().build());
                }
            });
            interstitial.loadAd(new AdRequest.Builder().build());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void Show(boolean force, Context context) {
        if (interstitial != null && interstitial.isLoaded() && (force || clicks >= CLICKS_PER_AD)) {
            clicks = 0;
            Managament.setInterstitial(true);
            interstitial.show();
        }
    }

    public void ClickIncreaser() {
        clicks++;
    }
}

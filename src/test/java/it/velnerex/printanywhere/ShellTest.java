/*
 * Checks the explorer's shell outside the storage screens: the side menu, the intro, the privacy
 * popup, the Cloud Print setup dialog, About and the close question, the changelog, the rate
 * dialog and the banners. Most tests start from startExplorer, where the intro, privacy and Cloud
 * Print steps are already done. The privacy and Cloud Print tests build the explorer directly so
 * that those steps still show. Launches are counted by building the activity again within one
 * test, after AppTest's setup has cleared AppRate's singleton and the static flags.
 */
package it.velnerex.printanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import it.velnerex.printanywhere.fragment.AboutFragment;
import it.velnerex.printanywhere.fragment.ListSystemFragment;
import it.velnerex.printanywhere.fragment.PrivacyFragment;
import it.velnerex.printanywhere.intro.PrefManager;
import it.velnerex.printanywhere.intro.WelcomeActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class ShellTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void menuRowSwapsContentClosesListAndHighlightsRow() {
        AndroidExplorer explorer = startExplorer();
        // Row 5 is About.
        pickMenuRow(explorer, 5);
        assertTrue(fragment(explorer, AboutFragment.TAG).isVisible());
        // The listing fragment may be absent or only hidden.
        assertTrue(fragment(explorer, ListSystemFragment.TAG) == null || !fragment(explorer, ListSystemFragment.TAG).isVisible());
        // Picking a row closes the side list.
        assertFalse(explorer.viewActionsContentView.isActionsShown());
        explorer.onActionsButtonClick(null);
        idle();
        ListView actions = explorer.findViewById(R.id.actions);
        // The picked row keeps the pressed background once the list reopens.
        assertEquals(R.drawable.list_pressed_holo_light, shadowOf(actions.getChildAt(5).getBackground()).getCreatedFromResId());
        // The pick counted one click in PresageManager, one of the three it needs before an
        // interstitial that is not forced.
        assertEquals(1, (int) ReflectionHelpers.getField(explorer.presage, "clicks"));
    }

    @Test
    public void introShowsOnceAndGuideMenuItemReopensIt() {
        AndroidExplorer explorer = startExplorer();
        // After startExplorer the first-launch flag is off, so the intro finishes at once and
        // starts the explorer.
        WelcomeActivity straight = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertTrue(straight.isFinishing());
        assertEquals(AndroidExplorer.class.getName(), nextStarted(straight).getComponent().getClassName());

        // The guide item sets the first-launch flag again and starts the intro, which now stays
        // open.
        explorer.onOptionsItemSelected(new RoboMenuItem(R.id.guide));
        assertTrue(new PrefManager(app).isFirstTimeLaunch());
        assertEquals(WelcomeActivity.class.getName(), nextStarted(explorer).getComponent().getClassName());
        WelcomeActivity intro = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertFalse(intro.isFinishing());
        assertNotNull(intro.findViewById(R.id.btn_start));
    }

    @Test
    public void privacyPopupUntilAcceptedAndPrivacyRow() {
        new PrefManager(app).setFirstTimeLaunch(false);
        // Without privacyPolicyPA stored, the explorer starts the privacy popup.
        AndroidExplorer first = Robolectric.buildActivity(AndroidExplorer.class).setup().get();
        Intent popup = started(first, PolicyPrivacyPopupActivity.class);
        PolicyPrivacyPopupActivity privacy = Robolectric.buildActivity(PolicyPrivacyPopupActivity.class, popup).setup().get();
        privacy.findViewById(R.id.accept).performClick();
        assertTrue(privacy.isFinishing());
        // Accepting stores false. The default true makes a missing key fail this check.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("privacyPolicyPA", true));

        AndroidExplorer again = Robolectric.buildActivity(AndroidExplorer.class).setup().get();
        idle();
        // Once the policy is accepted, a new explorer starts no popup.
        assertNull(started(again, PolicyPrivacyPopupActivity.class));
        // Row 6 is the privacy page.
        pickMenuRow(again, 6);
        TextView text = fragment(again, PrivacyFragment.TAG).getView().findViewById(R.id.privacy_text);
        assertEquals(app.getString(R.string.privacy_text), text.getText().toString());
    }

    @Test
    public void cloudPrintSetupConfirmStoresItAndDeclineOpensGuide() {
        new PrefManager(app).setFirstTimeLaunch(false);
        AndroidExplorer explorer = Robolectric.buildActivity(AndroidExplorer.class).setup().get();
        // With no configCloud stored, the explorer asks about Cloud Print setup.
        AlertDialog setup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.gcp), shadowOf(setup).getTitle().toString());
        setup.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Intent guide = started(explorer, WebViewActivity.class);
        // Declining opens the guide for personal accounts. An azienda of true selects the business
        // page instead.
        assertFalse(guide.getBooleanExtra("azienda", true));
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, guide).setup().get();
        assertEquals(app.getString(R.string.url_gcp_personal), loadedUrl(web));
        WebViewActivity business = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("azienda", true)).setup().get();
        assertEquals(app.getString(R.string.url_gcp_business), loadedUrl(business));
        // Declining stores no false; an unset key passes with the default true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("configCloud", true));

        // Cleared again, as in AppTest's setup, before this second explorer is built.
        Managament.setApparizione(false);
        Robolectric.buildActivity(AndroidExplorer.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming leads to the seleziona dialog and stores configCloud as false.
        assertEquals(app.getString(R.string.seleziona), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("configCloud", true));
    }

    static String loadedUrl(android.app.Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The WebView is the first child of the content root.
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void aboutRowAndClosingFlow() {
        AndroidExplorer explorer = startExplorer();
        pickMenuRow(explorer, 5);
        assertEquals(app.getString(R.string.about_text),
                ((TextView) fragment(explorer, AboutFragment.TAG).getView()).getText().toString());
        pressBack(explorer);
        // The first back press shows no alert at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        pressBack(explorer);
        AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.d_chiusura), shadowOf(close).getMessage().toString());
        // The negative button dismisses the question and keeps the explorer open.
        close.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(close.isShowing());
        assertFalse(explorer.isFinishing());
    }

    @Test
    public void changeLogShowsOnceAfterAnUpdate() {
        SharedPreferences log = app.getSharedPreferences("ChangeLog", Context.MODE_PRIVATE);
        startExplorer();
        // A first start records "1" without showing the changelog.
        assertEquals("1", log.getString("versionChangeLog", null));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // An older stored value makes the next start show the changelog and record "1" again.
        log.edit().putString("versionChangeLog", "0").commit();
        Robolectric.buildActivity(AndroidExplorer.class).setup();
        assertEquals(app.getString(R.string.changelog), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("1", log.getString("versionChangeLog", null));
    }

    @Test
    public void rateDialogOnTheThirdLaunch() {
        startExplorer();
        Robolectric.buildActivity(AndroidExplorer.class).setup();
        // The second launch shows no dialog of any kind.
        assertNull(ShadowDialog.getLatestDialog());
        Robolectric.buildActivity(AndroidExplorer.class).setup();
        // The third launch shows the rate dialog. AppTest clears AppRate's singleton, so each test
        // counts from zero.
        Dialog rate = ShadowDialog.getLatestDialog();
        assertNotNull(rate);
        assertTrue(rate.isShowing());
    }

    @Test
    public void failedAdHidesBannerAndOwnBannersCycle() {
        AndroidExplorer explorer = startExplorer();
        // The ad view is GONE from the start.
        assertEquals(View.GONE, explorer.findViewById(R.id.ad).getVisibility());
        View banners = explorer.findViewById(R.id.ad_content);
        int first = shadowOf(banners.getBackground()).getCreatedFromResId();
        // idleFor moves the looper clock on by one second and runs the posted work that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int second = shadowOf(banners.getBackground()).getCreatedFromResId();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int third = shadowOf(banners.getBackground()).getCreatedFromResId();
        assertEquals(R.drawable.banner_funz, first);
        assertEquals(R.drawable.banner_pub, second);
        // The background alternates each second: banner_funz at 0 s, banner_pub at 1 s,
        // banner_funz again at 2 s.
        assertEquals(R.drawable.banner_funz, third);
    }
}

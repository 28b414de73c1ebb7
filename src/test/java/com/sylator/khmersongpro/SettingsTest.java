/*
 * Checks the settings screen's rows and the services started with the app, from a main activity
 * opened by AppHarness.openMain with drawer row 4, the settings screen, already shown. It reuses
 * ScreensTest's drawer and fragment helpers; tap clicks a row of the shown SettingsFragment and
 * settles, and the theme tests read the saved id back from the app's "VALUES" preferences.
 */
package com.sylator.khmersongpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sylator.khmersongpro.activities.KSBaseActivity;
import com.sylator.khmersongpro.fragment2.SettingsFragment;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Settings' rows, and the start-up services seen from the running app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class SettingsTest {
    private KSBaseActivity main;
    /**
     * The SettingsFragment shown after setUp; tap and saveTheme act on it.
     */
    private SettingsFragment settings;

    @Before
    public void setUp() throws Exception {
        AppHarness.reset();
        main = AppHarness.openMain();
        ScreensTest.openDrawerRow(main, 4);
        settings = (SettingsFragment) ScreensTest.shown(main);
    }

    @After
    public void tearDown() {
        AppHarness.cleanup();
    }

    private void tap(int row) {
        settings.getView().findViewById(row).performClick();
        AppHarness.settle(100);
    }

    private int savedTheme() {
        // Theme id stored under "THEME" in the "VALUES" preferences, 0 when none was saved.
        return AppHarness.app().getSharedPreferences("VALUES", Context.MODE_PRIVATE).getInt("THEME", 0);
    }

    private View themeDialog() {
        // The color chooser dialog the theme row shows, looked up by its fragment tag.
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_color_chooser")).getView();
    }

    @Test
    public void aChosenThemeIsSavedAndTheAppRestartsInItWhileDisagreeKeepsTheCurrentOne() {
        tap(R.id.relativeLayoutChooseTheme);
        // Card 3 then agree saves theme 3 and finishes main; the activity it starts must come up
        // with the theme3 primary color on its toolbar.
        themeDialog().findViewById(R.id.card_view3).performClick();
        themeDialog().findViewById(R.id.buttonAgree).performClick();
        AppHarness.settle(100);
        assertEquals(3, savedTheme());
        assertTrue(main.isFinishing());
        KSBaseActivity themed = AppHarness.openStarted(main, KSBaseActivity.class).get();
        assertEquals(themed.getResources().getColor(R.color.theme3_primary),
                ((ColorDrawable) themed.findViewById(R.id.toolbar).getBackground()).getColor());

        ScreensTest.openDrawerRow(themed, 4);
        ScreensTest.shown(themed).getView().findViewById(R.id.relativeLayoutChooseTheme).performClick();
        AppHarness.settle(100);
        View dialog = ((DialogFragment) themed.getSupportFragmentManager().findFragmentByTag("fragment_color_chooser")).getView();
        // In the restarted activity, picking card 7 but pressing disagree must leave theme 3
        // saved.
        dialog.findViewById(R.id.card_view7).performClick();
        dialog.findViewById(R.id.buttonDisagree).performClick();
        assertEquals(3, savedTheme());
    }

    @Test
    public void themeIdsOutsideOneToTenAreNotSaved() {
        // 10 is stored while 11 and 0 are ignored, so the value stays 10: only ids 1 to 10 are
        // saved.
        settings.saveTheme(10);
        settings.saveTheme(11);
        settings.saveTheme(0);
        assertEquals(10, savedTheme());
    }

    @Test
    public void facebookRateAndFeedbackOpenWhatTheirCodeSays() {
        // With no Facebook app installed the row opens the web page; once a package of that name
        // is installed it opens the fb page URI instead.
        tap(R.id.relativeLayoutLikeFb);
        assertEquals(Uri.parse("https://www.facebook.com/100000000000001"), shadowOf(main).getNextStartedActivity().getData());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(AppHarness.app().getPackageManager()).installPackage(facebook);
        tap(R.id.relativeLayoutLikeFb);
        assertEquals(Uri.parse("fb://page/100000000000001"), shadowOf(main).getNextStartedActivity().getData());

        tap(R.id.relativeLayoutRate);
        assertEquals("market://details?id=com.sylator.khmersongpro", shadowOf(main).getNextStartedActivity().getDataString());
        // With activity checking on, starting an intent no activity resolves throws, so the market
        // intent fails and the row falls back to the web store intent, which the registered
        // browser resolves; checking is turned off again so later starts are not checked.
        shadowOf(AppHarness.app()).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.sylator.khmersongpro"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(AppHarness.app().getPackageManager()).addResolveInfoForIntent(store, browser);
        tap(R.id.relativeLayoutRate);
        assertEquals(store.getData(), shadowOf(main).getNextStartedActivity().getData());
        shadowOf(AppHarness.app()).checkActivities(false);

        tap(R.id.relativeLayoutFeedback);
        // Feedback starts a chooser wrapping an ACTION_SENDTO mail intent that carries the subject
        // text.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("រិះគន់", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void sleepTimerAndEqualizerRowsOpenTheirDialogAndToast() {
        // The timer row shows a dialog holding the hour spinner; the EQ row shows a toast instead
        // of a dialog.
        tap(R.id.relativeLayoutSetTimer);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.spinnerHour) != null);

        tap(R.id.relativeLayoutSetEQ);
        assertEquals("មិនមាន Equalizer", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adsFillNothingWhileAnalyticsGetsThePlayScreen() {
        List<ShadowLog.LogItem> ads = ShadowLog.getLogsForTag("AdSmall");
        // The latest AdSmall log must be a failed load with code 3.
        assertEquals("onAdFailedToLoad 3", ads.get(ads.size() - 1).msg);

        ScreensTest.openDrawerRow(main, 0);
        RecyclerView latest = (RecyclerView) main.findViewById(R.id.recycler_dashboard_list);
        latest.getChildAt(0).performClick();
        AppHarness.settle(100);
        // Five play clicks must log the "not loaded" message exactly three times.
        for (int i = 0; i < 5; i++) {
            main.findViewById(R.id.btn_play).performClick();
        }
        int notLoaded = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG")) {
            notLoaded += item.msg.equals("The interstitial wasn't loaded yet.") ? 1 : 0;
        }
        assertEquals(3, notLoaded);

        // The app's tracker keeps every hit it sends; the last must be a screenview of
        // Play~Screen.
        List<java.util.Map<String, String>> hits = ((ApplicationKSPlayer) AppHarness.app()).getTracker().sentHits;
        assertEquals("Play~Screen", hits.get(hits.size() - 1).get("&cd"));
        assertEquals("screenview", hits.get(hits.size() - 1).get("&t"));
    }
}

/*
 * Tests the launcher start: a full AppHarness.start must end on the dashboard with the first-run
 * flag cleared and the database file copied, and a refused permission on a bare SplashActivity
 * must show the toast and finish. Each test begins with AppHarness.reset and ends with cleanup.
 */
package com.sylator.khmersongpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sylator.khmersongpro.activities.KSBaseActivity;
import com.sylator.khmersongpro.activities.SplashActivity;
import com.sylator.khmersongpro.fragment2.DashboardFragment;
import com.sylator.khmersongpro.models.Constant;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The launcher start: permissions, first-run copy, and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppHarness.reset();
    }

    @After
    public void tearDown() {
        AppHarness.cleanup();
    }

    @Test
    public void theFirstStartCopiesTheAssetOnceAndOpensTheDashboard() throws Exception {
        ActivityController<KSBaseActivity> main = AppHarness.start();
        assertTrue(main.get().getSupportFragmentManager().getFragments().get(0) instanceof DashboardFragment);
        // firstrun is read with a default of true, so false shows the start wrote the flag.
        assertFalse(AppHarness.app().getSharedPreferences("com.sylator.khmersongpro", Context.MODE_PRIVATE)
                .getBoolean("firstrun", true));
        // Constant gives the database file name; a non-empty file of that name in the files dir
        // shows the copy happened.
        assertTrue(new File(AppHarness.app().getFilesDir(), new Constant().getDatabaseFileName()).length() > 0);
    }

    @Test
    public void refusedPermissionsShowTheToastAndLeave() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The permissions the splash requested on setup are answered with the first denied and the
        // rest left at 0, which is PERMISSION_GRANTED; that one denial must bring the toast and
        // finish.
        ShadowActivity.PermissionsRequest request = shadowOf(splash.get()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        results[0] = PackageManager.PERMISSION_DENIED;
        splash.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);

        assertEquals("Please grant the requested permissions.", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.get().isFinishing());
    }
}

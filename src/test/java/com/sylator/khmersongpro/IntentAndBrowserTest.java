/*
 * Robolectric tests of the app's entry points for other apps. Each test starts with
 * AppHarness.reset and ends with cleanup, so playback and open activities never carry over to the
 * next test. The panel tests turn on real draw traversals under native graphics so the sliding
 * panel lays out and moves, and they read its state after settle. The browser test binds
 * MusicService through the shadow application and checks which root id each kind of caller
 * receives.
 */
package com.sylator.khmersongpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sylator.khmersongpro.activities.KSBaseActivity;
import com.sylator.khmersongpro.manager.MusicService;
import com.sylator.khmersongpro.manager.PlaybackManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

/**
 * What other apps reach: an audio file opened with the app, and the media browser service; and the
 * player panel those files open, which needs the native graphics mode to move.
 */
@RunWith(RobolectricTestRunner.class)
public class IntentAndBrowserTest {

    @Before
    public void setUp() throws Exception {
        AppHarness.reset();
    }

    @After
    public void tearDown() {
        AppHarness.cleanup();
    }

    /** The song file's name as the playback service's notification shows it, once it shows one. */
    private static String notifiedName() {
        // Null until the playback service has posted a foreground notification.
        View shown = AppHarness.shownNotification();
        return shown == null ? null : ((TextView) shown.findViewById(R.id.player_song_name)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anAudioFileOpenedWithTheAppPlaysWithThePanelExpanded() {
        ShadowView.setUseRealDrawTraversals(true);
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // A plain name, one with a space and one in Khmer script check that the path survives the
        // file URI and shows unchanged as the subtitle.
        for (String name : new String[]{"khmer-song.mp3", "Another Tune.mp3", "ចម្រៀងថ្មី.mp3"}) {
            File file = new File(music, name);
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/mpeg");
            // Each pass opens a new main activity with an ACTION_VIEW intent; the earlier ones
            // stay open until cleanup.
            KSBaseActivity main = AppHarness.open(KSBaseActivity.class, view).get();
            AppHarness.settle(300);
            // Playback must have started near the beginning, under 10 s in.
            assertTrue(PlaybackManager.getInstance().getMediaPlayer().getCurrentPosition() < 10000);

            assertEquals(name, PlaybackManager.getInstance().getCurrentSong().getSubtitle());
            assertFalse(PlaybackManager.getInstance().isPaused());
            // The shadow's data source keeps the URI string in its dataSource field; its decoded
            // path must equal the file path for every name.
            String dataSource = ReflectionHelpers.getField(shadowOf(PlaybackManager.getInstance().getMediaPlayer()).getDataSource(), "dataSource");
            assertEquals(file.getPath(), Uri.parse(dataSource).getPath());
            assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, main.getSlidingLayout().getPanelState());
            // The notification posts asynchronously, so the test polls until it names this file.
            AppHarness.waitFor("the notification of " + name, () -> name.equals(notifiedName()));
            // While the panel is expanded, the second top view replaces the first.
            assertEquals(View.INVISIBLE, main.findViewById(R.id.slidepanelchildtwo_topviewone).getVisibility());
            assertEquals(View.VISIBLE, main.findViewById(R.id.slidepanelchildtwo_topviewtwo).getVisibility());

            // Back only collapses the panel: no toast appears, the activity keeps running, and the
            // first top view shows again.
            main.onBackPressed();
            AppHarness.settle(300);
            assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, main.getSlidingLayout().getPanelState());
            assertNull(ShadowToast.getTextOfLatestToast());
            assertFalse(main.isFinishing());
            assertEquals(View.VISIBLE, main.findViewById(R.id.slidepanelchildtwo_topviewone).getVisibility());
            // Moves the looper clock forward 72 s before the next file is opened.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(72));
            AppHarness.settle(300);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void backAndADrawerRowCollapseTheExpandedPanel() {
        ShadowView.setUseRealDrawTraversals(true);
        KSBaseActivity main = AppHarness.openMain();
        ((RecyclerView) main.findViewById(R.id.recycler_dashboard_list)).getChildAt(0).performClick();
        main.findViewById(R.id.slidepanelchildtwo_topviewone).performClick();
        AppHarness.settle(300);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, main.getSlidingLayout().getPanelState());
        main.onBackPressed();
        AppHarness.settle(300);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, main.getSlidingLayout().getPanelState());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        main.findViewById(R.id.slidepanelchildtwo_topviewone).performClick();
        AppHarness.settle(300);
        ((RecyclerView) main.findViewById(R.id.recyclerViewDrawer)).getChildAt(1).performClick();
        AppHarness.settle(600);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, main.getSlidingLayout().getPanelState());
    }

    @Test
    public void aBrowserClientConnectsToTheRootAndTheEmptyRootHasNoChildren() {
        // Binding with the MediaBrowserService action and registering the returned binder lets
        // MediaBrowserCompat connect within the process.
        Intent bind = new Intent("android.media.browse.MediaBrowserService").setClass(AppHarness.app(), MusicService.class);
        ServiceController<MusicService> controller = Robolectric.buildService(MusicService.class, bind).create();
        ComponentName component = new ComponentName(AppHarness.app(), MusicService.class);
        shadowOf(AppHarness.app()).setComponentNameAndServiceForBindService(component, controller.get().onBind(bind));
        MediaBrowserCompat browser = new MediaBrowserCompat(AppHarness.app(), component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        AppHarness.waitFor("the browser to connect", browser::isConnected);
        // The app's own package receives the full root.
        assertEquals("media:/root/", browser.getRoot());
        // A foreign package with an ordinary uid receives the empty root, asked from onGetRoot
        // directly.
        assertEquals("EMPTY_ROOT", controller.get().onGetRoot("com.example.other", 10123, null).getRootId());

        List<List<MediaBrowserCompat.MediaItem>> loaded = new ArrayList<>();
        browser.subscribe("EMPTY_ROOT", new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                loaded.add(children);
            }
        });
        // Children arrive asynchronously, and the empty root's list must be empty.
        AppHarness.waitFor("the empty root's children", () -> !loaded.isEmpty());
        assertTrue(loaded.get(0).isEmpty());

        browser.disconnect();
        controller.unbind().destroy();
    }
}

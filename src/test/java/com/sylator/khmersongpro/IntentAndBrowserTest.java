package com.sylator.khmersongpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sylator.khmersongpro.activities.KSBaseActivity;
import com.sylator.khmersongpro.manager.MusicService;
import com.sylator.khmersongpro.manager.PlaybackManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

/** What other apps reach: an audio file opened with the app, and the media browser service. */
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

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anAudioFileOpenedWithTheAppPlaysWithThePanelExpanded() {
        ShadowView.setUseRealDrawTraversals(true);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/Music/khmer-song.mp3"), "audio/mpeg");
        KSBaseActivity main = AppHarness.open(KSBaseActivity.class, view).get();
        AppHarness.settle(300);

        assertEquals("khmer-song.mp3", PlaybackManager.getInstance().getCurrentSong().getSubtitle());
        assertFalse(PlaybackManager.getInstance().isPaused());
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, main.getSlidingLayout().getPanelState());
    }

    @Test
    public void theBrowserRootIsForThisAppOnly() {
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        assertEquals("media:/root/", service.onGetRoot(AppHarness.app().getPackageName(), Process.myUid(), null).getRootId());
        assertEquals("EMPTY_ROOT", service.onGetRoot("com.example.other", 10123, null).getRootId());
    }
}

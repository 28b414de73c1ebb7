/*
 * Robolectric tests of playback started from dashboard rows, checked through the shared
 * PlaybackManager singleton, the player panel and bottom bar views, and the service's notification
 * view. Notification buttons are simulated by sending the receiver its action strings, and the
 * passage of time by idling the main looper. The list being played lives in
 * PlaybackPreferences.playlist, while repeat and shuffle are static fields of PlaybackManager, so
 * tests read those statics directly and also check the saved copies. Row indices map to songs in
 * the dashboard's newest-first order, so row 0 is 106 and row 5 is 101.
 */
package com.sylator.khmersongpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sylator.khmersongpro.activities.KSBaseActivity;
import com.sylator.khmersongpro.activities.SearchSongActivity;
import com.sylator.khmersongpro.database.RealmRepository;
import com.sylator.khmersongpro.manager.MusicPlayerReceiver;
import com.sylator.khmersongpro.manager.MusicPlayerService;
import com.sylator.khmersongpro.manager.PlaybackManager;
import com.sylator.khmersongpro.manager.PlaybackPreferences;
import com.sylator.khmersongpro.models.Download;
import com.sylator.khmersongpro.uicomponent.Slider;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Playback from a song row of the dashboard (the bundled catalogue, newest first: 106, 105, 104,
 * 103, 102, 101), the player panel and the playback service with its notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class PlaybackTest {
    private KSBaseActivity main;
    /**
     * The singleton is fetched once per test instance; every assertion reads its state after a UI
     * action.
     */
    private final PlaybackManager manager = PlaybackManager.getInstance();

    @Before
    public void setUp() throws Exception {
        AppHarness.reset();
        AppHarness.server();
        main = AppHarness.openMain();
    }

    @After
    public void tearDown() {
        AppHarness.cleanup();
    }

    /**
     * Clicks the whole row, which plays the song or pauses it if it is already playing, then lets
     * the resulting work run.
     */
    private void tapRow(int position) {
        RecyclerView latest = (RecyclerView) main.findViewById(R.id.recycler_dashboard_list);
        latest.getChildAt(position).performClick();
        AppHarness.settle(200);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        // Compares icons by the resource id the drawable was created from, so tests can check
        // against R.drawable constants.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int notificationVisibility(int id) {
        // Throws if no notification is shown, so callers wait for it first.
        return AppHarness.shownNotification().findViewById(id).getVisibility();
    }

    private void waitForNotification() {
        AppHarness.waitFor("the notification", () -> AppHarness.shownNotification() != null);
    }

    private int current() {
        return manager.getCurrentSong().getSongId();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        AppHarness.settle(100);
    }

    private void notificationButton(String action) {
        // An explicit intent to the receiver class carrying the same action a notification button
        // sends.
        AppHarness.app().sendBroadcast(new Intent(AppHarness.app(), MusicPlayerReceiver.class).setAction(action));
        AppHarness.settle(100);
    }

    /** The device's songs are 3 minutes long. */
    private void finishSong() {
        // 182 seconds covers the 180-second song plus two seconds of margin for the completion to
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(182));
        AppHarness.settle(200);
    }

    /**
     * Row 1 is song 105. Playing it loads all six dashboard songs as the play list, and the
     * notification shows the song with all four buttons visible.
     */
    @Test
    public void tappingASongPlaysItsListAndThePanelAndNotificationFollow() {
        tapRow(1);
        assertEquals(105, current());
        assertEquals(6, PlaybackPreferences.playlist.size());
        assertFalse(manager.isPaused());
        assertEquals("បុប្ផាអង្គរ", text(R.id.txt_playesongname));
        assertEquals("ខ្យល់ត្រជាក់", text(R.id.txt_songartistname));
        assertEquals("6:02", text(R.id.slidepanel_time_total));
        assertEquals(R.drawable.ic_button_pause, icon(R.id.btn_play));

        waitForNotification();
        View shown = AppHarness.shownNotification();
        assertEquals("បុប្ផាអង្គរ", ((TextView) shown.findViewById(R.id.player_song_name)).getText().toString());
        assertEquals("ខ្យល់ត្រជាក់", ((TextView) shown.findViewById(R.id.player_author_name)).getText().toString());
        for (int button : new int[]{R.id.player_previous, R.id.player_pause, R.id.player_next, R.id.player_close}) {
            assertEquals(View.VISIBLE, shown.findViewById(button).getVisibility());
        }

        // After 60 idle seconds the slider must move at least 15 units and the elapsed-time text
        // must change.
        Slider slider = (Slider) main.findViewById(R.id.audio_progress_control);
        int before = slider.getProgress();
        String timeBefore = text(R.id.slidepanel_time_progress);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        AppHarness.settle(400);
        assertTrue(slider.getProgress() >= before + 15);
        assertFalse(timeBefore.equals(text(R.id.slidepanel_time_progress)));
    }

    /**
     * The panel button, the bottom bar button and the notification actions all toggle one shared
     * pause state, and the notification swaps its play and pause buttons to match.
     */
    @Test
    public void pauseAndResumeFromThePanelTheBottomBarAndTheNotification() {
        tapRow(0);
        waitForNotification();
        click(R.id.btn_play);
        assertTrue(manager.isPaused());
        assertEquals(R.drawable.ic_button_play, icon(R.id.btn_play));
        assertEquals(View.VISIBLE, notificationVisibility(R.id.player_play));
        assertEquals(View.GONE, notificationVisibility(R.id.player_pause));
        click(R.id.bottombar_play);
        assertFalse(manager.isPaused());
        assertEquals(R.drawable.ic_button_pause, icon(R.id.bottombar_play));
        assertEquals(View.GONE, notificationVisibility(R.id.player_play));
        assertEquals(View.VISIBLE, notificationVisibility(R.id.player_pause));

        notificationButton("musicplayer.pause");
        assertTrue(manager.isPaused());
        assertEquals(R.drawable.ic_button_play, icon(R.id.btn_play));
        assertEquals(View.VISIBLE, notificationVisibility(R.id.player_play));
        notificationButton("musicplayer.play");
        assertFalse(manager.isPaused());
        assertEquals(View.VISIBLE, notificationVisibility(R.id.player_pause));
        // Pausing a song that is not the current one returns false and leaves playback running.
        assertFalse(manager.pause(RealmRepository.getSongById(101)));
        assertFalse(manager.isPaused());
    }

    /**
     * Starting at row 0 (106, the first song), backward wraps to the last song, 101, and forward
     * wraps back to 106; next then moves to 105.
     */
    @Test
    public void nextAndPreviousWrapAtTheEndsOfTheList() {
        tapRow(0);
        click(R.id.btn_backward);
        assertEquals(101, current());
        assertEquals("សុខសប្បាយ", text(R.id.txt_playesongname));
        click(R.id.btn_forward);
        assertEquals(106, current());
        notificationButton("musicplayer.next");
        assertEquals(105, current());
        notificationButton("musicplayer.previous");
        assertEquals(106, current());
    }

    /**
     * Ten right-key presses on the slider must seek to 90 seconds, within one second.
     */
    @Test
    public void theSliderSeeksInTheSong() {
        tapRow(0);
        Slider slider = (Slider) main.findViewById(R.id.audio_progress_control);
        // The listener is set explicitly so that slider changes reach the activity's seek
        // handling.
        slider.setOnValueChangedListener(main);
        for (int i = 0; i < 10; i++) {
            slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        AppHarness.settle(50);
        assertEquals(90000, manager.getMediaPlayer().getCurrentPosition(), 1000);
    }

    /**
     * The statics are cleared by hand after the toggles, so the checks on the new screen prove
     * that repeat and shuffle were saved and read back, and not just kept in memory.
     */
    @Test
    public void repeatAndShuffleAreSavedAndRestoredOnTheNextScreen() {
        click(R.id.btn_toggle);
        click(R.id.btn_suffel);
        assertEquals(1, PlaybackManager.repeatMode);
        assertTrue(PlaybackManager.shuffle);

        PlaybackManager.repeatMode = 0;
        PlaybackManager.shuffle = false;
        SearchSongActivity next = AppHarness.open(SearchSongActivity.class, new Intent(AppHarness.app(), SearchSongActivity.class)).get();
        assertTrue(next.findViewById(R.id.btn_toggle).isSelected());
        assertTrue(next.findViewById(R.id.btn_suffel).isSelected());
        assertEquals(1, PlaybackManager.repeatMode);
        assertTrue(PlaybackManager.shuffle);
    }

    /**
     * Row 2 is song 104. When it ends, 103 (the next in newest-first order) plays, and the
     * server's listen count for 104 rises by exactly one.
     */
    @Test
    public void theEndOfASongPlaysTheNextAndTheServerGetsTheListen() throws Exception {
        int listens = AppHarness.server().listenCount(104);
        tapRow(2);
        finishSong();
        assertEquals(103, current());
        assertFalse(manager.isPaused());
        AppHarness.waitFor("the listen report", () -> AppHarness.server().listenCount(104) == listens + 1);
    }

    /**
     * Row 5 is song 101, the last in the list, so with repeat off the end releases the player,
     * leaves it paused and resets the index to 0.
     */
    @Test
    public void theEndOfTheLastSongWithRepeatOffStops() {
        tapRow(5);
        finishSong();
        assertNull(manager.getMediaPlayer());
        assertTrue(manager.isPaused());
        assertEquals(0, manager.currentIndex);
    }

    /**
     * After 72 seconds of 106, tapping 105 starts it under 10 seconds in. Closing and then
     * pressing play resumes 105 near where it was closed (72 seconds, within 3).
     */
    @Test
    public void aSongTappedMidwayThroughAnotherStartsAtItsBeginningAndAClosedSongResumes() {
        tapRow(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(72));
        AppHarness.settle(400);
        tapRow(1);
        assertEquals(105, current());
        assertTrue(manager.getMediaPlayer().getCurrentPosition() < 10000);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(72));
        AppHarness.settle(400);
        notificationButton("musicplayer.close");
        notificationButton("musicplayer.play");
        assertEquals(105, current());
        assertEquals(72000, manager.getMediaPlayer().getCurrentPosition(), 3000);
    }

    /**
     * Tapping the row of the song that is playing pauses it without changing the current song.
     */
    @Test
    public void tappingThePlayingSongPausesIt() {
        tapRow(3);
        assertTrue(manager.hasActivePlayer(RealmRepository.getSongById(103)));
        assertFalse(manager.hasActivePlayer(RealmRepository.getSongById(101)));
        tapRow(3);
        assertTrue(manager.isPaused());
        assertEquals(103, current());
    }

    /**
     * A headset-unplug intent sent before playback starts, even though it is sticky, must not
     * pause the song that starts afterwards. A second service instance being created and destroyed
     * does not pause either.
     */
    @Test
    public void headsetUnplugRingingCallAndFocusLossPauseAndCloseStops() {
        AppHarness.app().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        AppHarness.settle(100);
        tapRow(0);
        Robolectric.buildService(MusicPlayerService.class).create().destroy();
        assertFalse(manager.isPaused());
        // A fresh unplug broadcast while playing does pause.
        AppHarness.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        AppHarness.settle(100);
        assertTrue(manager.isPaused());

        click(R.id.btn_play);
        TelephonyManager phone = (TelephonyManager) AppHarness.app().getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses playback.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "012345678");
        AppHarness.settle(100);
        assertTrue(manager.isPaused());

        click(R.id.btn_play);
        waitForNotification();
        AudioManager audio = (AudioManager) AppHarness.app().getSystemService(Context.AUDIO_SERVICE);
        // The loss is delivered through the listener of the latest focus request, so the request
        // must have been made when playback resumed.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(manager.isPaused());

        click(R.id.btn_play);
        // Closing releases the player, leaves it paused and stops the service, whose class name is
        // checked as the next stopped service.
        notificationButton("musicplayer.close");
        assertNull(manager.getMediaPlayer());
        assertTrue(manager.isPaused());
        assertEquals(MusicPlayerServiceName(), shadowOf(AppHarness.app()).getNextStoppedService().getComponent().getClassName());
    }

    private static String MusicPlayerServiceName() {
        return com.sylator.khmersongpro.manager.MusicPlayerService.class.getName();
    }

    /**
     * Liking the playing song creates the default playlist named "My Playlist" with that song.
     * Choosing the like entry again from the menu unlikes it, clears both like views and shows the
     * toast.
     */
    @Test
    public void likeAddsTheSongToMyPlaylistAndUnlikeRemovesIt() {
        tapRow(0);
        click(R.id.bottombar_img_Favorite);
        assertTrue(main.findViewById(R.id.bottombar_img_Favorite).isSelected());
        assertTrue(main.findViewById(R.id.ivLike).isSelected());
        assertEquals("My Playlist", RealmRepository.getDefaultPlaylist().getName());
        assertTrue(RealmRepository.hasPlaylistSong(106));

        click(R.id.bottombar_moreicon);
        AppHarness.choose(R.id.likeFavorite);
        assertFalse(RealmRepository.hasPlaylistSong(106));
        assertFalse(main.findViewById(R.id.bottombar_img_Favorite).isSelected());
        assertEquals("Unliked Favorite", ShadowToast.getTextOfLatestToast());
    }

    /**
     * With nothing playing, neither share nor copy does anything. After song 106 plays, share
     * targets the messaging package with text ending in the song's ks id, and copy puts a link
     * ending in /song/ks106 on the clipboard.
     */
    @Test
    public void shareToMessengerAndCopyTheLink() {
        ClipboardManager clipboard = (ClipboardManager) AppHarness.app().getSystemService(Context.CLIPBOARD_SERVICE);
        click(R.id.bottombar_moreicon);
        AppHarness.choose(R.id.shareMessenger);
        click(R.id.bottombar_moreicon);
        AppHarness.choose(R.id.copyLink);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(clipboard.hasPrimaryClip());

        tapRow(0);
        click(R.id.bottombar_moreicon);
        AppHarness.choose(R.id.shareMessenger);
        Intent shared = shadowOf(main).getNextStartedActivity();
        assertEquals("com.facebook.orca", shared.getPackage());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("ks106"));

        click(R.id.bottombar_moreicon);
        AppHarness.choose(R.id.copyLink);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith("/song/ks106"));
    }

    /**
     * Start with no minute chosen keeps the start label. After index 1 is chosen, start switches
     * the label to stop, and a second click cancels, so 70 seconds pass without a pause. A new
     * start pauses within 70 seconds and restores the start label.
     */
    @Test
    public void theSleepTimerPausesAtItsEndAndStopCancelsIt() {
        tapRow(0);
        click(R.id.bottombar_moreicon);
        AppHarness.choose(R.id.setTimerMenu);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView start = (TextView) dialog.findViewById(R.id.btnStart);
        start.performClick();
        assertEquals(main.getString(R.string.sleep_start), start.getText().toString());

        ((Spinner) dialog.findViewById(R.id.spinnerMinute)).setSelection(1);
        start.performClick();
        assertEquals(main.getString(R.string.sleep_stop), start.getText().toString());
        start.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        assertFalse(manager.isPaused());

        start.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        assertTrue(manager.isPaused());
        assertEquals(main.getString(R.string.sleep_start), start.getText().toString());
    }

    /**
     * With no song played there is no player, so the equalizer entry only shows the toast.
     */
    @Test
    public void theEqualizerWithoutAPlayerShowsTheToast() {
        click(R.id.bottombar_moreicon);
        AppHarness.choose(R.id.setEqualizer);
        assertEquals("មិនមាន Equalizer", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The panel's download button disables itself and stores one pending record (status 0) for the
     * playing song, 106.
     */
    @Test
    public void downloadFromThePanelStartsTheSongsDownload() {
        tapRow(0);
        click(R.id.bottombar_downicon);
        assertFalse(main.findViewById(R.id.bottombar_downicon).isEnabled());
        Download download = RealmRepository.getDownloadForSong(106);
        assertEquals(0, download.getStatus());
        assertEquals(1, RealmRepository.getPendingDownloads().size());
    }

    /**
     * Shuffle is saved before a new main screen opens, so that screen reads it. Over the play
     * list, 1 tapped song + 1 after finishSong + (size - 2) forward clicks give size plays; with
     * six songs that is 1 + 1 + 4 = 6, and all six must be distinct.
     */
    @Test
    public void savedShuffleOnPlaysEverySongOfTheTappedListOnce() {
        PlaybackPreferences.saveShuffle(AppHarness.app(), true);
        main = AppHarness.openMain();
        tapRow(0);
        tapRow(3);
        Set<Integer> played = new HashSet<>(Collections.singleton(current()));
        finishSong();
        assertFalse(manager.isPaused());
        played.add(current());
        for (int i = 2; i < PlaybackPreferences.playlist.size(); i++) {
            click(R.id.btn_forward);
            played.add(current());
        }
        assertEquals(PlaybackPreferences.playlist.size(), played.size());
    }
}

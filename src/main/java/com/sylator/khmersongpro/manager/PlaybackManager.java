/*
 * Runs song playback as one process-wide instance. It keeps the playlist position, drives a
 * MediaPlayer (or an AudioTrack) and pushes progress and play state into PlaybackState and
 * EventCenter. Callers go through playSongs, play, pause, resume, seekTo, playNext and
 * playPrevious. play stops whatever is running, builds a MediaPlayer that prepares asynchronously,
 * starts the 100 ms progress timer and binds MusicPlayerService. When a song completes, its
 * listener calls advanceTrack, which reads repeatMode and shuffle to choose the next song or to
 * stop. The playlists and current song live in PlaybackPreferences, and this object's paused,
 * changingTrack and currentIndex fields are shared with the timer's background task.
 */
package com.sylator.khmersongpro.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sylator.khmersongpro.ApplicationKSPlayer;
import com.sylator.khmersongpro.R;
import com.sylator.khmersongpro.activities.KSBaseActivity;
import com.sylator.khmersongpro.database.RealmRepository;
import com.sylator.khmersongpro.helper.BackgroundExecutor;
import com.sylator.khmersongpro.models.Constant;
import com.sylator.khmersongpro.models.Song;
import com.sylator.khmersongpro.utility.AppUtils;
import com.sylator.khmersongpro.utility.FontHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Also registered as a sensor and event listener, but the overridden callbacks below leave sensor
 * and event input without effect. Playback state lives in this one instance's fields together with
 * the static PlaybackPreferences lists.
 */
public class PlaybackManager implements SensorEventListener, EventCenter.EventListener {

    /**
     * Read by advanceTrack only on song completion: 1 replays the same index, and 0 stops at the
     * end of the list instead of wrapping. Any other value wraps to the first song.
     */
    public static int repeatMode = 0;
    /**
     * Chooses which list advanceTrack and playPrevious index into:
     * PlaybackPreferences.shuffledPlaylist when true, PlaybackPreferences.playlist otherwise.
     */
    public static boolean shuffle = false;

    /**
     * volatile so the double-checked read in getInstance never sees a half-built object from
     * another thread.
     */
    private static volatile PlaybackManager instance = null;
    private boolean paused = true;
    private MediaPlayer mediaPlayer = null;
    private AudioTrack audioTrack = null;
    /**
     * Playback position in milliseconds, written by the progress timer and by seekTo.
     */
    private int lastPosition = 0;
    private final Object playLock = new Object();
    private final Object audioTrackLock = new Object();
    /**
     * Set just before play is called for a track change. play passes its negation as
     * byStopTrackEvent to stopPlayer and then clears it, so it lasts for one call.
     */
    private boolean changingTrack = false;
    /**
     * Counter handed out by nextSequence. The first call returns 0 and later calls return 1, 2 and
     * so on.
     */
    private int sequence = 0;
    private final Object timerLock = new Object();
    private Timer progressTimer = null;
    private final Object taskLock = new Object();

    /**
     * Length of the prepared MediaPlayer song in milliseconds, set in onPrepared and used to turn
     * fractions into positions.
     */
    private int duration;
    private Tracker tracker;
    /**
     * Number of upcoming timer ticks to skip before progress is reported again. Each skipped tick
     * lowers it by one.
     */
    private int skipTicks = 0;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private boolean sensorReleaseDisabled;
    private PowerManager.WakeLock wakeLock;
    /**
     * Chooses the voice-call stream over the music stream for a new MediaPlayer. releaseSensors
     * sets it back to false and broadcasts the change.
     */
    private boolean useEarpiece;
    /**
     * Frame counters used for progress only when there is an AudioTrack and no MediaPlayer.
     */
    private long playedFrames;
    private long totalFrames;
    private MusicPlayerService playerService;
    private boolean serviceBound = false;
    /**
     * Index of the current song in whichever list shuffle selects. playSongs sets it, and the next
     * and previous paths move it with wrap-around.
     */
    public int currentIndex;

    /**
     * Record which source started playback. playSongs stores its playType and position arguments
     * here on every call.
     */
    public int sourceType = 0;
    public int sourceId = -1;
    public String sourceQuery = "";
    private String logTag = "MCTRL";

    /**
     * Lazily creates the single instance. The outer null check skips locking once the instance
     * exists, and the inner check under the class lock stops two threads from each creating one.
     */
    public static PlaybackManager getInstance() {
        PlaybackManager localInstance = instance;
        if (localInstance == null) {
            synchronized (PlaybackManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new PlaybackManager();
                }
            }
        }
        return localInstance;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onEvent(int eventType, Object... args) {

    }

    @Override
    public void onSongChanged(Object... args) {

    }

    /**
     * Post-increment, so the value returned is the one before the bump.
     */
    public int nextSequence() {
        return sequence++;
    }

    public Song getCurrentSong() {
        return PlaybackPreferences.currentSong;
    }

    /**
     * True only when a player object exists and the given song has the same id as the current
     * song. A null song or no current song gives false.
     */
    public boolean hasActivePlayer(Song song) {
        if ((audioTrack != null || mediaPlayer != null) && song != null && PlaybackPreferences.currentSong != null && PlaybackPreferences.currentSong.getSongId() == song.getSongId()) {
            return true;
        }
        return false;
    }

    public boolean isPaused() {
        return paused;
    }

    public void playNext() {
        advanceTrack(false);
    }

    /**
     * Steps back one place in the active list and wraps from the first song to the last. With an
     * empty list the index becomes -1, the range check fails and nothing plays. Progress is zeroed
     * first, so play does not seek into the previous song.
     */
    public void playPrevious() {
        //Retrieving active playlist then deciding which song to go back to.
        List<Song> activePlaylist;
        if (shuffle) {
            activePlaylist = PlaybackPreferences.shuffledPlaylist;
        } else {
            activePlaylist = PlaybackPreferences.playlist;
        }
        currentIndex--;
        if (currentIndex < 0) {
            currentIndex = activePlaylist.size() - 1;
        }
        if (currentIndex >= 0 && currentIndex < activePlaylist.size()) {
            changingTrack = true;
            PlaybackState.getInstance().setProgress(0f);
            PlaybackState.getInstance().setPosition(0);
            play(activePlaylist.get(currentIndex));
        }

    }

    /**
     * Cancels and drops the progress timer under timerLock, which keeps it from racing with
     * startProgressTimer.
     */
    private void cancelProgressTimer() {
        synchronized (timerLock) {
            if (progressTimer != null) {
                try {
                    progressTimer.cancel();
                    progressTimer = null;
                } catch (Exception e) {
                    Log.e("tmessages", e.toString());
                }
            }
        }
    }

    /**
     * Does nothing when sensorReleaseDisabled is set. Otherwise it switches output back off the
     * earpiece, posts that change, stops proximity updates and releases a held wake lock. Any
     * Throwable is logged rather than thrown, so pause and stop keep going.
     */
    private void releaseSensors() {
        if (sensorReleaseDisabled) {
            return;
        }

        try {
            useEarpiece = false;
            EventCenter.getInstance().postEvent(EventCenter.EVENT_EARPIECE_CHANGED, useEarpiece);

            if (sensorManager != null && proximitySensor != null) {
                sensorManager.unregisterListener(this);
            }

            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Throwable e) {
            Log.e("tmessages", e.toString());
        }

    }

    /**
     * Starts the given song or, if it is already loaded, resumes it when paused. Returns false for
     * a null song, for a song that is not downloaded while there is no network (which also stops
     * the current player and shows a toast), or when the MediaPlayer setup throws.
     */
    public boolean play(final Song song) {
        if (song == null) {
            return false;
        }
        if (!song.isDownloaded() && !AppUtils.isNetworkAvailable(KSBaseActivity.context)) {
            if (audioTrack != null) {
                MusicPlayerService.skipNextFocusChange();
            }
            stopPlayer(!changingTrack, false);
            changingTrack = false;
            Toast.makeText(KSBaseActivity.context, ApplicationKSPlayer.appContext.getResources().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            return false;
        }
        // A screen view is sent to analytics only when the network is available.
        if (AppUtils.isNetworkAvailable(ApplicationKSPlayer.appContext)) {
            tracker = ((ApplicationKSPlayer) KSBaseActivity.application).getTracker();
            tracker.setScreenName("Play~Screen");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // Same song id with a live player: nothing is rebuilt. A paused player is resumed, and a
        // playing one is left alone with true returned.
        if ((audioTrack != null || mediaPlayer != null) && PlaybackPreferences.currentSong != null && song.getSongId() == PlaybackPreferences.currentSong.getSongId()) {
            if (paused) {
                resume(song);
            }
            return true;
        }
        // Called before stopPlayer whenever an AudioTrack is being torn down, here and in the
        // offline branch above.
        if (audioTrack != null) {
            MusicPlayerService.skipNextFocusChange();
        }
        // Tears down the old player before a new one is made. byStopTrackEvent is true unless a
        // track change flagged it.
        stopPlayer(!changingTrack, false);
        changingTrack = false;

        try {
            // Read now: the progress timer overwrites the stored fraction before the song is
            // prepared.
            final float storedProgress = PlaybackState.getInstance().getProgress();
            mediaPlayer = new MediaPlayer();
            // The stream type has to be chosen before the data source is set and preparation
            // begins.
            mediaPlayer.setAudioStreamType(useEarpiece ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(song.getPlayableUrl());
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Reads the duration from the field rather than from the callback parameter,
                    // which shadows it.
                    duration = PlaybackManager.this.mediaPlayer.getDuration();
                    // A non-zero stored fraction is resumed as a seek once the song is prepared,
                    // e.g. duration 200000 ms and fraction 0.25 seeks to 50000 ms. If the seek
                    // throws, the stored progress is reset to 0.
                    try {
                        if (storedProgress != 0.0f) {
                            int seekTo = (int) (duration * storedProgress);
                            mediaPlayer.seekTo(seekTo);
                        }
                    } catch (Exception e) {
                        PlaybackState.getInstance().setProgress(0.0f);
                        PlaybackState.getInstance().setPosition(0);
                    }
                    // Playback begins here, after the optional seek. PlaybackState records the
                    // prepared song id, which the completion listener later compares.
                    mediaPlayer.start();
                    PlaybackState.getInstance().setPreparedSongId(song.getSongId());
                    PlaybackState.getInstance().setPaused(false);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // A completion with the position still at 0 is ignored, so nothing advances or
                    // reports.
                    if (mediaPlayer.getCurrentPosition() != 0) {
                        PlaybackState.getInstance().setProgress(0.0f);
                        PlaybackState.getInstance().setPosition(0);

                        // A playlist with more than one song advances through advanceTrack with
                        // byStopTrackEvent true, so repeat rules apply. Otherwise the player is
                        // stopped with alsoDisconnect, which also closes the audio effect session
                        // and unbinds the service.
                        if (!PlaybackPreferences.playlist.isEmpty() && PlaybackPreferences.playlist.size() > 1) {
                            advanceTrack(true);
                        } else {
                            stopPlayer(true, true);

                        }
                        // The completion is reported to the server only when PlaybackState is not
                        // paused, its prepared song id still matches the finished song and the
                        // network is up.
                        if (!PlaybackState.getInstance().isPaused() && PlaybackState.getInstance().getPreparedSongId() == song.getSongId() && AppUtils.isNetworkAvailable(ApplicationKSPlayer.appContext)) {

                            // The request path is server URL, song id and a fresh random UUID. An
                            // MD5 of that path plus the decoded key is appended as the last
                            // segment, so the server can check the key without it being sent.
                            String serverUrl = new Constant().getServerUrl();
                            String apiKey = AppUtils.hexDecode(new Constant().getEncodedKey());

                            String deviceid = UUID.randomUUID().toString();

                            // build signed URL

                            String url = serverUrl + "/" + song.getSongId() + "/" + deviceid;
                            String md5 = AppUtils.md5(url + "/" + apiKey);
                            url += "/" + md5;
                            EncryptedHttpFetcher fetcher = new EncryptedHttpFetcher();
                            fetcher.fetchEncrypted(url, new StringResultCallback() {
                                @Override
                                public void onResult(String track) {
                                }

                            });
                        }//end listened check


                    }
                }
            });

            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
                }
            });
            //player errors
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {

                    return false;
                }
            });

            // Progress ticks start before preparation is done. Until the song is prepared,
            // duration still holds the previous song's value.
            startProgressTimer();
        } catch (Exception e) {
            // On a setup failure the half-built player is released and the current song cleared,
            // so hasActivePlayer and play's same-song check do not match a dead player.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
                paused = true;
                PlaybackPreferences.currentSong = null;
            }
            return false;
        }

        // Reached only after a successful setup. State is committed before the song-selected event
        // and the service bind, which read it.
        paused = false;
        lastPosition = 0;
        PlaybackPreferences.currentSong = song;
        EventCenter.getInstance().postEvent(EventCenter.EVENT_SONG_SELECTED, song);
        // A MediaPlayer resumes a stored fraction in onPrepared, once it knows the new duration.
        if (mediaPlayer == null && audioTrack != null) {
            if (PlaybackState.getInstance().getProgress() == 1.0f) {
                PlaybackState.getInstance().setProgress(0.0f);
            }
        }

        // currentSong was just set from a non-null song, so in practice the service is bound here.
        if (PlaybackPreferences.currentSong != null) {
            bindPlaybackService();
        } else {
            unbindPlaybackService();
        }

        onSongSelected(ApplicationKSPlayer.appContext, song);
        EventCenter.getInstance().postEventAsync(EventCenter.EVENT_SONG_PLAYING, song);
        return true;
    }

    /**
     * Chooses what plays after the current song. byStopTrackEvent is true only when called from
     * the completion listener, and only then do repeatMode 1 (same index again) and repeatMode 0
     * (stop after the last song) apply. Manual next always wraps to the first song. Any exception
     * is logged to Crashlytics and not rethrown.
     */
    private void advanceTrack(boolean byStopTrackEvent) {
        try {
            //Retrieving active playlist then deciding which song to go for next
            List<Song> activePlaylist;
            if (shuffle) {
                activePlaylist = PlaybackPreferences.shuffledPlaylist;
            } else {
                activePlaylist = PlaybackPreferences.playlist;
            }
            if (byStopTrackEvent && repeatMode == 1) {
                // Replaying the same song needs an explicit stop first. Without it, play's
                // same-song check would only resume the finished player.
                stopPlayer(false, false);
                play(activePlaylist.get(currentIndex));
            } else {
                // Example with 3 songs: index 2 becomes 3 and wraps to 0. Without a stop, play
                // then starts song 0.
                currentIndex++;
                if (currentIndex >= activePlaylist.size()) {
                    currentIndex = 0;
                    if (byStopTrackEvent && repeatMode == 0) {
                        // End of list in repeat mode 0: the player is torn down in place rather
                        // than through stopPlayer, then progress is zeroed and a play-state event
                        // is posted with the current song's id. currentIndex is left at 0 for the
                        // next start.
                        releaseSensors();

                        if (mediaPlayer == null && audioTrack == null) {
                            return;
                        }

                        if (mediaPlayer != null) {
                            // stop and release sit in separate try blocks, so a failing stop still
                            // lets release run.
                            try {
                                mediaPlayer.stop();
                            } catch (Exception e) {

                            }
                            try {
                                mediaPlayer.release();
                                mediaPlayer = null;
                            } catch (Exception e) {

                            }
                        } else if (audioTrack != null) {
                            // audioTrackLock is held around pause, flush and release so the
                            // AudioTrack is not freed while another holder of the lock uses it.
                            synchronized (audioTrackLock) {
                                try {
                                    audioTrack.pause();
                                    audioTrack.flush();
                                } catch (Exception e) {

                                }
                                try {
                                    audioTrack.release();
                                    audioTrack = null;
                                } catch (Exception e) {

                                }
                            }
                        }
                        cancelProgressTimer();
                        lastPosition = 0;
                        paused = true;
                        PlaybackState.getInstance().setProgress(0.0f);
                        PlaybackState.getInstance().setPosition(0);
                        EventCenter.getInstance().postEvent(EventCenter.EVENT_PLAY_STATE_CHANGED, PlaybackPreferences.currentSong.getSongId());
                        return;
                    }
                }
                // Progress is zeroed before play, so the new song's onPrepared does not seek to
                // the old song's fraction.
                if (currentIndex >= 0 && currentIndex < activePlaylist.size()) {
                    changingTrack = true;
                    PlaybackState.getInstance().setProgress(0.0f);
                    PlaybackState.getInstance().setPosition(0);
                    play(activePlaylist.get(currentIndex));
                }

            }

        }catch(Exception ex){
            Crashlytics.logException(ex);
        }

    }

    /**
     * Sensors are released even when the call returns false. Returns false when there is no player
     * or the song is not the current one. If pausing throws, the state is still marked paused, but
     * false is returned.
     */
    public boolean pause(Song song) {
        releaseSensors();
        if ((audioTrack == null && mediaPlayer == null) || song == null || PlaybackPreferences.currentSong == null || PlaybackPreferences.currentSong.getSongId() != song.getSongId()) {
            return false;
        }
        boolean result = false;
        // The timer stops before the player pauses, so no tick reports progress from a pausing
        // player.
        cancelProgressTimer();
        try {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            } else if (audioTrack != null) {
                audioTrack.pause();
            }

            paused = true;
            EventCenter.getInstance().postEvent(EventCenter.EVENT_PLAY_STATE_CHANGED, PlaybackPreferences.currentSong.getSongId());
            result = true;
        } catch (Exception e) {
            Log.e("tmessages", e.toString());
            paused = true;
        }
        return result;
    }

    /**
     * Same guards as pause. The timer restarts before playback so progress resumes right away. On
     * an exception paused is left unchanged and false is returned.
     */
    public boolean resume(Song song) {
        if ((audioTrack == null && mediaPlayer == null) || song == null || PlaybackPreferences.currentSong == null || PlaybackPreferences.currentSong.getSongId() != song.getSongId()) {
            return false;
        }
        boolean result = false;
        try {
            startProgressTimer();
            if (mediaPlayer != null) {
                mediaPlayer.start();
            } else if (audioTrack != null) {
                audioTrack.play();
            }
            paused = false;
            EventCenter.getInstance().postEvent(EventCenter.EVENT_PLAY_STATE_CHANGED, PlaybackPreferences.currentSong.getSongId());
            result = true;
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Replaces any running timer, so only one ever ticks. Ticks start immediately and repeat every
     * 100 ms. Each tick only hands a task to BackgroundExecutor, whose task reads the player
     * fields and the paused flag.
     */
    private void startProgressTimer() {
        synchronized (timerLock) {
            if (progressTimer != null) {
                try {
                    progressTimer.cancel();
                    progressTimer = null;
                } catch (Exception e) {

                }
            }
            progressTimer = new Timer();
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (taskLock) {
                        BackgroundExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Ticks with no current song, no player or a paused state report
                                // nothing.
                                if (PlaybackPreferences.currentSong != null && (mediaPlayer != null || audioTrack != null) && !paused) {
                                    try {
                                        if (skipTicks != 0) {
                                            skipTicks--;
                                            return;
                                        }
                                        int progress;
                                        float value;
                                        if (mediaPlayer != null) {
                                            progress = mediaPlayer.getCurrentPosition();
                                            // The fraction is computed from lastPosition before
                                            // this tick updates it, so it reflects the previous
                                            // tick's position. Example: lastPosition 50000 and
                                            // duration 200000 give 0.25.
                                            value = lastPosition / (float) duration;
                                        } else {
                                            // Frame-based position: 96000 played frames give 2000,
                                            // and the fraction is played over total frames.
                                            progress = (int) (playedFrames / 48.0f);
                                            value = playedFrames / (float) totalFrames;
                                        }

                                        lastPosition = progress;
                                        PlaybackState.getInstance().setProgress(value);
                                        // The position is stored in whole seconds, e.g. 65400 ms
                                        // becomes 65.
                                        PlaybackState.getInstance().setPosition(lastPosition / 1000);
                                        EventCenter.getInstance().postEvent(EventCenter.EVENT_PROGRESS_CHANGED, PlaybackPreferences.currentSong.getSongId(), value);

                                    } catch (Exception e) {
                                        Log.d(logTag, "run: Timer" + e.getLocalizedMessage());

                                    }
                                }
                            }
                        });
                    }
                }
            }, 0, 100);
        }
    }

    /**
     * Loads a new playlist and starts the chosen song. When the song is the same object as the
     * current song, only play is called and the lists stay as they are. If the song is not found
     * in the given list, both lists are cleared and false is returned without playing.
     */
    public boolean playSongs(List<Song> songs, Song song, int playType, int position) {
        boolean result = false;
        sourceType = playType;
        sourceId = position;
        if (PlaybackPreferences.currentSong == song) {
            result = play(song);
        } else {
            // A track change counts only when a previous playlist existed. Stored progress is zeroed
            // so it does not seek into the tapped song.
            changingTrack = !PlaybackPreferences.playlist.isEmpty();
            PlaybackState.getInstance().setProgress(0f);
            PlaybackState.getInstance().setPosition(0);
            // Clearing shuffledPlaylist here makes shuffleSongs build a fresh order, since it only
            // shuffles when that list is empty.
            PlaybackPreferences.playlist.clear();
            PlaybackPreferences.shuffledPlaylist.clear();
            if (songs != null && songs.size() >= 1) {
                PlaybackPreferences.playlist.addAll(songs);
            }
            // indexOf uses Song.equals, so a song that is equal but not the same object is still
            // found.
            currentIndex = PlaybackPreferences.playlist.indexOf(song);
            if (currentIndex == -1) {
                PlaybackPreferences.playlist.clear();
                PlaybackPreferences.shuffledPlaylist.clear();
            } else {
                // In shuffle mode the index restarts at 0, where this list's new shuffled order
                // puts the chosen song.
                if (PlaybackManager.shuffle) {
                    currentIndex = 0;
                    shuffleSongs(PlaybackPreferences.playlist);
                    swapSongs(PlaybackPreferences.shuffledPlaylist, 0, PlaybackPreferences.shuffledPlaylist.indexOf(song));
                }

                result = play(song);
            }
        }
        return result;
    }

    /**
     * Builds a shuffled copy of the list only when shuffledPlaylist is empty, so an existing order
     * is kept. Each pass swaps position i with a random position from i to the end, which leaves
     * the source list untouched. The first nextInt result is drawn and discarded.
     */
    public static void shuffleSongs(List<Song> list) {
        if (PlaybackPreferences.shuffledPlaylist.isEmpty()) {
            List<Song> playlist = new ArrayList<>(list);
            int size = playlist.size();
            Random random = new Random();
            random.nextInt();
            for (int i = 0; i < size; i++) {
                swapSongs(playlist, i, i + random.nextInt(size - i));
            }
            PlaybackPreferences.shuffledPlaylist = playlist;
        }
    }

    /**
     * Swaps two positions in place. Both indexes must be inside the list.
     */
    private static void swapSongs(List<Song> tracks, int i, int j) {
        Song temp = tracks.get(i);
        tracks.set(i, tracks.get(j));
        tracks.set(j, temp);
    }

    /**
     * The position is a fraction of the song. With a MediaPlayer, 0.5 and a duration of 180000 ms
     * seek to 90000 ms, and lastPosition is updated so the next tick reports from there.
     */
    public boolean seekTo(Song song, float position) {
        if (audioTrack == null && mediaPlayer == null) {
            return false;
        }
        boolean result = false;
        try {
            if (mediaPlayer != null) {
                int seekTo = (int) (duration * position);
                mediaPlayer.seekTo(seekTo);
                lastPosition = seekTo;
            }
            result = true;
        } catch (Exception e) {

        }
        return result;
    }

    public void stopPlayback(Context context, boolean byStopTrackEvent, boolean exit) {
        stopPlayer(byStopTrackEvent, exit);
    }

    /**
     * pause runs first, which cancels the timer and posts a play-state event when the current song
     * is loaded. Each teardown step has its own try block, so one failure does not skip the
     * release. With alsoDisconnect set, the audio effect session is closed while the MediaPlayer
     * still has its session id, and the service is unbound at the end.
     */
    public void stopPlayer(boolean byStopTrackEvent, boolean alsoDisconnect) {
        pause(getCurrentSong());
        releaseSensors();

        if (mediaPlayer != null) {
            if (alsoDisconnect) {
                closeAudioEffectSession();

            }
            try {
                mediaPlayer.reset();
            } catch (Exception e) {

            }
            try {
                mediaPlayer.stop();
            } catch (Exception e) {

            }
            try {
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {

            }
        } else if (audioTrack != null) {


            synchronized (audioTrackLock) {
                try {
                    audioTrack.pause();
                    audioTrack.flush();
                } catch (Exception e) {

                }
                try {
                    audioTrack.release();
                    audioTrack = null;
                } catch (Exception e) {

                }
            }
        }
        cancelProgressTimer();
        paused = true;
        if (alsoDisconnect) {
            unbindPlaybackService();
        }
    }

    //Events
    public synchronized void onSongSelected(Context mContext, Song song) {

    }

    /**
     * Adds or removes the song from the default playlist through RealmRepository and shows a
     * matching toast. A null song does nothing.
     */
    public synchronized void setFavorite(Context mContext, Song song, boolean favorite) {
        if (song != null) {
            if (favorite) {
                RealmRepository.addToDefaultPlaylist(song.getSongId());
                FontHelper.showToast(ApplicationKSPlayer.appContext, "Liked Favorite", Toast.LENGTH_SHORT);
            } else {
                RealmRepository.removeFromDefaultPlaylist(song.getSongId());
                FontHelper.showToast(ApplicationKSPlayer.appContext, "Unliked Favorite", Toast.LENGTH_SHORT);
            }

        }
    }

    /**
     * Marks the button selected when the song is in the playlist RealmRepository checks.
     */
    public synchronized void bindFavoriteView(Context mContext, Song song, View favoriteButton) {
        if (song != null) {

            favoriteButton.setSelected(RealmRepository.hasPlaylistSong(song.getSongId()));
        }
    }

    public synchronized void unbindFavoriteView(Context mContext, Song song, View favoriteButton) {

    }

    // Playback service connection
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Expects the in-process LocalBinder of MusicPlayerService. A binder of any other kind
            // would fail this cast.
            MusicPlayerService.LocalBinder binder = (MusicPlayerService.LocalBinder) service;
            playerService = binder.getService();
            serviceBound = true;

            // Opens an audio effect control session for the current MediaPlayer's session id, so
            // effect apps can attach to its output. It is closed again in closeAudioEffectSession.
            if (mediaPlayer != null) {
                try {
                    Intent i = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
                    i.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mediaPlayer.getAudioSessionId());
                    i.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, KSBaseActivity.context.getPackageName());
                    KSBaseActivity.context.sendBroadcast(i);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * The service is started as well as bound, so it keeps running past an unbind until
     * stopService is called. serviceBound is set as soon as bindService reports success, before
     * onServiceConnected runs.
     */
    private void bindPlaybackService() {
        Intent intent = new Intent(ApplicationKSPlayer.appContext, MusicPlayerService.class);
        ApplicationKSPlayer.appContext.startService(intent);
        if (ApplicationKSPlayer.appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceBound = true;
        }

    }


    /**
     * Acts only when a bind is recorded, then unbinds and stops the service so neither the bind
     * nor the earlier start keeps it alive.
     */
    public void unbindPlaybackService() {

        if (serviceBound) {
            ApplicationKSPlayer.appContext.unbindService(serviceConnection);
            serviceBound = false;
            Intent intent = new Intent(ApplicationKSPlayer.appContext, MusicPlayerService.class);
            ApplicationKSPlayer.appContext.stopService(intent);

        }

    }

    /**
     * Needs the live MediaPlayer's session id, so it does nothing once the player is gone. This is
     * why stopPlayer calls it before releasing the player.
     */
    public void closeAudioEffectSession() {
        if (mediaPlayer == null) {
            return;
        }
        try {
            Intent i = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
            i.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mediaPlayer.getAudioSessionId());
            i.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, KSBaseActivity.context.getPackageName());
            KSBaseActivity.context.sendBroadcast(i);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}

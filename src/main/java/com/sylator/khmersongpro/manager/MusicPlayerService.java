/*
 * Keeps an ongoing foreground notification in step with PlaybackManager's current song. It pauses
 * playback when a headset is unplugged, a call rings or audio focus is lost for good. onCreate
 * registers the EventCenter observers, the headset receiver and the call listener, and onDestroy
 * removes them again. onStartCommand registers a RemoteControlClient on API 14 and up and builds
 * the notification; song-selected events rebuild it, while play-state events only redraw the
 * buttons of the last one built. Notification buttons and media keys reach MusicPlayerReceiver as
 * broadcasts, and the static skip flag lets other code swallow one focus callback.
 */
package com.sylator.khmersongpro.manager;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.sylator.khmersongpro.ApplicationKSPlayer;
import com.sylator.khmersongpro.R;
import com.sylator.khmersongpro.activities.KSBaseActivity;
import com.sylator.khmersongpro.helper.BackgroundExecutor;
import com.sylator.khmersongpro.models.Song;

public class MusicPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener, EventCenter.EventListener {

    /**
     * Both are read once when the class loads. Jelly Bean gates the expanded notification view,
     * and Ice Cream Sandwich gates the remote control client.
     */
    private static boolean isJellyBeanOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    private static boolean isIceCreamSandwichOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    private AudioManager audioManager;
    private PhoneStateListener phoneListener;
    private RemoteControlClient remoteClient;
    /**
     * Static, so it is shared by all instances. skipNextFocusChange sets it, and the next
     * onAudioFocusChange clears it and returns, whatever kind of change that callback reports.
     */
    private static boolean skipFocusChange = false;
    private IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    /**
     * The last notification built for a track, redrawn when playback pauses or resumes.
     */
    private Notification currentNotification;
    /**
     * Picasso holds its targets weakly: this keeps the art's callback, which posts the
     * notification, from being collected before the load ends.
     */
    private Target artTarget;
    private boolean headsetPlugged = false;

    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case Intent.ACTION_HEADSET_PLUG:
                        // The headset extra "state" is 0 when unplugged and 1 when plugged. An
                        // intent without it yields -1 and falls to default.
                        switch (intent.getIntExtra("state", -1)) {
                            case 0:
                                Song song = PlaybackManager.getInstance().getCurrentSong();
                                // Logging only; the pause decision below checks song, not
                                // hasActivePlayer.
                                Log.d("TAG", "Headset unplugged " + PlaybackManager.getInstance().hasActivePlayer(PlaybackManager.getInstance().getCurrentSong()) + " " + (!PlaybackManager.getInstance().isPaused()) );
                                // This only pauses while something is playing, so an unplug while
                                // already paused or idle does nothing. The state delivered at
                                // registration is not an unplug and is ignored.
                                if(song != null && !PlaybackManager.getInstance().isPaused() && !isInitialStickyBroadcast()){
                                    PlaybackManager.getInstance().pause(PlaybackManager.getInstance().getCurrentSong());

                                }
                                break;
                            case 1:
                                //headphones plugged
                                Log.d("TAG", "Headset plugged");
                                break;
                            default:
                                break;
                        }
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder, but every one returns this same service.
        return new LocalBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true has the system call onRebind, not onBind, when a client binds again after
        // all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        EventCenter.getInstance().addObserver(this, EventCenter.EVENT_PLAY_STATE_CHANGED);
        EventCenter.getInstance().addObserver(this, EventCenter.EVENT_SONG_SELECTED);
        // Headset plug is a sticky broadcast, so registering delivers the current state at once.
        // The receiver ignores that first delivery, so only a later unplug pauses.
        registerReceiver(headsetReceiver, headsetFilter);
        // Failures while setting up the call listener are logged and swallowed, so onCreate still
        // finishes without call handling.
        try {
            phoneListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    // Only ringing pauses; answering or ending the call does not resume playback.
                    if (state == TelephonyManager.CALL_STATE_RINGING) {
                        if (PlaybackManager.getInstance().getCurrentSong() != null && !PlaybackManager.getInstance().isPaused()) {
                            PlaybackManager.getInstance().pause(PlaybackManager.getInstance().getCurrentSong());
                        }
                    }
                    super.onCallStateChanged(state, incomingNumber);
                }
            };
            TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if(mgr != null) {
                mgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (Exception e) {
            Log.e("tmessages", e.toString());
        }
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Song song = PlaybackManager.getInstance().getCurrentSong();
            // With nothing to show, the service stops itself through BackgroundExecutor rather
            // than inside this call, and it still returns START_STICKY below.
            if (song == null) {
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        stopSelf();
                    }
                });
            } else {
                if (isIceCreamSandwichOrLater) {
                    ComponentName remoteComponentName = new ComponentName(getApplicationContext(), MusicPlayerReceiver.class.getName());
                    try {
                        // The client is created and registered once per service instance; later
                        // start commands only reset its transport flags.
                        if (remoteClient == null) {
                            audioManager.registerMediaButtonEventReceiver(remoteComponentName);
                            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                            mediaButtonIntent.setComponent(remoteComponentName);
                            PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
                            remoteClient = new RemoteControlClient(mediaPendingIntent);
                            audioManager.registerRemoteControlClient(remoteClient);
                        }
                        remoteClient.setTransportControlFlags(
                                RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                                        RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                                        RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                                        RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                                        RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                                        RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
                    } catch (Exception e) {
                        Log.e("tmessages", e.toString());
                    }
                }
                showNotification(song);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // START_STICKY has the system recreate the service after it is killed, possibly with a
        // null intent. The intent is never read here, so the current song alone decides what
        // happens.
        return START_STICKY;
    }

    /**
     * Builds a fresh notification from a custom small layout and, on Jelly Bean and up, a big
     * layout, then starts the album art load. Nothing is posted here: updateNotification posts it
     * from the Picasso callback, whether the image loads or fails. Any exception is printed and
     * nothing is posted.
     */
    @SuppressLint("NewApi")
    private void showNotification(final Song currentSong) {
        try {
            final String subtitle = currentSong.getSubtitle();
            final String artistName = currentSong.getArtistNames();
            // The returned name is discarded; a null album throws here, and the catch below skips
            // the notification.
            currentSong.getAlbum().getName();
            Song song = PlaybackManager.getInstance().getCurrentSong();
            RemoteViews simpleContentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);
            RemoteViews expandedView = null;
            if (isJellyBeanOrLater)
                expandedView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_big_notification);
            Intent intent = new Intent(ApplicationKSPlayer.appContext, KSBaseActivity.class);
            intent.setAction("openplayer");
            // Request code 0 and no flags, so each build gets back the same PendingIntent for this
            // identical intent, which opens the player screen.
            PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationKSPlayer.appContext, 0, intent, 0);
            NotificationCompat.Builder notification;
            // Below Android O a builder without a channel is used. From O on, the notification
            // must name a channel, which is created first.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notification = new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentIntent(pendingIntent)
                        .setContentTitle(subtitle);
            } else {
                String NOTIFICATION_CHANNEL_ID = getString(R.string.default_notification_channel_id);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Khmer Song Player", NotificationManager.IMPORTANCE_LOW);
                    notificationChannel.enableVibration(true);
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.setShowBadge(true);
                    notificationChannel.setSound(null, null);
                    notificationChannel.setDescription("Khmer Song Player");
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // Creating a channel whose id already exists does not change its importance or
                    // behavior settings, so later edits to the values above do not reach an
                    // existing channel.
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                notification = new NotificationCompat.Builder(getApplicationContext()).setChannelId(NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(icon)
                        .setContentIntent(pendingIntent)
                        .setContentTitle(subtitle);
            }
            // The builder's own layout is overridden by assigning contentView and bigContentView
            // directly on the built Notification.
            final Notification builtNotification = notification.build();
            // Stored before the art arrives, so a play-state event can redraw and post this
            // notification even before Picasso calls back.
            currentNotification = builtNotification;
            builtNotification.contentView = simpleContentView;
            //Expanded view only on Jelly Bean and above
            if (isJellyBeanOrLater) {
                builtNotification.bigContentView = expandedView;
            }
            setButtonIntents(simpleContentView);
            if (isJellyBeanOrLater) {
                setButtonIntents(expandedView);
            }
            // The default art shows until the bitmap arrives, and stays if it never does.
            builtNotification.contentView.setImageViewResource(R.id.player_album_art, R.drawable.bg_default_album_art);
            if (isJellyBeanOrLater)
                builtNotification.bigContentView.setImageViewResource(R.id.player_album_art, R.drawable.bg_default_album_art);
            // The image comes from PlaybackManager's current song, not from currentSong. If
            // that song is null, the exception is caught below and no notification is posted.
            Picasso.with(getApplicationContext())
                    .load(song.getImageUrl())
                    .placeholder(R.drawable.bg_default_album_art)
                    .into(artTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom source) {
                            // Either branch posts the notification; a null bitmap keeps the
                            // default art.
                            if (bitmap != null) {
                                builtNotification.contentView.setImageViewBitmap(R.id.player_album_art, bitmap);
                                if (isJellyBeanOrLater)
                                    builtNotification.bigContentView.setImageViewBitmap(R.id.player_album_art, bitmap);
                                updateNotification(builtNotification, subtitle, artistName);
                            } else {
                                builtNotification.contentView.setImageViewResource(R.id.player_album_art, R.drawable.bg_default_album_art);
                                if (isJellyBeanOrLater)
                                    builtNotification.bigContentView.setImageViewResource(R.id.player_album_art, R.drawable.bg_default_album_art);
                                updateNotification(builtNotification, subtitle, artistName);
                            }
                        }

                        @Override
                        public void onBitmapFailed(Drawable drawable) {
                            // A failed load still posts the notification, with the default art set
                            // above.
                            updateNotification(builtNotification, subtitle, artistName);
                        }

                        @Override
                        public void onPrepareLoad(Drawable drawable) {

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the next and previous controls and hides the progress bar. It swaps play and pause to
     * match PlaybackManager's paused state, fills in title and artist, then posts the notification
     * as foreground. The big view gets the same changes whenever it exists. The RemoteViews of the
     * notification passed in are edited in place, so redrawing currentNotification keeps its art.
     */
    public void updateNotification(Notification notification, String musicName, String singerName) {
        notification.contentView.setViewVisibility(R.id.player_progress_bar, View.GONE);
        notification.contentView.setViewVisibility(R.id.player_next, View.VISIBLE);
        notification.contentView.setViewVisibility(R.id.player_previous, View.VISIBLE);
        if (isJellyBeanOrLater) {
            notification.bigContentView.setViewVisibility(R.id.player_next, View.VISIBLE);
            notification.bigContentView.setViewVisibility(R.id.player_previous, View.VISIBLE);
            notification.bigContentView.setViewVisibility(R.id.player_progress_bar, View.GONE);
        }
        // Paused shows the play button and playing shows pause, so a tap always sends the action
        // that flips the state.
        if (PlaybackManager.getInstance().isPaused()) {
            notification.contentView.setViewVisibility(R.id.player_pause, View.GONE);
            notification.contentView.setViewVisibility(R.id.player_play, View.VISIBLE);
            if (isJellyBeanOrLater) {
                notification.bigContentView.setViewVisibility(R.id.player_pause, View.GONE);
                notification.bigContentView.setViewVisibility(R.id.player_play, View.VISIBLE);
            }
        } else {
            notification.contentView.setViewVisibility(R.id.player_pause, View.VISIBLE);
            notification.contentView.setViewVisibility(R.id.player_play, View.GONE);
            if (isJellyBeanOrLater) {
                notification.bigContentView.setViewVisibility(R.id.player_pause, View.VISIBLE);
                notification.bigContentView.setViewVisibility(R.id.player_play, View.GONE);
            }
        }
        notification.contentView.setTextViewText(R.id.player_song_name, musicName);
        notification.contentView.setTextViewText(R.id.player_author_name, singerName);

        if (isJellyBeanOrLater) {
            notification.bigContentView.setTextViewText(R.id.player_song_name, musicName);
            notification.bigContentView.setTextViewText(R.id.player_author_name, singerName);
        }
        // Ongoing keeps the user from clearing the notification by swiping.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        // startForeground needs a non-zero id. This fixed resource id is non-zero, so each refresh
        // replaces the one notification instead of adding another.
        startForeground(R.string.default_notification_channel_id, notification);
        // remoteClient exists only after a start command with a song on API 14+. Focus is
        // requested again on every refresh while playing, so a pause after a focus loss does not
        // take the focus back.
        if (remoteClient != null) {
            // Passing true starts from empty metadata, so only artist and title are set.
            RemoteControlClient.MetadataEditor editor = remoteClient.editMetadata(true);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, singerName);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, musicName);
            editor.apply();
            if (!PlaybackManager.getInstance().isPaused())
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * Wires each button to a broadcast for MusicPlayerReceiver. All share request code 0, but
     * their actions differ, so each gets its own PendingIntent; FLAG_UPDATE_CURRENT refreshes the
     * extras of one that already exists.
     */
    public void setButtonIntents(RemoteViews view) {
        try {
            view.setOnClickPendingIntent(R.id.player_previous, PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(getApplicationContext(), MusicPlayerReceiver.class).setAction("musicplayer.previous"), PendingIntent.FLAG_UPDATE_CURRENT));
            view.setOnClickPendingIntent(R.id.player_close, PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(getApplicationContext(), MusicPlayerReceiver.class).setAction("musicplayer.close"), PendingIntent.FLAG_UPDATE_CURRENT));
            view.setOnClickPendingIntent(R.id.player_pause, PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(getApplicationContext(), MusicPlayerReceiver.class).setAction("musicplayer.pause"), PendingIntent.FLAG_UPDATE_CURRENT));
            view.setOnClickPendingIntent(R.id.player_next, PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(getApplicationContext(), MusicPlayerReceiver.class).setAction("musicplayer.next"), PendingIntent.FLAG_UPDATE_CURRENT));
            view.setOnClickPendingIntent(R.id.player_play, PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(getApplicationContext(), MusicPlayerReceiver.class).setAction("musicplayer.play"), PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @SuppressLint("NewApi")
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The remote client, media button receiver and audio focus are released only if
        // onStartCommand created the client. The observers and headset receiver registered in
        // onCreate are removed in every case.
        if (remoteClient != null) {
            RemoteControlClient.MetadataEditor editor = remoteClient.editMetadata(true);
            editor.clear();
            editor.apply();
            audioManager.unregisterRemoteControlClient(remoteClient);
            audioManager.unregisterMediaButtonEventReceiver(new ComponentName(getApplicationContext(), MusicPlayerReceiver.class.getName()));
            audioManager.abandonAudioFocus(this);
        }
        try {
            TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if(mgr != null) {
                // LISTEN_NONE stops call-state callbacks to this listener.
                mgr.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            }
        } catch (Exception e) {
            Log.e("tmessages", e.toString());
        }
        EventCenter.getInstance().removeObserver(this, EventCenter.EVENT_PLAY_STATE_CHANGED);
        EventCenter.getInstance().removeObserver(this, EventCenter.EVENT_SONG_SELECTED);
        // Matches the registration in onCreate; without it the receiver would leak after the
        // service is destroyed.
        unregisterReceiver(headsetReceiver);
    }

    /**
     * Only a permanent focus loss pauses, and only while an active player is playing. Transient
     * losses and regained focus change nothing, so playback does not resume on gain.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // A pending skip swallows this one callback, of any kind, and resets the flag.
        if (skipFocusChange) {
            skipFocusChange = false;
            return;
        }
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            if (PlaybackManager.getInstance().hasActivePlayer(PlaybackManager.getInstance().getCurrentSong()) && !PlaybackManager.getInstance().isPaused()) {
                PlaybackManager.getInstance().pause(PlaybackManager.getInstance().getCurrentSong());

            }
        }
    }

    @Override
    public void onEvent(int eventType, Object... args) {
        // A track change rebuilds the notification, and a null current song stops the service.
        // EVENT_PLAY_STATE_CHANGED (pause, resume) redraws the last one's play and pause buttons.
        Song currentSong = PlaybackManager.getInstance().getCurrentSong();
        if (eventType == EventCenter.EVENT_SONG_SELECTED) {
            if (currentSong != null)
                showNotification(currentSong);
            else
                stopSelf();
        } else if (currentNotification != null && currentSong != null) {
            // Any event other than song selection lands here. It is ignored until a notification
            // has been built, and whenever no song is current.
            updateNotification(currentNotification, currentSong.getSubtitle(), currentSong.getArtistNames());
        }
    }

    @Override
    public void onSongChanged(Object... args) {

    }


    /**
     * Lets clients in the same process cast the returned binder and call getService to reach this
     * instance.
     */
    public class LocalBinder extends Binder {
        public MusicPlayerService getService() {
            return MusicPlayerService.this;
        }
    }

    /**
     * Sets the static flag that makes the next onAudioFocusChange return without acting.
     */
    public static void skipNextFocusChange() {
        skipFocusChange = true;
    }
}

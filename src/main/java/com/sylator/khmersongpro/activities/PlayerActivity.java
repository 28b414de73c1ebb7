/*
 * Drives the now-playing screen: a sliding-up panel with album art, title, artist, a seek slider,
 * transport buttons, repeat and shuffle toggles, favorite, download and an overflow menu. Playback
 * itself lives in the PlaybackManager and PlaybackState singletons; this activity reads their
 * state and forwards taps to them. Updates arrive through EventCenter, with the activity added as
 * observer in onCreate and onResume and removed in onPause and onDestroy, so redraws happen only
 * while it is in the foreground. onCreate sets no layout, so setupActivity must run after a
 * content view is set, because bindViews looks up every widget the later updates write to.
 */
package com.sylator.khmersongpro.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.google.android.gms.ads.AdView;
import com.sylator.khmersongpro.R;
import com.sylator.khmersongpro.database.RealmRepository;
import com.sylator.khmersongpro.dialog.PlaylistDialog;
import com.sylator.khmersongpro.dialog.SleepTimerDialog;
import com.sylator.khmersongpro.helper.BackgroundExecutor;
import com.sylator.khmersongpro.manager.AdManager;
import com.sylator.khmersongpro.manager.EventCenter;
import com.sylator.khmersongpro.manager.PlaybackManager;
import com.sylator.khmersongpro.manager.PlaybackPreferences;
import com.sylator.khmersongpro.manager.PlaybackState;
import com.sylator.khmersongpro.manager.SongDownloadManager;
import com.sylator.khmersongpro.models.Song;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sylator.khmersongpro.uicomponent.Slider;
import com.sylator.khmersongpro.utility.AppUtils;
import com.sylator.khmersongpro.utility.ShareHelper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PlayerActivity extends AppCompatActivity
        implements View.OnClickListener, EventCenter.EventListener, Slider.OnValueChangedListener {

    private ImageView shuffleButton, toggleButton, backwardButton, forwardButton,
            favoriteButton, downloadButton, bottomPlayButton;

    private ImageView albumArt, slideOneArt, slideTwoArt;

    /**
     * Captured once in onCreate, before setupActivity binds any views, and handed to the download
     * manager as its view argument.
     */
    private View focusedView;
    private Context appContext;
    private ImageView playButton, moreButton;

    /**
     * Filled by applyTheme from the "VALUES" preferences file; stays null until applyTheme has
     * run.
     */
    protected SharedPreferences preferences;

    // local color helpers
    protected int defaultColor = 16777215;

    private int pendingState = 0;

    // UIL
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions;
    /**
     * One listener shared by all three album-art views, so a URI fades in only the first time it
     * is shown in any of them.
     */
    private ImageLoadingListener imageListener = new FadeInImageListener();

    private Slider seekSlider;
    /**
     * While true, updateProgress leaves the slider value alone and only refreshes the elapsed-time
     * label, so the thumb is not pulled away from where the user is dragging it.
     */
    private boolean userSeeking = false;

    private TextView timeProgress, timeTotal,
            songName, artistName,
            slideTopSongName, slideTopArtistName;

    private RelativeLayout slidePanelTopOne, slidePanelTopTwo;

    private SlidingUpPanelLayout slidingLayout;
    /**
     * Kept in step by the panel slide listener; onBackPressed reads it to choose between
     * collapsing the panel and leaving the screen.
     */
    protected boolean panelExpanded = false;

    /**
     * Refreshed from PlaybackManager.nextSequence() on every registerListeners call.
     */
    private int playMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this;
        focusedView = super.getCurrentFocus(); // Save a reference to the currently focused view.
        // Replaces the static SERIF typeface for the whole process before any view is inflated, so
        // every view using the serif family draws with the bundled Khmer font.
        overrideSystemFont(getApplicationContext(), "SERIF", "fonts/Kh-Battambang.ttf");
        // onResume registers again and onPause removes the observers, so events are only handled
        // while the screen is visible.
        registerListeners();
        // Also initialises the preferences field; the saved theme index defaults to 0 when none is
        // stored.
        applyTheme();
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * Order matters: bindViews must run first because refreshCurrentSong writes into the bound
     * widgets. The interstitial loaded here is the one togglePlayback shows when the user pauses.
     */
    protected void setupActivity() {
        bindViews();
        refreshCurrentSong();
        AdManager.getInstance().loadBannerAd((AdView) findViewById(R.id.adViewBannerAll));
        AdManager.getInstance().loadInterstitial(appContext);
    }

    public String getResString(int param) {
        return getResources().getString(param);
    }

    public void applyTheme() {
        preferences = getSharedPreferences("VALUES", Context.MODE_PRIVATE);
        // apply theme
        BackgroundExecutor.applyTheme(this, preferences.getInt("THEME", 0));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterListeners();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterListeners();
    }

    @Override
    protected void onResume() {
        // Events sent while the activity was paused were not received, so the play/pause icons and
        // progress are resynced here; with no current song updatePlayState does nothing.
        super.onResume();
        registerListeners();
        updatePlayState(false);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(final View v) {
        // Taps are dispatched by view id; previous, play, next, favorite and download do nothing
        // while there is no current song.
        switch (v.getId()) {
            case R.id.btn_backward:
                // previous

                if (PlaybackManager.getInstance().getCurrentSong() != null) {
                    PlaybackManager.getInstance().playPrevious();
                }
                break;

            case R.id.btn_play:
                // toggle between play/pause
                if (PlaybackManager.getInstance().getCurrentSong() != null) {
                    togglePlayback(v);
                }
                break;

            case R.id.btn_forward:
                // next
                if (PlaybackManager.getInstance().getCurrentSong() != null) {
                    PlaybackManager.getInstance().playNext();
                }
                break;

            case R.id.btn_toggle:
                // repeat mode
                v.setSelected(!v.isSelected());
                PlaybackManager.getInstance().repeatMode = v.isSelected() ? 1 : 0;
                PlaybackPreferences.saveRepeatMode(appContext, v.isSelected() ? 1 : 0);
                BackgroundExecutor.setSelectedTint(appContext, (ImageView) v, v.isSelected());
                break;
            case R.id.btn_suffel:
                // shuffle support
                final boolean checked = v.isSelected();
                v.setSelected(!v.isSelected());
                PlaybackManager.getInstance().shuffle = v.isSelected();
                PlaybackPreferences.saveShuffle(appContext, !checked);
                PlaybackManager.getInstance().shuffleSongs(PlaybackPreferences.playlist);
                BackgroundExecutor.setSelectedTint(appContext, (ImageView) v, v.isSelected());
                break;
            case R.id.bottombar_play:
                if (PlaybackManager.getInstance().getCurrentSong() != null) {
                    togglePlayback(v);
                }
                break;
            case R.id.bottombar_img_Favorite:
                if (PlaybackManager.getInstance().getCurrentSong() != null) {
                    // The new favorite state is the inverse of the current selection, passed
                    // before the flip; ivLike mirrors it so both heart icons agree.
                    PlaybackManager.getInstance().setFavorite(appContext, PlaybackManager.getInstance().getCurrentSong(), !v.isSelected());
                    v.setSelected(!v.isSelected());
                    findViewById(R.id.ivLike).setSelected(v.isSelected());
                }
                break;
            case R.id.bottombar_moreicon:
                try {
                    // Setting the item listener after show() still works, since it is only
                    // consulted when an item is tapped.
                    PopupMenu popupMenu = new PopupMenu(appContext, v);
                    popupMenu.getMenuInflater().inflate(R.menu.list_more_option, popupMenu.getMenu());
                    popupMenu.show();
                    // Setup listener
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {

                                case R.id.addPlaylist:
                                    new PlaylistDialog().show(
                                            getSupportFragmentManager(),
                                            "Add to Playlist");
                                    break;
                                case R.id.likeFavorite:
                                    if (PlaybackManager.getInstance().getCurrentSong() != null) {
                                        // Same as the bottom-bar heart, but reads favoriteButton
                                        // because v here is the more button.
                                        PlaybackManager.getInstance().setFavorite(appContext, PlaybackManager.getInstance().getCurrentSong(), !favoriteButton.isSelected());
                                        favoriteButton.setSelected(!favoriteButton.isSelected());
                                        findViewById(R.id.ivLike).setSelected(favoriteButton.isSelected());
                                    }
                                    break;
                                case R.id.shareMessenger:
                                    new ShareHelper(PlayerActivity.this).shareToMessenger(PlaybackManager.getInstance().getCurrentSong());
                                    break;
                                case R.id.copyLink:
                                    new ShareHelper(PlayerActivity.this).copyLink(PlaybackManager.getInstance().getCurrentSong());
                                    break;
                                case R.id.setTimerMenu:
                                    SleepTimerDialog.getInstance(PlayerActivity.this).showDialog();
                                    break;
                                case R.id.setEqualizer:
                                    try {
                                        // Asks the system for an audio-effect control panel bound
                                        // to the player's audio session; a null player or no
                                        // activity able to handle the intent throws and ends in
                                        // the toast below.
                                        MediaPlayer mediaPlayer = PlaybackManager.getInstance().getMediaPlayer();
                                        Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                                        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mediaPlayer.getAudioSessionId());
                                        startActivityForResult(intent, 0x29a);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(appContext, "មិនមាន Equalizer", Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                            }
                            // Every item, matched or not, is reported as handled.
                            return true;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.bottombar_downicon:
                if (PlaybackManager.getInstance().getCurrentSong() != null) {
                    // The button is disabled and dimmed at once so repeated taps cannot start a
                    // second download; updateSongUi re-enables it only when the song is not
                    // recorded as downloaded.
                    SongDownloadManager.getInstance().download(PlaybackManager.getInstance().getCurrentSong(), appContext, focusedView);
                    downloadButton.setEnabled(false);
                    downloadButton.setColorFilter(getResources().getColor(
                            R.color.cardview_dark_background));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Log.d("BaseActivity", "onBackPressed: " + getSupportFragmentManager().getBackStackEntryCount());
        // While the panel is expanded, back only collapses it; otherwise the default back runs
        // without a transition animation and the activity finishes.
        if (panelExpanded)
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        else {
            super.onBackPressed();
            overridePendingTransition(0, 0);
            finish();
        }
    }

    /**
     * Fades a bitmap in for 500 ms only on the first successful load of its URI; later loads of
     * the same URI show at once. The URI list is static, shared by every instance for the life of
     * the process, and wrapped so each contains and add call is synchronized.
     */
    private static class FadeInImageListener extends SimpleImageLoadingListener {

        static final List<String> loadedUris = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(final String imageUri, final View imageView, final Bitmap loadedBitmap) {

            if (loadedBitmap != null) {
                final ImageView imgView = (ImageView) imageView;
                final boolean firstDisplay = !loadedUris.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imgView, 500);
                    loadedUris.add(imageUri);
                }
            }
        }
    }

    /**
     * Overwrites the static Typeface field whose name is given (for example "SERIF") with a font
     * from assets; a missing asset or field is only logged and the previous typeface stays in
     * place.
     */
    public static void overrideSystemFont(Context context, String name, String newFontFilename){
        try {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), newFontFilename);
            Field field = Typeface.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (Exception e) {
            Log.e("", "Can not set custom font " + newFontFilename + " instead of " + name);
        }
    }

    /**
     * Null until bindViews has run.
     */
    public SlidingUpPanelLayout getSlidingLayout() {
        return slidingLayout;
    }

    /**
     * Looks up every widget, attaches listeners and restores repeat and shuffle state; each view
     * id must exist in the current layout or the later calls on these fields throw.
     */
    private void bindViews() {

        // SlideUp panel
        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

        // Album art
        albumArt = (ImageView) findViewById(R.id.image_songAlbumbg_mid);
        slideOneArt = (ImageView) findViewById(R.id.img_bottom_slideone);
        slideTwoArt = (ImageView) findViewById(R.id.img_bottom_slidetwo);

        // Time progress and total time
        timeProgress = (TextView) findViewById(R.id.slidepanel_time_progress);
        timeTotal = (TextView) findViewById(R.id.slidepanel_time_total);

        // Backward Button
        backwardButton = (ImageView) findViewById(R.id.btn_backward);
        // Forward Button
        forwardButton = (ImageView) findViewById(R.id.btn_forward);
        // Toggle Button
        toggleButton = (ImageView) findViewById(R.id.btn_toggle);
        // Shuffle Button
        shuffleButton = (ImageView) findViewById(R.id.btn_suffel);
        // Play/Pause Button
        playButton = (ImageView) findViewById(R.id.btn_play);

        // Audio progress slider
        seekSlider = (Slider) findViewById(R.id.audio_progress_control);

        // Bottom play Button
        bottomPlayButton = (ImageView) findViewById(R.id.bottombar_play);
        // Bottom Like Button
        favoriteButton = (ImageView) findViewById(R.id.bottombar_img_Favorite);
        // Bottom more Button
        moreButton = (ImageView) findViewById(R.id.bottombar_moreicon);
        // Bottom Download Button
        downloadButton = (ImageView) findViewById(R.id.bottombar_downicon);

        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        int color = typedValue.data;
        // The slider works in 0 to 100; with this activity as its listener, a drag reaches
        // onSeekChanged.
        seekSlider.setValue(0);
        seekSlider.setOnValueChangedListener(this);
        backwardButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        toggleButton.setOnClickListener(this);

        shuffleButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);

        moreButton.setOnClickListener(this);

        downloadButton.setOnClickListener(this);

        // Both play buttons start on the play icon until updatePlayState finds a song that is
        // playing.
        AppUtils.setPlayPauseIcon(bottomPlayButton, false);
        AppUtils.setPlayPauseIcon(playButton, false);

        songName = (TextView) findViewById(R.id.txt_playesongname);
        artistName = (TextView) findViewById(R.id.txt_songartistname);

        // SlideUp Top View two data
        slideTopSongName = (TextView) findViewById(R.id.txt_playesongname_slidetoptwo);
        slideTopArtistName = (TextView) findViewById(R.id.txt_songartistname_slidetoptwo);

        // Slide Up top panel
        slidePanelTopOne = (RelativeLayout) findViewById(R.id.slidepanelchildtwo_topviewone);
        slidePanelTopTwo = (RelativeLayout) findViewById(R.id.slidepanelchildtwo_topviewtwo);

        // Starts in the collapsed look: the mini header is shown and the expanded header is
        // hidden.
        slidePanelTopOne.setVisibility(View.VISIBLE);
        slidePanelTopTwo.setVisibility(View.INVISIBLE);

        slidePanelTopOne.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        });

        slidePanelTopTwo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        bottomPlayButton.setOnClickListener(this);
        playButton.setOnClickListener(this);

        // Repeat and shuffle are read back from preferences and pushed into PlaybackManager so the
        // live player matches the icons.
        toggleButton.setSelected(PlaybackPreferences.getRepeatMode(appContext) == 1);
        PlaybackManager.getInstance().repeatMode = toggleButton.isSelected() ? 1 : 0;
        BackgroundExecutor.setSelectedTint(appContext, toggleButton, toggleButton.isSelected());
        shuffleButton.setSelected(PlaybackPreferences.isShuffleEnabled(appContext));
        PlaybackManager.getInstance().shuffle = shuffleButton.isSelected();
        BackgroundExecutor.setSelectedTint(appContext, shuffleButton, shuffleButton.isSelected());

        slidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Offset 0 is fully collapsed and shows the mini header; the else branch catches
                // offset 1 and anything outside 0 to 1 and shows the expanded header. Offsets in
                // between leave the headers as they were.
                if (slideOffset == 0) {
                    panelExpanded = false;
                    slidePanelTopOne.setVisibility(View.VISIBLE);
                    slidePanelTopTwo.setVisibility(View.INVISIBLE);
                } else if (slideOffset > 0 && slideOffset < 1) {
                } else {
                    panelExpanded = true;
                    slidePanelTopOne.setVisibility(View.INVISIBLE);
                    slidePanelTopTwo.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPanelExpanded(View panel) {
                panelExpanded = true;
            }

            @Override
            public void onPanelCollapsed(View panel) {
                panelExpanded = false;
            }

            @Override
            public void onPanelAnchored(View panel) {
            }

            @Override
            public void onPanelHidden(View panel) {
            }
        });
    }

    /**
     * Does nothing without a current song; otherwise draws it, syncs the icons and binds favorite
     * state to the heart and the download icon.
     */
    private void refreshCurrentSong() {
        final Song song = PlaybackManager.getInstance().getCurrentSong();
        if (song != null) {
            updateSongUi(song);
            updatePlayState(false);
            // bind favorite status
            PlaybackManager.getInstance().bindFavoriteView(appContext, song,
                    favoriteButton);
            PlaybackManager.getInstance().unbindFavoriteView(appContext,song, downloadButton);// for downloadicon
        }
    }

    public void registerListeners() {
        playMode = PlaybackManager.getInstance().nextSequence();
        EventCenter.getInstance().addObserver(this, EventCenter.EVENT_PLAY_STATE_CHANGED);
        EventCenter.getInstance().addObserver(this, EventCenter.PLAYER_STATE_REFRESH);
        EventCenter.getInstance().addObserver(this, EventCenter.EVENT_SONG_SELECTED);
        EventCenter.getInstance().addObserver(this, EventCenter.EVENT_PROGRESS_CHANGED);
        EventCenter.getInstance().addObserver(this, EventCenter.EVENT_SONG_PLAYING);
    }

    public void unregisterListeners() {
        EventCenter.getInstance().removeObserver(this, EventCenter.EVENT_PLAY_STATE_CHANGED);
        EventCenter.getInstance().removeObserver(this, EventCenter.PLAYER_STATE_REFRESH);
        EventCenter.getInstance().removeObserver(this, EventCenter.EVENT_SONG_SELECTED);
        EventCenter.getInstance().removeObserver(this, EventCenter.EVENT_PROGRESS_CHANGED);
        EventCenter.getInstance().removeObserver(this, EventCenter.EVENT_SONG_PLAYING);
    }

    /**
     * The large image goes to the main art view and the thumbnail to both panel headers. A
     * duration of 0 shows "-:--"; for example 0 gives "-:--" and anything else goes through
     * formatDuration. The download icon is enabled only when RealmRepository has no download
     * record for the song id.
     */
    public void updateSongUi(Song song) {
        if (song != null) {
            String albumArtUrl = song.getThumbnailUrl();
            String albumArtUrlLarge = song.getImageUrl();

            imageLoader.displayImage(albumArtUrlLarge, albumArt, displayOptions, imageListener);
            imageLoader.displayImage(albumArtUrl, slideOneArt, displayOptions, imageListener);
            imageLoader.displayImage(albumArtUrl, slideTwoArt, displayOptions, imageListener);

            songName.setText(song.getSubtitle());
            artistName.setText(song.getArtistNames());

            slideTopSongName.setText(song.getSubtitle());
            slideTopArtistName.setText(song.getArtistNames());

            if (timeTotal != null) {
                final long duration = song.getDuration();
                timeTotal.setText(duration != 0 ? BackgroundExecutor.formatDuration(duration) : "-:--");
            }
            updateProgress(song);

            if (RealmRepository.isSongDownloaded(song.getSongId())) {
                downloadButton.setEnabled(false);
                downloadButton.setColorFilter(getResources().getColor(R.color.cardview_dark_background));
            } else {
                downloadButton.setEnabled(true);
                downloadButton.setColorFilter(getResources().getColor(R.color.cardview_light_background));
            }
        }
    }

    @Override
    public void onEvent(final int eventType, final Object... param) {
        // EVENT_PROGRESS_CHANGED updates only the progress line. The three refresh events redraw
        // the whole player.
        if (eventType != EventCenter.EVENT_SONG_SELECTED && eventType != EventCenter.PLAYER_STATE_REFRESH
                && eventType != EventCenter.EVENT_PLAY_STATE_CHANGED) {
            if (eventType == EventCenter.EVENT_PROGRESS_CHANGED) {
                updateProgress(PlaybackManager.getInstance().getCurrentSong());
            }
        } else {
            updatePlayState(false);
        }
    }

    @Override
    public void onSongChanged(final Object... param) {
        // Expects a Song at index 0: an empty array throws an index error and any other type a
        // ClassCastException.
        final Song song = (Song) param[0];
        PlaybackManager.getInstance().bindFavoriteView(appContext, song, favoriteButton);
        PlaybackManager.getInstance().unbindFavoriteView(appContext, song, downloadButton);
    }

    protected void updatePlayState(boolean preparing) {

        final Song song = PlaybackManager.getInstance().getCurrentSong();
        // In effect the body runs only when a current song exists, whatever preparing is, because
        // the inner test requires a song anyway.
        if (song != null || !preparing) { // if both false, done.
            if (song != null) {
                updateProgress(song);

                // A paused player shows the play icon, the action a tap would take; a running one
                // shows pause.
                if (PlaybackManager.getInstance().isPaused()) {
                    // Show play icon
                    AppUtils.setPlayPauseIcon(bottomPlayButton, false);
                    AppUtils.setPlayPauseIcon(playButton, false);
                } else {
                    // Show pause icon
                    AppUtils.setPlayPauseIcon(bottomPlayButton, true);
                    AppUtils.setPlayPauseIcon(playButton, true);
                }
                // updateSongUi also reloads the art and calls updateProgress again, so a full
                // redraw sets progress twice.
                updateSongUi(song);
                if (timeTotal != null) {
                    final long duration = song.getDuration();
                    timeTotal.setText(duration != 0 ? BackgroundExecutor.formatDuration(duration) : "-:--");
                }
            }
        }
    }

    private void updateProgress(Song mplaying) {
        if (seekSlider != null && mplaying != null) {
            if (!userSeeking) {
                // getProgress is a 0 to 1 fraction scaled to the slider's 0 to 100, truncated; for
                // example 0.375 gives 37.
                seekSlider.setValue((int) (PlaybackState.getInstance().getProgress() * 100));
            }

            // The position is formatted as whole seconds; for example 125 gives "2:05" and 59
            // gives "0:59".
            final String timeStr = String.format("%d:%02d", PlaybackState.getInstance()
                    .getPosition() / 60, PlaybackState.getInstance().getPosition() % 60);
            timeProgress.setText(timeStr);
        }
    }

    /**
     * Only the tapped button's icon changes here; the other play button catches up the next time
     * updatePlayState runs. The interstitial is shown on pause only, never on play.
     */
    private void togglePlayback(final View v) {
        if (PlaybackManager.getInstance().isPaused()) {
            PlaybackManager.getInstance().play(PlaybackManager.getInstance().getCurrentSong());

            AppUtils.setPlayPauseIcon((ImageView) v, true);
        } else {
            AdManager.getInstance().showInterstitial();
            PlaybackManager.getInstance().pause(PlaybackManager.getInstance().getCurrentSong());
            AppUtils.setPlayPauseIcon((ImageView) v, false);
        }
    }

    @Override
    public void onSeekChanged(final int progress) {
        // The slider's 0 to 100 value is turned back into a fraction, so 50 seeks to 0.5 of the
        // song; playback state is marked paused before the seek is issued.
        PlaybackState.getInstance().setPaused(true);
        PlaybackManager.getInstance().seekTo(PlaybackManager.getInstance().getCurrentSong(),
                progress / 100.0f);
    }
}

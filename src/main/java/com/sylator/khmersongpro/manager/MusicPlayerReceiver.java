/*
 * Turns each received broadcast into one PlaybackManager call. A media-button intent is first
 * mapped to one of the five notification action strings, and then both kinds of intent go through
 * the same dispatch chain. Unknown actions and unmapped keys are ignored.
 */
package com.sylator.khmersongpro.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Hands the player notification's five buttons and the media buttons to PlaybackManager.
 */
public class MusicPlayerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PlaybackManager manager = PlaybackManager.getInstance();
        String action = intent.getAction();
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only the key-down half of a press is handled, so a press with both its down and up
            // events acts once. An intent without a key event is ignored.
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    action = "musicplayer.play";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    action = "musicplayer.pause";
                    break;
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // The headset hook and play/pause keys toggle: they play when the manager
                    // reports it is paused and pause otherwise.
                    action = manager.isPaused() ? "musicplayer.play" : "musicplayer.pause";
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    action = "musicplayer.next";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    action = "musicplayer.previous";
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    action = "musicplayer.close";
                    break;
                default:
                    return;
            }
        }
        if ("musicplayer.play".equals(action)) {
            // Play and pause act on the manager's current song, not on any song carried by the
            // intent.
            manager.play(manager.getCurrentSong());
        } else if ("musicplayer.pause".equals(action)) {
            manager.pause(manager.getCurrentSong());
        } else if ("musicplayer.next".equals(action)) {
            manager.playNext();
        } else if ("musicplayer.previous".equals(action)) {
            manager.playPrevious();
        } else if ("musicplayer.close".equals(action)) {
            manager.stopPlayback(context, true, true);
        }
    }
}

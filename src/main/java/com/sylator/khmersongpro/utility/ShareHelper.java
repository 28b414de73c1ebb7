/*
 * Builds a link from a song's share id and either sends it, after the song's subtitle, to one
 * messaging app through ACTION_SEND, or puts it on the clipboard with the subtitle as the clip
 * label. Copying always shows the link in a toast; sending shows a toast only when that app is
 * missing.
 */
package com.sylator.khmersongpro.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.sylator.khmersongpro.models.Song;

/**
 * Shares a song's link: sent through Messenger, or copied to the clipboard. With no song it does
 * nothing.
 */
public class ShareHelper {
    private final Activity activity;

    public ShareHelper(Activity activity) {
        this.activity = activity;
    }

    private String getLink(Song song) {
        return "https://app.example/song/" + song.getShareId();
    }

    public void shareToMessenger(Song song) {
        if (song == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Naming the package skips the chooser; if no such app is installed, startActivity throws
        // ActivityNotFoundException, which is caught below.
        intent.setPackage("com.facebook.orca");
        intent.putExtra(Intent.EXTRA_TEXT, song.getSubtitle() + " " + getLink(song));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Messenger", Toast.LENGTH_SHORT).show();
        }
    }

    public void copyLink(Song song) {
        if (song == null) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(song.getSubtitle(), getLink(song)));
        Toast.makeText(activity, getLink(song), Toast.LENGTH_SHORT).show();
    }
}

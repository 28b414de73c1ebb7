/*
 * Copies one bundled asset, named by Constant.getAssetFileName(), from the app's assets into its
 * private files directory on a background thread. On the main thread it then marks the first run
 * as done and calls the callback. I/O errors are printed and swallowed, so onPostExecute runs the
 * same way even when nothing was copied.
 */
package com.sylator.khmersongpro.utility;

import android.content.Context;
import android.os.AsyncTask;

import com.sylator.khmersongpro.ApplicationKSPlayer;
import com.sylator.khmersongpro.models.Constant;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetCopyTask extends 	AsyncTask<String, Void, String> {

    private CopyCallback callback;

    public interface CopyCallback {
        void onFinished();
    }

    public AssetCopyTask(CopyCallback mCallback) {
        callback = mCallback;
    }

    @Override
    protected String doInBackground(final String... params) {
        copyAsset((new Constant()).getAssetFileName());
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        // Writes "firstrun" as false synchronously with commit() before the callback runs, so the
        // callback already sees the cleared flag.
        ApplicationKSPlayer.appContext.getSharedPreferences("com.sylator.khmersongpro", Context.MODE_PRIVATE).edit().putBoolean("firstrun", false).commit();
        callback.onFinished();
        super.onPostExecute(result);
    }

    protected void copyAsset(String assetName)  {
        // MODE_PRIVATE replaces any existing file with that name. Both streams are closed after.
        try (InputStream is = ApplicationKSPlayer.appContext.getAssets().open(assetName);
             OutputStream os = ApplicationKSPlayer.appContext.openFileOutput(assetName, Context.MODE_PRIVATE)) {
            copyStream(is, os);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void copyStream (InputStream is, OutputStream os) {
        {
            // Each read returns up to 1024 bytes, and only that many are written; a 2500-byte
            // asset typically goes through as 1024, 1024 and 452.
            byte[] buffer = new byte[1024];
            int read;
            try {
                while ((read = is.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}

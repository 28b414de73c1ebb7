/*
 * Launch screen that asks for network and storage permissions, prepares the local Realm song
 * database and then hands off to KSBaseActivity. From Lollipop on, checkFirstRunMigration runs
 * only after every permission is granted; on older versions it runs at once. Preparation moves a
 * newer database file over the old one if present, deletes the Realm database when the file is 15
 * MB or more, and copies assets on first run or when the file is missing. It then loads songs,
 * starts an MP3 scan and opens the main screen, while a stats upload and, on a non-empty reply, a
 * sync and full fetch carry on in the background.
 */
package com.sylator.khmersongpro.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.sylator.khmersongpro.ApplicationKSPlayer;
import com.sylator.khmersongpro.R;
import com.sylator.khmersongpro.database.RealmRepository;
import com.sylator.khmersongpro.manager.EncryptedHttpFetcher;
import com.sylator.khmersongpro.manager.Mp3ScanTask;
import com.sylator.khmersongpro.manager.StringResultCallback;
import com.sylator.khmersongpro.models.Constant;
import com.sylator.khmersongpro.utility.AppUtils;
import com.sylator.khmersongpro.utility.AssetCopyTask;
import com.sylator.khmersongpro.utility.DataLoadTask;
import com.sylator.khmersongpro.utility.DataSyncTask;
import com.sylator.khmersongpro.utility.StatsUploadTask;

import io.realm.Realm;

import java.io.File;
import java.util.UUID;

public class SplashActivity extends AppCompatActivity {
   
    /**
     * Static reference to the most recently created splash instance.
     */
    public static Context currentActivity;
    int permissionRequestCode = 1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        currentActivity = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            requestPermissions();
        else
            checkFirstRunMigration();
    }


    public void checkFirstRunMigration() {
        try {
            SharedPreferences prefs = getSharedPreferences("com.sylator.khmersongpro", Context.MODE_PRIVATE);
            File oldDbFile = new File(getFilesDir() + "/" + new Constant().getDatabaseFileName());
            File newDbFile = new File(getFilesDir() + "/" + new Constant().getNewDatabaseFileName());

            // Move the new database file over the old one if present
            if (newDbFile.exists()) {
                // The boolean from renameTo is ignored; the exists check below decides what
                // happens next.
                newDbFile.renameTo(oldDbFile);
                if (oldDbFile.exists()) {
                    prefs.edit().putBoolean("firstrun", false).commit();
                    if (prefs.getBoolean("firstrun", true)) {
                        Realm.deleteRealm(RealmRepository.createConfig());
                    }
                }
            }
            if (oldDbFile.exists()) {
                // Integer division floors to whole megabytes: 15,728,640 bytes gives 15 and
                // triggers the delete, while 15,000,000 bytes gives 14 and keeps the file.
                if (oldDbFile.length()/1024/1024 >= 15) {
                    Realm.deleteRealm(RealmRepository.createConfig());
                }
            }
            // Assets are copied when the first-run flag is set or no database file exists, and the
            // remaining startup then continues in the copy callback instead of here.
            if (prefs.getBoolean("firstrun", true) || !oldDbFile.exists()) {
                new AssetCopyTask(new AssetCopyTask.CopyCallback() {
                    @Override
                    public void onFinished() {
                        RealmRepository.getRealm();
                        loadDataThenOpen();
                        new Mp3ScanTask().execute("");
                    }
                }).execute("");
            } else {
                loadDataThenOpen();
                new Mp3ScanTask().execute("");
            }
        } catch (Exception e) {
            // A failure is logged to Crashlytics and navigation never starts, so the splash stays
            // on screen.
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    public void loadDataThenOpen() {
        RealmRepository.getLatestSongs();
        // An empty upload reply skips both the sync and the full fetch.
        new StatsUploadTask(new StatsUploadTask.UploadResultListener() {
            @Override
            public void onResult(String jsonResponse) {
                if (!jsonResponse.isEmpty() ) {
                    updateSongData(jsonResponse);
                    fetchFullData();
                }
            }
        }).execute("");
        // Runs right after the upload starts, so the splash finishes without waiting; the upload
        // callback does its work after navigation.
        openMainActivity();
    }
    public void requestPermissions()
    {
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.INTERNET,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.ACCESS_NETWORK_STATE },permissionRequestCode);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean PermissionGranted = true;
        // An empty result array counts as granted, and a single denied entry is enough to close
        // the app.
        if(grantResults.length>0)
        {
            for(int grandResult:grantResults)
            {
                if(grandResult != PackageManager.PERMISSION_GRANTED)
                {
                    PermissionGranted=false;
                    break;
                }
            }
        }
        if(PermissionGranted)
        {
            checkFirstRunMigration();
        }
        else
        {
            Toast.makeText(this,"Please grant the requested permissions.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    public void openMainActivity() {
        startActivity(new Intent(this, KSBaseActivity.class));
        // Finishing removes the splash from the back stack, so back from the main screen does not
        // return here.
        finish();
    }

    public void updateSongData(String input) {
        new DataSyncTask(new DataSyncTask.SyncCallback() {
            @Override
            public void onFinished() {
            }
        }).execute(input);
    }

    public void fetchFullData() {
        // Nothing is fetched without a network connection. Each call builds baseUrl/uuid/hash,
        // where the hash is the MD5 of that URL joined with the decoded secret, and a fresh random
        // UUID makes every URL different.
        boolean networkAvailable = AppUtils.isNetworkAvailable(ApplicationKSPlayer.appContext);
        if (networkAvailable) {
            String baseUrl = new Constant().getBaseUrl();
            String rawKey = new Constant().getEncodedSecret();
            String secretKey = AppUtils.hexDecode(rawKey);
            String id = UUID.randomUUID().toString();
            String urlWithId = baseUrl+"/"+id;
            String hash = AppUtils.md5(urlWithId+"/"+secretKey);
            String finalUrl = urlWithId+"/"+hash;

            new EncryptedHttpFetcher().fetchEncrypted(finalUrl, new StringResultCallback() {
                @Override
                public void onResult(String jsonString) {
                    String rawJson = jsonString;
                    // A null or empty reply shows a toast, and the "No new data" reply is also
                    // turned into an empty string; DataLoadTask runs in every case with whatever
                    // string remains.
                    if (rawJson == null || rawJson.length() <= 0) {
                        Toast.makeText(ApplicationKSPlayer.appContext, "Fetch full failed.", Toast.LENGTH_SHORT).show();
                        rawJson = "";
                    } else if (rawJson.contains("No new data has been found.")) {
                        rawJson = "";
                    }
                    new DataLoadTask(new DataLoadTask.LoadCallback() {
                    }).execute(rawJson);
                }
            });
        }
    }
}

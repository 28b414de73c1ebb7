/*
 * Static helpers shared across the app: time and date parsing and formatting, hex and Base64
 * decoding that feeds AES encryption, MD5 hashing, network checks, the songs folder on disk, a
 * Realm update that marks a download finished, and string preferences. Several rely on
 * ApplicationKSPlayer.appContext being set before they run.
 */
package com.sylator.khmersongpro.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Base64;

import com.sylator.khmersongpro.ApplicationKSPlayer;
import com.sylator.khmersongpro.R;
import com.sylator.khmersongpro.database.RealmRepository;
import com.sylator.khmersongpro.models.Constant;
import com.sylator.khmersongpro.models.Download;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

import com.scottyab.aescrypt.AESCrypt;

public class AppUtils {

    // unpadded hex string ("0".."ff") to character
    private static final Map<String, Character> hexToChar = new HashMap<>();

    static {
        for (int i = 0; i < 256; i++) {
            String s = Integer.toHexString(i);
            hexToChar.put(s, (char)Integer.parseInt(s, 16));
        }
    }

    /**
     * Reads a minutes:seconds string as a duration in UTC. Example: "03:25" parses to 00:03:25 on
     * 1 January 1970 UTC, giving 205000. Unparseable text gives 0.
     */
    public static int parseTimeToMillis(String time) {

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        int milis = 0;

        try {
            cal.setTime(sdf.parse(time));
            milis = (int) cal.getTimeInMillis();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return milis;
    }

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    public static String hexDecode(String hex){

        StringBuilder sb = new StringBuilder();
        // Reads two characters at a time, and the bound stops before a lone trailing character, so
        // odd-length input drops its last character.
        for(int i = 0; i < hex.length()-1; i += 2) {

            String output = hex.substring(i, (i + 2));
            sb.append(hexToChar.get(output).charValue());
        }

        return sb.toString();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Returns the current time when parsing fails, because date starts as now and the finally
     * block returns it either way.
     */
    public static Date parseDate(String strDate) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
        Date date = new Date();

        try {
            date = sdf.parse(strDate);
            sdf.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        } finally {
            return date;
        }
    }

    /**
     * Returns an empty string on any failure, including a null date, since format throws on null.
     */
    public static String formatDate(Date date) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = "";
        try {
            dateString = sdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return dateString;
        }
    }

    /**
     * The key and IV are each held as hex of a Base64 string, so both are hex-decoded and then
     * Base64-decoded before use. DEFAULT Base64 output wraps lines, which callers strip. Any
     * encoding or crypto failure gives an empty string.
     */
    public static String encrypt(String text) {

        String encryptedText = "";

        try {

            String sk = new Constant().getKey();
            String iv = new Constant().getIv();

            sk = hexDecode(sk);
            iv = hexDecode(iv);

            byte[] decoded = Base64.decode(sk, Base64.DEFAULT);
            byte[] decodeds = Base64.decode(iv, Base64.DEFAULT);

            SecretKeySpec aks = new SecretKeySpec(decoded, "AES");

            byte[] encrypted = AESCrypt.encrypt(aks, decodeds, text.getBytes(Charset.forName("UTF-8")));
            byte[] encoded = Base64.encode(encrypted, Base64.DEFAULT);
            encryptedText = new String(encoded, "UTF-8");


        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return encryptedText;
    }

    public static void setPlayPauseIcon(android.widget.ImageView btnToggle,boolean mIsPlaying) {
        if (mIsPlaying) {
            btnToggle.setImageResource(R.drawable.ic_button_pause);
        } else {
            btnToggle.setImageResource(R.drawable.ic_button_play);
        }
    }

    /**
     * Status 1 marks a finished download. A record already at 1, or a missing record, is left
     * alone, so a repeat call changes nothing. The Realm is closed on both the normal and the
     * failing path, and failures are otherwise swallowed.
     */
    public static void markDownloadDone(final String fPath,final String shareID) {

        try {
            Realm realm = RealmRepository.getRealm();
            final Download download = realm.where(Download.class)
                    .equalTo("song.share_id", shareID)
                    .findFirst();

            if(download != null && download.getStatus() != 1) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        download.setFilePath(fPath);
                        download.setStatus(1);
                        download.setDownloadDate(new Date());
                    }
                });
            }

            RealmRepository.closeRealm();

        } catch(Exception e) {
            RealmRepository.closeRealm();
        }

    }

    /**
     * Prefers the shared Music folder when external storage is mounted, otherwise the app's
     * private files folder. Either way, the ks subfolder is created if needed and given a .nomedia
     * marker.
     */
    public static String getSongsDirectory() {

        String path;

        if (isExternalStorageMounted()) {
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/ks/";
        } else {
            path = ApplicationKSPlayer.appContext.getFilesDir() + "/ks/";
        }

        ensureDirectory(path);
        return path;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static void ensureDirectory(String path) {

        File f = new File(path);
        if (!f.exists()) {
            f.mkdirs();
        }

        createNoMediaFile(path);
    }

    /**
     * A .nomedia file tells Android's media scanner to skip the folder. One byte is written, and
     * any failure is ignored, which leaves the folder without the marker.
     */
    private static void createNoMediaFile(String path) {

        try {

            File directory = new File(path);
            File noMedia = new File(directory, ".nomedia");

            if (!noMedia.exists()) {
                FileOutputStream out = new FileOutputStream(noMedia);
                out.write(0);
                out.close();
            }

        } catch (Exception ignored) {

        }
    }

    /**
     * Each byte is masked to 0..255 and left-padded, so byte 0x0a becomes "0a" and a successful
     * result is 32 hex characters. The result is empty if MD5 is unavailable. getBytes uses the
     * platform charset.
     */
    public static String md5(final String text) {
        String result = "";
        try {
            final MessageDigest instance = MessageDigest.getInstance("MD5");
            instance.update(text.getBytes());
            byte[] digestedBytes = instance.digest();

            final StringBuilder stringBuilder = new StringBuilder();
            for (byte mByte : digestedBytes) {
                String byteHexString = Integer.toHexString(0xff & mByte);
                while (byteHexString.length() < 2) {
                    byteHexString = "0" + byteHexString;
                }
                stringBuilder.append(byteHexString);
            }

            result = stringBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Absent keys read as "-1", and both preference methods use the same preferences file.
     */
    public static String getPreference(String key) {
        return ApplicationKSPlayer.appContext.getSharedPreferences("com.sylator.khmersongpro",
                Context.MODE_PRIVATE).getString(key,"-1" );
    }

    /**
     * commit writes synchronously, so the value is stored when this returns.
     */
    public static void putPreference(String key,String val) {
        ApplicationKSPlayer.appContext.getSharedPreferences("com.sylator.khmersongpro",
                Context.MODE_PRIVATE).edit().putString(key,val).commit();
    }

}

/*
 * Downloads server replies whose body is Base64 text of AES-encrypted, gzip-compressed data, and
 * hands the decoded string to a StringResultCallback on the UI thread. fetchEncrypted sends a GET
 * and postEncrypted a multipart form POST. Both enqueue on OkHttp's worker threads, decode the
 * Base64, decrypt with the key and IV from Constant, decompress through GzipStringDecoder, and
 * post the result back with runOnUiThread. They need static activity fields set before a reply
 * arrives: KSBaseActivity.context for GET and SplashActivity.currentActivity for POST. A network
 * failure and a decryption failure both give the callback an empty string.
 */
package com.sylator.khmersongpro.manager;

import android.app.Activity;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;
import com.scottyab.aescrypt.AESCrypt;
import com.sylator.khmersongpro.activities.KSBaseActivity;
import com.sylator.khmersongpro.activities.SplashActivity;
import com.sylator.khmersongpro.models.Constant;
import com.sylator.khmersongpro.utility.AppUtils;

import java.io.IOException;
import java.util.HashMap;

import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class EncryptedHttpFetcher {

    public void fetchEncrypted(String url, final StringResultCallback callback) {
        // A new client is built on every call, so no connection pool or settings are shared
        // between requests.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // No answer reaches the callback as an empty one.
                ((Activity) KSBaseActivity.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult("");
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // A non-2xx reply closes the body and throws, so the callback is never invoked on
                // this path.
                if (!response.isSuccessful()) {
                    response.body().close();
                    throw new IOException("Unexpected code " + response);
                } else {

                    // Only 200 is decoded; any other 2xx code, such as 204, leaves the callback
                    // uncalled.
                    if (response.code() == 200) {
                        try {
                            String encrypted = response.body().string();
                            // Constant holds the key and IV as hex-encoded Base64 text, so each is
                            // unwrapped twice, hex first and then Base64, into raw bytes.
                            byte[] keyBytes = Base64.decode(AppUtils.hexDecode(new Constant().getKey()), Base64.DEFAULT);
                            byte[] ivKeyBytes = Base64.decode(AppUtils.hexDecode(new Constant().getIv()), Base64.DEFAULT);
                            SecretKeySpec aesKey = new SecretKeySpec(keyBytes, "AES");

                            // Any failure in Base64 decoding, decryption or decompression is
                            // swallowed here and json stays empty, so the callback still runs and
                            // sees "" just as after a network failure.
                            String json = "";
                            try {
                                byte[] encryptedData = Base64.decode(encrypted, Base64.DEFAULT);
                                json = GzipStringDecoder.decompress(AESCrypt.decrypt(aesKey, ivKeyBytes, encryptedData));
                            } catch (Exception e) {

                            }

                            final String finalJson = json;
                            ((Activity) KSBaseActivity.context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(finalJson);
                                    response.body().close();
                                }
                            });
                        } catch (Exception e) {
                            // Reached when key setup or reading the body fails; the error goes to
                            // Crashlytics and the callback is not called.
                            response.body().close();
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                    }
                }

            }
        });
    }

    public void postEncrypted(String url, HashMap<String, String> params, final StringResultCallback callback) {
        OkHttpClient client = new OkHttpClient();
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        // A null map sends an empty form; otherwise each entry becomes one text part in the map's
        // iteration order, which HashMap does not fix.
        if (params != null) {
            for (String key : params.keySet()) {
                bodyBuilder.addFormDataPart(key, params.get(key));
            }
        }
        MultipartBody requestBody = bodyBuilder.build();

        // The later post(requestBody) replaces the empty body set by method("POST", ...), so the
        // multipart form is what gets sent.
        Request request = new Request.Builder()
                .url(url)
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // No answer reaches the callback as an empty one.
                ((Activity) SplashActivity.currentActivity).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult("");
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.body().close();
                    throw new IOException("Unexpected code " + response);
                } else {

                    if (response.code() == 200) {
                        try {
                            String encrypted = response.body().string();
                            byte[] keyBytes = Base64.decode(AppUtils.hexDecode(new Constant().getKey()), Base64.DEFAULT);
                            byte[] ivKeyBytes = Base64.decode(AppUtils.hexDecode(new Constant().getIv()), Base64.DEFAULT);
                            SecretKeySpec aesKey = new SecretKeySpec(keyBytes, "AES");
                            // Unlike in fetchEncrypted, Base64 decoding of the reply sits outside
                            // the inner try, so malformed Base64 falls to the outer catch and the
                            // callback is never called instead of receiving "".
                            byte[] encryptedData = Base64.decode(encrypted, Base64.DEFAULT);

                            String json = "";
                            try {
                                json = GzipStringDecoder.decompress(AESCrypt.decrypt(aesKey, ivKeyBytes, encryptedData));
                            } catch (Exception e) {

                            }
                            final String finalJson = json;

                            ((Activity) SplashActivity.currentActivity).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(finalJson);
                                    response.body().close();
                                }
                            });
                        } catch (Exception e) {
                            response.body().close();
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                    }
                }

            }
        });
    }

}

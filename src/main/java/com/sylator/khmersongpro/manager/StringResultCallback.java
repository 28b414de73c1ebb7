/*
 * Receives one string: EncryptedHttpFetcher passes decoded text, or "" on failure, on the UI
 * thread.
 */
package com.sylator.khmersongpro.manager;

public interface StringResultCallback {
    void onResult(String result);
}

// Stand-in for OneSignal (push service; its dependencies are not served): init and tags only
// record what they were given.
package com.onesignal;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class OneSignal {
    private static final Map<String, String> tags = new HashMap<>();

    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static void sendTag(String key, String value) {
        tags.put(key, value);
    }

    public static class Builder {
        private OSInFocusDisplayOption displayOption;
        private boolean unsubscribeWhenDisabled;

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            displayOption = option;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            unsubscribeWhenDisabled = unsubscribe;
            return this;
        }

        /**
         * Starts nothing and registers no device for push, unlike OneSignal's init.
         */
        public void init() {
        }
    }
}

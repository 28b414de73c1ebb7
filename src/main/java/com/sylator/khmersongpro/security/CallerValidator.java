/*
 * Lets a caller browse only when its package equals this app's package, read once at construction,
 * or when its uid is the system uid.
 */
package com.sylator.khmersongpro.security;

import android.content.Context;
import android.os.Process;

/**
 * Tells which media browser clients may browse: this app itself and the system.
 */
public class CallerValidator {
    private final String packageName;

    public CallerValidator(Context context) {
        packageName = context.getPackageName();
    }

    public boolean isCallerAllowed(Context context, String callingPackage, int callingUid) {
        return packageName.equals(callingPackage) || callingUid == Process.SYSTEM_UID;
    }
}

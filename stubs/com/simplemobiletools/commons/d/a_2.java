// Stand-in for the commons library's helper class, which no registry serves: only the two members
// this app calls.
package com.simplemobiletools.commons.d;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class a_2 {
    // Calls back at once with whether the app may write to the storage that holds the folder.
    public static void a(Activity activity, File folder, boolean flag, Function1<? super Boolean, Unit> callback) {
        callback.invoke(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
    }

    public static void a(Context context, int stringId, int length) {
        Toast.makeText(context, stringId, length).show();
    }
}

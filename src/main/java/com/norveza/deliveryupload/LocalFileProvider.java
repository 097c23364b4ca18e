/*
 * Builds a content Uri for an app-private file under the authority formed by the package name plus
 * ".fileprovider", so other apps can open that file.
 */
package com.norveza.deliveryupload;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/** Shares the app's own files (camera output, downloaded updates) with other apps. */
public class LocalFileProvider extends FileProvider {
    public static Uri getCameraUri(Context context, File file) {
        return getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}

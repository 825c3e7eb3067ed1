/*
 * init picks the root folder (rootPath, or the app's internal files folder when rootPath is null)
 * and creates it. getWritePath only joins a name onto that root, so init must run first, and the
 * returned file is not created.
 */
package com.zalvazo.childrenwatch.session.storage;

import android.content.Context;

import java.io.File;

/**
 * Where the chat keeps the files it sends, under the root folder given to init.
 */
public class StorageUtil {

    private static File sRoot;

    public static void init(Context context, String rootPath) {
        sRoot = rootPath != null ? new File(rootPath) : context.getFilesDir();
        sRoot.mkdirs();
    }

    /** Path for a new file of that name in the root folder. */
    public static String getWritePath(String fileName) {
        return new File(sRoot, fileName).getAbsolutePath();
    }
}

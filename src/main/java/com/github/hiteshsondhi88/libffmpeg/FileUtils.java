/*
 * Gives each theme its own frame folder under a fixed folder on external storage, creating both if
 * missing, so callers can list or write at once.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.os.Environment;

import java.io.File;

public class FileUtils {

    // The theme's frame folder under the program's folder on external storage, made when missing.
    public static File getImageDirectory(String theme) {
        File dir = new File(new File(Environment.getExternalStorageDirectory(), "MagicVideoMaker"), theme);
        dir.mkdirs();
        return dir;
    }
}

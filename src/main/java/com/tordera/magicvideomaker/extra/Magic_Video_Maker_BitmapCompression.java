/*
 * Scales any bitmap to the fixed video frame size, 720 x 480, with filtering and without keeping
 * its aspect ratio.
 */
package com.tordera.magicvideomaker.extra;

import android.graphics.Bitmap;

import com.tordera.magicvideomaker.MyApplication;

public class Magic_Video_Maker_BitmapCompression {

    public static Bitmap getResizedBitmap(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, MyApplication.VIDEO_WIDTH, MyApplication.VIDEO_HEIGHT, true);
    }
}

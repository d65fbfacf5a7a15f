/*
 * Decodes pictures from disk and builds fixed-size video frames from them. checkBitmap returns
 * null when a file can't be decoded, and ConvetrSameSize lays a blurred fill under the fitted
 * picture.
 */
package com.tordera.magicvideomaker.extra;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class Magic_Video_Maker_blur {

    public static Bitmap checkBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * A width x height frame: the whole picture fitted and centred over a blurred fill made from
     * its centre-cropped copy. scale sizes the fitted picture (1.0 fills the frame's width or
     * height) and margin keeps that many pixels free around it.
     */
    public static Bitmap ConvetrSameSize(Bitmap picture, Bitmap croppedCopy, int width, int height, float scale, int margin) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Shrunk to a sixteenth and drawn back at full size with filtering, the copy comes out blurred.
        Bitmap small = Bitmap.createScaledBitmap(croppedCopy, Math.max(1, width / 16), Math.max(1, height / 16), true);
        canvas.drawBitmap(small, null, new RectF(0, 0, width, height), paint);
        // small is needed only for that one draw, so its pixels are released at once.
        small.recycle();
        // The smaller ratio makes the whole picture fit. For a 720 x 480 frame, margin 0, scale 1
        // and a 120 x 200 picture: min(6, 2.4) = 2.4, which draws it at 288 x 480, with left 216
        // and top 0.
        float fit = scale * Math.min((float) (width - 2 * margin) / picture.getWidth(), (float) (height - 2 * margin) / picture.getHeight());
        float left = (width - fit * picture.getWidth()) / 2;
        float top = (height - fit * picture.getHeight()) / 2;
        // The right and bottom edges mirror left and top, so the picture stays centred whatever
        // fit comes out as.
        canvas.drawBitmap(picture, null, new RectF(left, top, width - left, height - top), paint);
        return frame;
    }
}

/*
 * Draws wipe transitions between two equal-size frames: an EFFECT grows its shape in the static
 * rect and paints the next picture through it over a copy of the previous one. initAnimation must
 * come first, because grow reads the static width and height it sets. reintRect clears them, and
 * every effect shares this state.
 */
package com.tordera.magicvideomaker.mask;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

public class Magic_Video_Maker_FinalMaskBitmap {

    /**
     * Frames per transition: frame 0 shows 1/22 of the shape and frame 21 the whole of it.
     */
    public static final int ANIMATED_FRAME = 22;
    // The shape state the effects share: the part of the frame that shows the next picture.
    static final RectF rect = new RectF();
    static int width;
    static int height;

    public static void reintRect() {
        rect.setEmpty();
        width = 0;
        height = 0;
    }

    public enum EFFECT {
        Circle_In {
            @Override
            void grow(float fraction) {
                // The radius is half the diagonal, so at fraction 1 the circle reaches the
                // corners. For 720 x 480 the diagonal is about 865.3, giving a radius of about
                // 432.7.
                float radius = fraction * (float) Math.hypot(width, height) / 2;
                rect.set(width / 2f - radius, height / 2f - radius, width / 2f + radius, height / 2f + radius);
            }

            @Override
            void draw(Canvas canvas, Paint paint) {
                canvas.drawOval(rect, paint);
            }
        },
        Horizontal_Rect {
            @Override
            void grow(float fraction) {
                rect.set(0, 0, fraction * width, height);
            }
        },
        Vertical_Rect {
            @Override
            void grow(float fraction) {
                rect.set(0, 0, width, fraction * height);
            }
        };

        abstract void grow(float fraction);

        void draw(Canvas canvas, Paint paint) {
            canvas.drawRect(rect, paint);
        }

        public void initAnimation(Bitmap prev, Bitmap next) {
            width = next.getWidth();
            height = next.getHeight();
        }

        // A new frame: next over prev through the shape, grown to (frame + 1) / ANIMATED_FRAME.
        public Bitmap getMask(Bitmap prev, Bitmap next, int frame) {
            // Working on a copy leaves prev untouched, so the same picture serves every frame of
            // the transition.
            Bitmap mask = prev.copy(Bitmap.Config.ARGB_8888, true);
            Paint paint = new Paint();
            paint.setShader(new BitmapShader(next, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            grow((frame + 1) / (float) ANIMATED_FRAME);
            draw(new Canvas(mask), paint);
            return mask;
        }
    }
}

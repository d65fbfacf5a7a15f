/*
 * Renders the transition frames between each pair of consecutive selected images as numbered JPEG
 * files, and appends their paths to the application's shared videoImages list. onHandleIntent
 * records the requested theme, takes the selected images from MyApplication and then runs
 * createImages on the IntentService worker thread. For each pair, both images are center-cropped
 * to the video size and passed to an effect taken from the theme, and each mask frame it returns
 * is written to the theme's image directory. The work stops when the application's current theme
 * no longer matches the requested one or MyApplication.isBreak is set, and edit mode pauses it and
 * can rewind it. Progress goes to a notification and to the registered OnProgressReceiver on the
 * main thread.
 */
package com.tordera.magicvideomaker.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.tordera.magicvideomaker.MyApplication;
import com.tordera.magicvideomaker.OnProgressReceiver;
import com.tordera.magicvideomaker.R;
import com.tordera.magicvideomaker.data.Magic_Video_Maker_ImageData;
import com.tordera.magicvideomaker.extra.Magic_Video_Maker_BitmapCompression;
import com.tordera.magicvideomaker.extra.Magic_Video_Maker_blur;
import com.tordera.magicvideomaker.mask.Magic_Video_Maker_FinalMaskBitmap;
import com.github.hiteshsondhi88.libffmpeg.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Magic_Video_Maker_animation_Service extends IntentService {

    public static final String ACTION_CREATE_NEW_THEME_IMAGES = "ACTION_CREATE_NEW_THEME_IMAGES";
    public static final String ACTION_UPDATE_THEME_IMAGES = "ACTION_UPDATE_THEME_IMAGES";
    /**
     * Key of the intent extra holding the theme string that isSameTheme compares, on every check,
     * with the application's current theme.
     */
    public static final String EXTRA_SELECTED_THEME = "selected_theme";
    /**
     * Static, so other components can poll it: cleared when each run starts, and also when a break
     * is seen during the edit wait, and set once the pair loop ends, including when it ended early
     * on a theme change.
     */
    public static boolean isImageComplate = false;
    MyApplication application;
    boolean check = false;
    /**
     * Number of selected images. (totalImages - 1) * 30 is the expected list size that
     * calculateProgress divides by.
     */
    int totalImages;

    public static final Object mLock = new Object();
    private String selectedTheme;
    ArrayList<Magic_Video_Maker_ImageData> arrayList;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Magic_Video_Maker_animation_Service() {
        super(Magic_Video_Maker_animation_Service.class.getName());
    }

    public Magic_Video_Maker_animation_Service(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cached here because onHandleIntent and every later step read shared state through this
        // instance.
        application = MyApplication.getInstance();
    }

    @Deprecated
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }


    @SuppressLint("WrongConstant")
    @Override
    protected void onHandleIntent(Intent intent) {
        // The manager and builder are rebuilt for each intent, and updateNotification needs both
        // set before createImages runs.
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle("Preparing Video").setContentText("Making in progress").setSmallIcon(R.drawable.icon);

        this.selectedTheme = intent.getStringExtra(EXTRA_SELECTED_THEME);
        arrayList = application.getSelectedImages();
        application.initArray();
            isImageComplate = false;
        createImages();

    }

    /**
     * With n images there are n - 1 pairs (i, i + 1). For example, 5 images give pairs 0-1 through
     * 3-4. With 0 or 1 image the loop never runs and the method goes straight to clearing the
     * cache and marking completion.
     */
    private void createImages() {
        final float animatedFrame = Magic_Video_Maker_FinalMaskBitmap.ANIMATED_FRAME;
        totalImages = arrayList.size();
        Bitmap prevBmp = null, nextBmp = null;
        int totalCount = 0;

        for (int i = 0; i < arrayList.size() - 1; i++) {
            if (!isSameTheme() || MyApplication.isBreak) {
                break;
            }
            // The directory comes from application.selectedTheme, not from the selectedTheme
            // string this service compares.
            File imageDir = FileUtils.getImageDirectory(application.selectedTheme.toString());
            if (i == 0)
            {
                // Image i is decoded again from its path rather than reused from the previous
                // pair's nextBmp. Only this first-pair branch also requests a GC.
                Bitmap bitmap = Magic_Video_Maker_blur.checkBitmap(arrayList.get(i).imagePath);
                Bitmap scaledBitmap = scaleCenterCrop(bitmap, MyApplication.VIDEO_WIDTH, MyApplication.VIDEO_HEIGHT);
                prevBmp = Magic_Video_Maker_blur.ConvetrSameSize(bitmap, scaledBitmap, MyApplication.VIDEO_WIDTH, MyApplication.VIDEO_HEIGHT, 1.0f, 0);
                scaledBitmap.recycle();
                bitmap.recycle();
                System.gc();
            }
            else
            {
                if (nextBmp != null) {
                    nextBmp.isRecycled();
                }
                Bitmap bitmap = Magic_Video_Maker_blur.checkBitmap(arrayList.get(i).imagePath);
                Bitmap scaledBitmap = scaleCenterCrop(bitmap, MyApplication.VIDEO_WIDTH, MyApplication.VIDEO_HEIGHT);
                prevBmp = Magic_Video_Maker_blur.ConvetrSameSize(bitmap, scaledBitmap, MyApplication.VIDEO_WIDTH, MyApplication.VIDEO_HEIGHT, 1.0f, 0);

                scaledBitmap.recycle();
                bitmap.recycle();

            }
            Bitmap bitmap = Magic_Video_Maker_blur.checkBitmap(arrayList.get(i+1).imagePath);
            Bitmap scaledBitmap = scaleCenterCrop(bitmap, MyApplication.VIDEO_WIDTH, MyApplication.VIDEO_HEIGHT);
            nextBmp = Magic_Video_Maker_blur.ConvetrSameSize(bitmap, scaledBitmap, MyApplication.VIDEO_WIDTH, MyApplication.VIDEO_HEIGHT, 1.0f, 0);


            scaledBitmap.recycle();
            bitmap.recycle();
            System.gc();
            Magic_Video_Maker_FinalMaskBitmap.reintRect();
            // Effects cycle by pair index. With a 3-effect theme, pair 4 uses effect 4 % 3 = 1.
            Magic_Video_Maker_FinalMaskBitmap.EFFECT effect = application.selectedTheme.getTheme().get(i % application.selectedTheme.getTheme().size());
            effect.initAnimation(prevBmp, nextBmp);
            for (int j = 0; j < animatedFrame; j++) {
                if (!isSameTheme() || MyApplication.isBreak) {
                    break;
                }
                Bitmap maskBitmap = effect.getMask(prevBmp, nextBmp, j);
                Bitmap resizedBitmap = Magic_Video_Maker_BitmapCompression.getResizedBitmap(maskBitmap);
                if (isSameTheme()) {
                    // totalCount is never reset within a run, so names continue across pairs from
                    // img00000.jpg and frames never overwrite each other.
                    File imagePath = new File(imageDir, String.format("img%05d.jpg", totalCount++));
                    try {
                        // A file left by an earlier run at the same index is removed before
                        // writing.
                        if (imagePath.exists()) {
                            imagePath.delete();
                        }
                        FileOutputStream out = new FileOutputStream(imagePath);
                        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        continue;
                    } catch (IOException e) {
                        e.printStackTrace();
                        continue;
                    }
                    // Wait while the user edits; resume from the edited position if one was set
                    Integer pos = null;
                    // Spins without sleeping until edit mode is turned off. A break during the
                    // wait leaves the method at once, so the Glide cache clear and the final
                    // completion flag are skipped.
                    while (application.isEditModeEnable) {
                        if (application.min_pos != Integer.MAX_VALUE) {
                            // The pair index jumps to min_pos. The remaining frames of this j loop
                            // still use the current bitmaps, and the outer i++ then continues with
                            // pair min_pos + 1.
                            i = application.min_pos;
                            pos = 1;
                        }
                        if (MyApplication.isBreak) {
                            isImageComplate = false;
                            stopSelf();
                            return;
                        }
                    }
                    // When a rewind was taken, the collected frame list is rebuilt from a copy that
                    // keeps the 30 entries of each pair before pair min_pos - 1.
                    // min_pos is then reset to Integer.MAX_VALUE so the same rewind is applied
                    // only once.
                    if (pos != null) {
                        ArrayList<String> list = new ArrayList<>();
                        list.addAll(application.videoImages);
                        application.videoImages.clear();
                        // For example, min_pos = 3 keeps the first (3 - 1) * 30 = 60 paths, and
                        // min_pos 0 or 1 empties the list. The cap at list.size() stops the copy
                        // from running past a shorter list.
                        int finalIndex = Math.max(0, i - 1) * 30;
                        finalIndex = Math.min(list.size(), finalIndex);
                        for (int k = 0; k < finalIndex; k++) {
                            application.videoImages.add(list.get(k));
                        }
                        application.min_pos = Integer.MAX_VALUE;
                    }
                    if (!isSameTheme() || MyApplication.isBreak) {
                        break;
                    }
                    // Added after any rewind, so the path lands after the truncated list.
                    application.videoImages.add(imagePath.getAbsolutePath());
                    if (j == animatedFrame - 1) {
                        // The last frame of a pair is added 8 more times, so it appears 9 times in
                        // a row and holds on screen between transitions, unless a stop cuts it
                        // short.
                        for (int l = 0; l < 8; l++) {
                            if (!isSameTheme() || MyApplication.isBreak) {
                                break;
                            } else {
                                application.videoImages.add(imagePath.getAbsolutePath());
                            }
                        }
                    }
                    calculateProgress(i, j);
                    if (totalCount == animatedFrame) {
                        break;
                    }
                }
            }

            // "com.servicecomplete" is sent once, before all frames exist. With 3 or 4 images it
            // follows the second pair (i = 1), with 2 the only pair, otherwise the fourth (i = 3).
            if (arrayList.size() <= 4) {
                if (i + 1 == Math.min(2, arrayList.size() - 1)) {
                    sendBroadcast(new Intent("com.servicecomplete"));
                }
            } else {
                if (i + 1 == 4) {
                    sendBroadcast(new Intent("com.servicecomplete"));
                }
            }
            check = true;
        }
        // Glide requires clearDiskCache to run off the main thread, which onHandleIntent's worker
        // thread satisfies.
        Glide.get(this).clearDiskCache();
        isImageComplate = true;
        stopSelf();
        isSameTheme();
    }

    private boolean isSameTheme() {
        // Throws NullPointerException if the intent carried no selected_theme extra.
        return selectedTheme.equals(application.getCurrentTheme());
    }

    private void calculateProgress(int i, int j) {
        // For example, 5 images give a divisor of 4 * 30 = 120, and 60 listed paths give 50. This
        // is only called inside the pair loop, so totalImages is at least 2 and the divisor is
        // never zero.
        int progress = (int) (100.0f * application.videoImages.size() / ((totalImages - 1) * 30));
        updateNotification(progress);
        // Posted to the main looper so the receiver always runs on the UI thread. It is looked up
        // at run time, so a receiver removed in the meantime is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                OnProgressReceiver onProgressReceiver = application.getOnProgressReceiver();
                if (onProgressReceiver != null) {
                    onProgressReceiver.onImageProgressFrameUpdate(progress);
                }
            }
        });

    }

    private void updateNotification(int progress) {
        // The bar shows only a quarter of the range. For example, progress 100 becomes 25 out of a
        // maximum of 100.
        float barProgress = progress * 25.0f / 100.0f;
        mBuilder.setProgress(100, (int) barProgress, false);
        // The fixed id 1001 makes each update replace the same notification.
        mNotifyManager.notify(1001, mBuilder.build());
    }

    /**
     * Scales by the larger of the two ratios so the image covers the whole target, then centers it
     * and crops the overflow. For example, 1000x500 into 500x500 gives scale max(0.5, 1.0) = 1, so
     * left = -250 and the middle 500 columns are kept. When the sizes already match, the source
     * itself is returned, so a caller that recycles both bitmaps recycles one object.
     */
    public static Bitmap scaleCenterCrop(Bitmap source, int newWidth, int newHeight) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        Log.d("bitmap123_sourceWidth", String.valueOf(sourceWidth));
        Log.d("bitmap123_sourceHeight", String.valueOf(sourceHeight));
        Log.d("bitmap123_newWidth", String.valueOf(newWidth));
        Log.d("bitmap123_newHeight", String.valueOf(newHeight));

        if (sourceWidth == newWidth && sourceHeight == newHeight) {
            return source;
        }
        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        float scale = Math.max(xScale, yScale);
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(source, null, targetRect, null);
        return dest;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null allows the service to be started only, not bound.
        return null;
    }
}

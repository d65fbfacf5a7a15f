/*
 * Drives the rendering service under Robolectric with small solid-colour pictures. It checks the
 * entries added to videoImages, the JPEG frames in the theme's folder, the progress values and the
 * completion broadcast. It also checks how isBreak, another theme and the edit pause with its
 * rewind steer the service. setUp records every progress value, start writes the pictures and
 * starts the service, and finish pumps the main looper until the service stops.
 */
package com.tordera.magicvideomaker.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.FileUtils;
import com.tordera.magicvideomaker.MyApplication;
import com.tordera.magicvideomaker.data.Magic_Video_Maker_ImageData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Magic_Video_Maker_animation_ServiceTest {

    /**
     * Picture i takes COLORS[i], so a run can have at most six pictures; a larger count makes
     * start throw ArrayIndexOutOfBoundsException.
     */
    private static final int[] COLORS = {Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW, Color.CYAN, Color.BLACK};
    private MyApplication application;
    private final List<Integer> progress = new ArrayList<>();
    // The progress last reported when each com.servicecomplete broadcast arrived.
    private final List<Integer> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        application = MyApplication.getInstance();
        MyApplication.isBreak = false;
        Magic_Video_Maker_animation_Service.isImageComplate = false;
        application.setOnProgressReceiver(progress::add);
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(progress.get(progress.size() - 1));
            }
        }, new IntentFilter("com.servicecomplete"));
    }

    // Selects count solid pictures of different sizes and colours, then starts the service.
    private ServiceController<Magic_Video_Maker_animation_Service> start(int count, String theme) throws Exception {
        application.getSelectedImages().clear();
        for (int i = 0; i < count; i++) {
            // The sizes differ so that every picture needs fitting: picture 0 is 120 x 200,
            // picture 1 is 160 x 170 and picture 2 is 200 x 140, down to a height of 50 at i = 5.
            Bitmap bitmap = Bitmap.createBitmap(120 + 40 * i, 200 - 30 * i, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(COLORS[i]);
            File file = new File(application.getCacheDir(), i + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Magic_Video_Maker_ImageData data = new Magic_Video_Maker_ImageData();
            data.imagePath = file.getPath();
            application.getSelectedImages().add(data);
        }
        Intent intent = new Intent(application, Magic_Video_Maker_animation_Service.class)
                .putExtra(Magic_Video_Maker_animation_Service.EXTRA_SELECTED_THEME, theme);
        return Robolectric.buildService(Magic_Video_Maker_animation_Service.class, intent).create().startCommand(0, 1);
    }

    // Runs the main looper's posted callbacks until the worker has done with the Intent.
    private void finish(ServiceController<Magic_Video_Maker_animation_Service> controller) throws Exception {
        while (shadowOf(controller.get()).getStopSelfId() != 1) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
    }

    private void run(int pictures) throws Exception {
        finish(start(pictures, application.getCurrentTheme()));
    }

    /**
     * Frame files are img plus a zero-padded five-digit index, so frame(10) is img00010.jpg.
     */
    private File frame(int index) {
        return new File(FileUtils.getImageDirectory(application.getCurrentTheme()), String.format("img%05d.jpg", index));
    }

    private int frames() {
        return FileUtils.getImageDirectory(application.getCurrentTheme()).list().length;
    }

    /**
     * Compares blue, green and red one byte at a time (shifts 0, 8 and 16), each within 40 and
     * ignoring alpha, which leaves room for JPEG loss and filtering.
     */
    private static void assertColor(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(expected >> shift & 255, actual >> shift & 255, 40);
        }
    }

    @Test
    public void rendersEachPairsTransitionFramesIntoTheThemesFolder() throws Exception {
        run(3);

        // Three pictures make 2 pairs, and 30 entries a pair gives 60. Each pair also writes
        // ANIMATED_FRAME = 22 frame files, which gives 44.
        assertEquals(60, application.videoImages.size());
        assertEquals(44, frames());
        assertTrue(Magic_Video_Maker_animation_Service.isImageComplate);
        // Frame 10 is in pair 0, red to blue, drawn with Shine's first effect, Circle_In. Its
        // fraction is 11/22, so the radius is about 216: the centre shows blue, but the corner,
        // about 433 from the centre, still shows red.
        Bitmap middle = BitmapFactory.decodeFile(frame(10).getPath());
        assertColor(Color.BLUE, middle.getPixel(MyApplication.VIDEO_WIDTH / 2, MyApplication.VIDEO_HEIGHT / 2));
        assertColor(Color.RED, middle.getPixel(0, 0));
        // At frame 21 the fraction is 22/22, so the circle reaches the corners and even (0, 0)
        // shows picture 1.
        assertColor(Color.BLUE, BitmapFactory.decodeFile(frame(21).getPath()).getPixel(0, 0));
    }

    @Test
    public void scaleCenterCropTrimsTheOverflowEvenly() {
        Bitmap source = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        new Canvas(source).drawRect(250, 0, 750, 500, paint);

        // An even crop from 1000 to 500 wide trims 250 from each side, which leaves just the blue
        // band from x 250 to 750, so both edges of the crop are blue.
        Bitmap crop = Magic_Video_Maker_animation_Service.scaleCenterCrop(source, 500, 500);

        assertColor(Color.BLUE, crop.getPixel(0, 250));
        assertColor(Color.BLUE, crop.getPixel(499, 250));
        // A request for the source's own size is expected to return the same object rather than a
        // copy.
        assertSame(source, Magic_Video_Maker_animation_Service.scaleCenterCrop(source, 1000, 500));
    }

    @Test
    public void onePictureMakesNoFramesAndCompletes() throws Exception {
        // One picture makes no pair, so nothing is rendered, yet the run still counts as complete.
        run(1);

        assertEquals(0, frames());
        assertTrue(application.videoImages.isEmpty());
        assertTrue(Magic_Video_Maker_animation_Service.isImageComplate);
    }

    @Test
    public void reportsProgressOnTheMainLooperAndAQuarterInTheNotification() throws Exception {
        application.setOnProgressReceiver(value -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            assertTrue(progress.isEmpty() || value >= progress.get(progress.size() - 1));
            progress.add(value);
        });

        run(3);

        // There is one value per frame file, 44 for 2 pairs, and the last one is 100.
        assertEquals(44, progress.size());
        assertEquals(100, (int) progress.get(43));
        // Notification 1001 is expected to show a quarter of the final 100, which is 25.
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(25, shadowOf(manager).getNotification(1001).extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void broadcastsOnceAfterTheSecondOrFourthPair() throws Exception {
        // After the only pair, the second of 3 pairs (60 of 90 entries), then the fourth of 5.
        run(2);
        run(4);
        // The values are whole percent of all entries, so 60 of 90 truncates to 66, and 120 of 150
        // for six pictures gives 80.
        assertEquals(List.of(100, 66), broadcasts);
        broadcasts.clear();
        run(6);
        assertEquals(List.of(80), broadcasts);
    }

    @Test
    public void anotherThemeOrIsBreakStopsTheRendering() throws Exception {
        // The intent names Flow while the application's selected theme stays at its default, and
        // no entries or frames are expected.
        finish(start(3, "Flow"));
        assertTrue(application.videoImages.isEmpty());
        assertEquals(0, frames());

        // Setting isBreak at the first progress value should stop five pictures, which is 4 pairs
        // or 88 frames, well short.
        application.setOnProgressReceiver(value -> MyApplication.isBreak = true);
        run(5);
        assertTrue(frames() < 88);
    }

    // Starts 3 pictures in edit mode and checks that the service holds after its first frame.
    private ServiceController<Magic_Video_Maker_animation_Service> startPaused() throws Exception {
        application.isEditModeEnable = true;
        ServiceController<Magic_Video_Maker_animation_Service> controller = start(3, application.getCurrentTheme());
        while (!frame(0).exists()) {
            Thread.sleep(5);
        }
        // The 300 ms wait gives a worker that did not pause time to write frame 1.
        Thread.sleep(300);
        assertFalse(frame(1).exists());
        return controller;
    }

    @Test
    public void editPauseAppliesAPendingPositionOnceAndGoesOn() throws Exception {
        ServiceController<Magic_Video_Maker_animation_Service> controller = startPaused();
        // Sixty labelled entries let the test see which of them the rewind keeps.
        for (int k = 0; k < 60; k++) {
            application.videoImages.add("before the edit " + k);
        }
        // A rewind to picture 2 keeps pair 0's 30 entries, then the paused pair goes on.
        application.min_pos = 2;
        // The worker takes min_pos only while it still holds: the edit ends a moment later.
        Thread.sleep(100);
        application.isEditModeEnable = false;
        finish(controller);

        // The 30 entries that were kept plus the 30 rendered after the pause make the expected 60,
        // and every label from 30 on is gone.
        assertEquals(60, application.videoImages.size());
        assertEquals("before the edit 29", application.videoImages.get(29));
        assertFalse(application.videoImages.contains("before the edit 30"));
        assertEquals(Integer.MAX_VALUE, application.min_pos);
        assertTrue(Magic_Video_Maker_animation_Service.isImageComplate);
    }

    @Test
    public void isBreakDuringTheEditPauseEndsWithoutCompleting() throws Exception {
        ServiceController<Magic_Video_Maker_animation_Service> controller = startPaused();
        MyApplication.isBreak = true;
        finish(controller);

        // Frame 0, written before the pause, is the only file.
        assertEquals(1, frames());
        assertTrue(application.videoImages.isEmpty());
        assertFalse(Magic_Video_Maker_animation_Service.isImageComplate);
    }
}

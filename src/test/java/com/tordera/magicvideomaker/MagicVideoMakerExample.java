/*
 * Selects the pictures in path order and switches theme if asked. It then starts the service and
 * waits until the service stops itself. Last, it prints the entry count and copies the theme's
 * frame files into target/frames/<theme>, emptying that folder first.
 */
package com.tordera.magicvideomaker;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.FileUtils;
import com.tordera.magicvideomaker.data.Magic_Video_Maker_ImageData;
import com.tordera.magicvideomaker.data.Magic_Video_Maker_THEMES;
import com.tordera.magicvideomaker.service.Magic_Video_Maker_animation_Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

// Runs the service on a folder's pictures as its host and caller would: see README.md.
@RunWith(RobolectricTestRunner.class)
public class MagicVideoMakerExample {

    @Test
    public void makeFrames() throws Exception {
        MyApplication application = MyApplication.getInstance();
        // Only files that decode as pictures: the service can't take others.
        File[] pictures = new File(System.getProperty("pictures")).listFiles(file -> BitmapFactory.decodeFile(file.getPath()) != null);
        Arrays.sort(pictures);
        for (File picture : pictures) {
            Magic_Video_Maker_ImageData data = new Magic_Video_Maker_ImageData();
            data.imagePath = picture.getPath();
            application.getSelectedImages().add(data);
        }
        if (System.getProperty("theme") != null) {
            // valueOf needs an exact constant name, such as Shine or Flow, and throws
            // IllegalArgumentException for any other name.
            application.selectedTheme = Magic_Video_Maker_THEMES.valueOf(System.getProperty("theme"));
        }
        // The listener and the receiver print only when the loop below runs the main looper's
        // queued work.
        application.setOnProgressReceiver(progress -> System.out.println("progress " + progress));
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("com.servicecomplete received");
            }
        }, new IntentFilter("com.servicecomplete"));

        Intent intent = new Intent(application, Magic_Video_Maker_animation_Service.class)
                .putExtra(Magic_Video_Maker_animation_Service.EXTRA_SELECTED_THEME, application.getCurrentTheme());
        ServiceController<Magic_Video_Maker_animation_Service> controller =
                Robolectric.buildService(Magic_Video_Maker_animation_Service.class, intent).create().startCommand(0, 1);
        // Idling the main looper runs what the worker has posted, and the 10 ms sleep gives the
        // worker time between checks.
        while (shadowOf(controller.get()).getStopSelfId() != 1) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs whatever was posted just before the stop, such as a final progress
        // value or the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();

        System.out.println(application.videoImages.size() + " frame entries, isImageComplate "
                + Magic_Video_Maker_animation_Service.isImageComplate);
        File[] frames = FileUtils.getImageDirectory(application.getCurrentTheme()).listFiles();
        if (frames.length == 0) {
            System.out.println("No frames were made: that takes two pictures or more.");
            return;
        }
        File out = new File("target/frames", application.getCurrentTheme());
        out.mkdirs();
        // Old files go first, so a run that makes fewer frames leaves none from an earlier run
        // behind.
        for (File old : out.listFiles()) {
            old.delete();
        }
        for (File frame : frames) {
            // Files.copy throws if the target already exists, which the deletion above is there to
            // prevent.
            Files.copy(frame.toPath(), new File(out, frame.getName()).toPath());
        }
        System.out.println(frames.length + " frames copied to " + out.getAbsolutePath());
    }
}

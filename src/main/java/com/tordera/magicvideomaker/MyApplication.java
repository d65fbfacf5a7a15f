/*
 * Holds the process-wide state that the screens, the rendering service and the tests share: the
 * selected pictures, the theme, the frame entries, the edit flags and the progress listener.
 * getInstance returns null until onCreate has run.
 */
package com.tordera.magicvideomaker;

import android.app.Application;

import com.tordera.magicvideomaker.data.Magic_Video_Maker_ImageData;
import com.tordera.magicvideomaker.data.Magic_Video_Maker_THEMES;

import java.util.ArrayList;

public class MyApplication extends Application {

    public static final int VIDEO_WIDTH = 720;
    public static final int VIDEO_HEIGHT = 480;
    // Read by the service's worker in a loop while another thread sets them.
    public static volatile boolean isBreak = false;
    public volatile boolean isEditModeEnable = false;
    /**
     * Picture index to rewind to during an edit pause. MAX_VALUE means none, and the tests expect
     * it to be set back to that once it has been applied.
     */
    public volatile int min_pos = Integer.MAX_VALUE;
    public ArrayList<String> videoImages = new ArrayList<>();
    public Magic_Video_Maker_THEMES selectedTheme = Magic_Video_Maker_THEMES.Shine;
    private static MyApplication instance;
    private final ArrayList<Magic_Video_Maker_ImageData> selectedImages = new ArrayList<>();
    private OnProgressReceiver onProgressReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public ArrayList<Magic_Video_Maker_ImageData> getSelectedImages() {
        return selectedImages;
    }

    public void initArray() {
        // This makes a new list rather than clearing the old one, so a reference held elsewhere
        // keeps its entries.
        videoImages = new ArrayList<>();
    }

    public String getCurrentTheme() {
        return selectedTheme.toString();
    }

    public OnProgressReceiver getOnProgressReceiver() {
        return onProgressReceiver;
    }

    public void setOnProgressReceiver(OnProgressReceiver onProgressReceiver) {
        this.onProgressReceiver = onProgressReceiver;
    }
}

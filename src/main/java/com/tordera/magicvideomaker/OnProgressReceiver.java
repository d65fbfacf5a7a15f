/*
 * Listener for rendering progress, a percentage the tests expect on the main looper.
 */
package com.tordera.magicvideomaker;

public interface OnProgressReceiver {

    void onImageProgressFrameUpdate(int progress);
}

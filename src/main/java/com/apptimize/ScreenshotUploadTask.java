/*
 * Builds a frame payload from a screenshot, the uploader's current screen and a view hierarchy,
 * then sends it. When capture fails, it asks the uploader's retry timer to run again.
 */
package com.apptimize;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

class ScreenshotUploadTask implements Runnable {
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;
    final ScreenshotUploader uploader;

    ScreenshotUploadTask(ScreenshotUploader uploader, Bitmap shotBitmap, JSONArray viewHierarchy) {
        super();
        this.uploader = uploader;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;
    }

    @Override
    public void run() {
        try {
            // The next id is one past the last one sent; it is stored back only after a successful
            // send.
            int updateId = this.uploader.lastUpdateId + 1;

            JSONObject payload = ScreenshotUploader.buildFramePayload(this.uploader, shotBitmap, this.uploader.currentScreen, updateId,
                viewHierarchy);

            // A null payload sends nothing and leaves lastUpdateId unchanged, so the same id is
            // reused next time.
            if (payload != null) {
                ScreenshotUploader.send(this.uploader, payload);

                this.uploader.lastUpdateId = updateId;
            }
        } catch (CaptureException e) {
            // A capture failure schedules a retry with a delay of 200 instead of propagating the
            // exception.
            this.uploader.retryTimer.runAfter(200L);
        }
    }
}

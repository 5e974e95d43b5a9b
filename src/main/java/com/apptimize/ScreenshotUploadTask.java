package com.apptimize;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

class ScreenshotUploadTask implements Runnable {
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;
    final ScreenshotUploader this$0;

    ScreenshotUploadTask(ScreenshotUploader this$0, Bitmap shotBitmap, JSONArray viewHierarchy) {
        super();
        this.this$0 = this$0;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;
    }

    @Override
    public void run() {
        try {
            int updateId = this.this$0.lastUpdateId + 1;

            JSONObject payload = ScreenshotUploader.access$1000(this.this$0, shotBitmap, this.this$0.currentScreen, updateId,
                viewHierarchy);

            if (payload != null) {
                ScreenshotUploader.access$500(this.this$0, payload);

                this.this$0.lastUpdateId = updateId;
            }
        } catch (CaptureException e) {
            this.this$0.retryTimer.runAfter(200L);
        }
    }
}

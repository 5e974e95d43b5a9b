/*
 * Keeps the latest screen, root view, hierarchy and bitmap in fields; upload refreshes them and
 * fires the retry timer at once. Each time the timer fires, it builds a ScreenshotUploadTask from
 * the current bitmap and hierarchy. buildFramePayload and send are static helpers that take the
 * uploader, and sentScreen decides between a full frame and a cropped one.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends screenshots of the screen shown in the editor, with its view hierarchy, over the editor connection: the whole
 * on a new screen, then the changed part when it scrolls; a capture that fails is tried again by the retry timer.
 */
class ScreenshotUploader implements DrawPreparer {
    /**
     * Indices used in buildFramePayload: 0 screen, 1 update id, 2 hierarchy, 3 image, 4 bounds, 5
     * scale, 6 full-frame flag.
     */
    private static final String[] KEYS = {"screen", "updateId", "hierarchy", "jpeg", "bounds", "scale", "fullFrame"}; // payload keys
    private final ServerConnection connection;
    private final ViewSnapshotter snapshotter = new ViewSnapshotter(this);
    final Subscription retryTimer;
    int lastUpdateId;
    String currentScreen;
    private String sentScreen;
    private View root;
    private Bitmap shot;
    private JSONArray hierarchy;

    ScreenshotUploader(ServerConnection connection, TimerFactory timers) {
        this.connection = connection;
        this.retryTimer = timers.create(new Runnable() {
            // The fields are read when the timer fires, not when the timer is made, so each run
            // uses the latest upload's bitmap and hierarchy.
            public void run() {
                new ScreenshotUploadTask(ScreenshotUploader.this, shot, hierarchy).run();
            }
        });
    }

    /** On the main thread: sends the screen's root view (and again whenever it scrolls) with its hierarchy. */
    void upload(String screen, View root, JSONArray hierarchy) {
        // A new ViewWatcher is made only when the root changes, not on repeated uploads of the
        // same root.
        if (this.root != root) {
            new ViewWatcher(root, this);
        }
        this.currentScreen = screen;
        this.root = root;
        this.hierarchy = hierarchy;
        // Bitmap.createBitmap rejects a zero width or height, so a root not yet laid out still
        // gets a 1×1 bitmap. ARGB_8888 takes four bytes per pixel, so 1080×1920 needs about 8.3
        // MB.
        this.shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        retryTimer.runNow();
    }

    void handleChange() {
        // Asks the timer to run after a delay of 200 rather than at once.
        retryTimer.runAfter(200L);
    }

    @Override
    public void prepare() {
        // Fills the whole bitmap with black, so no pixels of the previous frame remain under the
        // new drawing.
        shot.eraseColor(Color.BLACK);
    }

    static JSONObject buildFramePayload(ScreenshotUploader uploader, Bitmap shot, String screen, int updateId,
                                  JSONArray hierarchy) throws CaptureException {
        try {
            uploader.snapshotter.drawView(new Canvas(shot), uploader.root);
            // TextUtils.equals handles nulls, so the first frame of a named screen, while
            // sentScreen is still null, is always full.
            boolean sameScreen = TextUtils.equals(screen, uploader.sentScreen);
            Snapshot snapshot = sameScreen ? uploader.snapshotter.snapshotCropped(shot) : uploader.snapshotter.snapshot(shot, true);
            // A null snapshot leaves sentScreen unchanged, so the next attempt makes the same
            // choice between full and cropped.
            if (snapshot == null) {
                return null;
            }
            uploader.sentScreen = screen;
            // NO_WRAP keeps the Base64 image on one line inside the JSON string.
            return new JSONObject().put(KEYS[0], screen).put(KEYS[1], updateId).put(KEYS[2], hierarchy)
                    .put(KEYS[3], Base64.encodeToString(snapshot.data.toByteArray(), Base64.NO_WRAP))
                    .put(KEYS[4], snapshot.bounds.flattenToString()).put(KEYS[5], snapshot.scale).put(KEYS[6], snapshot.fullFrame);
        } catch (Exception e) {
            // Any failure here, including a JSONException from put, surfaces as a CaptureException
            // carrying the cause.
            throw new CaptureException(e);
        }
    }

    static void send(ScreenshotUploader uploader, JSONObject payload) {
        uploader.connection.send(payload);
    }
}

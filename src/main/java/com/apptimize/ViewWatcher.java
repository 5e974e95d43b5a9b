/*
 * Registers a ScrollListener on the root's view tree observer at construction; the listener gets
 * this watcher and through it reaches the screenshot uploader.
 */
package com.apptimize;

import android.view.View;

/** Tells the screenshot uploader when the view tree of the screen shown in the editor scrolls. */
class ViewWatcher {
    final ScreenshotUploader changeHandler;

    ViewWatcher(View root, ScreenshotUploader changeHandler) {
        this.changeHandler = changeHandler;
        root.getViewTreeObserver().addOnScrollChangedListener(new ScrollListener(this));
    }
}

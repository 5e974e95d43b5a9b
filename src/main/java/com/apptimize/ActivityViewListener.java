/*
 * Callbacks for attaching an object to an activity or a view, and for refreshing, unbinding or
 * releasing it.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

public interface ActivityViewListener {

    public void bindActivity(Object obj, Activity activity);

    public void release(Object obj);

    public void refresh(Object obj);

    void bindView(Object obj, View view);

    void unbind(Object obj);

}

/*
 * Reports whether a view group clips its children to its bounds.
 */
package com.apptimize;

import android.view.ViewGroup;

class ClipChildrenHelper {

    public static boolean clipsChildren(ViewGroup vg){
        return vg.getClipChildren();
    }
}

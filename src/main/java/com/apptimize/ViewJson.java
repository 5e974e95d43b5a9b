/*
 * A JSONObject filled at construction with a view's id, its content description and, for a real
 * id, the id's resource entry name; a failure is logged and leaves whatever keys were already set.
 */
package com.apptimize;

import android.content.res.Resources;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/** What the editor is told of a view besides its place: its id, the id's resource name and its description. */
class ViewJson extends JSONObject {
    private static final String[] KEYS = {"id", "contentDescription", "resourceName"};

    ViewJson(ViewTreeNode node, View view) {
        try {
            put(KEYS[0], view.getId());
            putOpt(KEYS[1], view.getContentDescription());
            // NO_ID has no resource to name, and getResourceEntryName throws NotFoundException for
            // an id without one, which is caught below.
            if (view.getId() != View.NO_ID) {
                put(KEYS[2], view.getResources().getResourceEntryName(view.getId()));
            }
        } catch (JSONException | Resources.NotFoundException e) {
            Log.debug(ViewTreeNode.tag, view.toString(), e);
        }
    }
}

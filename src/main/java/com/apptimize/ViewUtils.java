/*
 * Static helpers that find the root view of an activity, dialog or popup window, give a root
 * view's position on screen, and test whether a view is hidden; ViewSnapshotter uses the last two
 * when drawing.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.view.View;
import android.widget.PopupWindow;

public class ViewUtils
{
    public static int counter;
    private static final String TAG = ViewUtils.class.getSimpleName();
    private static final String message = decode("");

    // Reverses the XOR obfuscation applied to string literals.
    private static String decode(final String input) {
        final char[] chars = input.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static View getActivityRoot(final Activity activity) {
        return activity.getWindow().getDecorView().getRootView();
    }

    /**
     * Only Dialog and PopupWindow are handled; any other object, including null, is logged and
     * returns null, so callers must check for null.
     */
    public static View getRootViewOf(final Object obj) {
        if (obj instanceof Dialog) {
            return ((Dialog) obj).getWindow().getDecorView().getRootView();
        } else if (obj instanceof PopupWindow) {
            return ((PopupWindow) obj).getContentView().getRootView();
        } else {
            Log.info(TAG, message + obj);
            return null;
        }
    }

    public static Point getScreenOffset(final View view) {
        // Only a root view reports its real location on screen; every other view gets 0,0, and
        // ViewSnapshotter draws at exactly this point.
        if (view == view.getRootView()) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            return new Point(location[0], location[1]);
        } else {
            return new Point(0, 0);
        }
    }

    /**
     * Both INVISIBLE and GONE count as hidden, so VISIBLE is the only state that returns false.
     */
    public static boolean isInvisible(final View view) {
        return view.getVisibility() == View.INVISIBLE || view.getVisibility() == View.GONE;
    }
}

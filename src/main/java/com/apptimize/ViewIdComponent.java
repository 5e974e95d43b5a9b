/*
 * View tree node whose key combines the view's class, a fixed name set when the class loads and a
 * settable view id. refresh runs after construction and after each id change, once the new id is
 * stored.
 */
package com.apptimize;

import android.view.View;

public class ViewIdComponent extends ViewTreeNode {
    private Integer viewId;

    public ViewIdComponent(View view, ViewOptions opts, Integer viewId, ViewHandlerRegistry host) {
        super(view, opts, null, host);
        this.viewId = viewId;
        refresh();
    }

    public void setViewId(Integer viewId) {
        this.viewId = viewId;
        refresh();
    }

    @Override
    protected Experiment buildKey(View view) {
        // Views of the same class with the same id give keys built from equal parts; a null id is
        // passed through as is.
        return new Experiment(view.getClass(), keyName, viewId);
    }

    /**
     * Name part shared by every key this class builds, set once by the static initializer.
     */
    private static final String keyName;

    // XOR-decodes the obfuscated string
    static {
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The mask cycles with period five, so index 5 reuses the mask of index 0.
            switch (index % 5) {
                case 0:
                    mask = 56;
                    break;
                case 1:
                    mask = 34;
                    break;
                case 2:
                    mask = 118;
                    break;
                case 3:
                    mask = 74;
                    break;
                default:
                    mask = 1;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        keyName = new String(chars).intern();
    }
}

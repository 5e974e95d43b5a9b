/*
 * Supplies a ViewState and a list of Experiment keys; view handlers implement it through
 * ViewHandler.
 */
package com.apptimize;

import java.util.List;

/** What a view's handler takes from its parent: the parent's state and the path of keys down to it. */
interface ViewOptions {
    ViewState getState();

    List<Experiment> getPath();
}

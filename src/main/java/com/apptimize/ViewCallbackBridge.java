/*
 * Forwards both action callbacks, with or without a view, to the controller manager's
 * handleAction, passing the view along when one is given.
 */
package com.apptimize;

import android.view.View;

class ViewCallbackBridge implements ActionListener {


    final ControllerManager owner;

    ViewCallbackBridge(ControllerManager owner) {
        this.owner = owner;
    }

    @Override
    public void onAction(EqualityWrapper controller, View view) {
        owner.handleAction(controller, view);

    }

    @Override
    public void onAction(EqualityWrapper controller) {
        owner.handleAction(controller);

    }
}

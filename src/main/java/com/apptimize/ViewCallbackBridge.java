package com.apptimize;

import android.view.View;

class ViewCallbackBridge implements ActionListener {


    final ControllerManager owner;

    ViewCallbackBridge(ControllerManager owner) {
        this.owner = owner;
    }

    @Override
    public void onAction(Controller controller, View view) {
        owner.handleAction(controller, view);

    }

    @Override
    public void onAction(Controller controller) {
        owner.handleAction(controller);

    }
}

/*
 * Runnable that defers sending one message: run passes the message to the service client's
 * sendWithRetry.
 */
package com.apptimize;

import android.os.Message;

class MessageDispatchTask implements Runnable {

    final ApptimizeServiceClient owner;
    final Message msg;

    MessageDispatchTask(ApptimizeServiceClient owner, Message msg) {
        this.owner = owner;
        this.msg = msg;
    }

    @Override
    public void run() {
        owner.sendWithRetry(msg);
    }

}

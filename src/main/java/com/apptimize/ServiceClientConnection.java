/*
 * Links the Android service binding to the client: on connect it wraps the binder in a Messenger,
 * stores it on the client and then sends the handshake; on disconnect it resets the client.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

class ServiceClientConnection implements ServiceConnection {
    private final ApptimizeServiceClient client;

    ServiceClientConnection(ApptimizeServiceClient client) {
        this.client = client;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        client.service = new Messenger(binder);
        client.sendHandshake();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        client.reset();
    }
}

/*
 * Binding returns null until the controller exists, or while the core has no Messenger, so an
 * early bind gets no binder.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/** The service process's endpoint: its binder is the core's Messenger, which MultiProcessSyncer answers. */
public class ApptimizeService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        Messenger messenger = Apptimize.manager == null ? null : Apptimize.manager.getCore().getMessenger();
        return messenger == null ? null : messenger.getBinder();
    }
}

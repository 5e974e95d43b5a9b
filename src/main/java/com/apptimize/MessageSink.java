/*
 * Receiver of android.os.Message objects that also exposes a readiness flag.
 */
package com.apptimize;

import android.os.Message;

public interface MessageSink {
    void accept(Message message);

    boolean isReady();
}

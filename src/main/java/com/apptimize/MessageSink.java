package com.apptimize;

public interface MessageSink {
    void accept(Message message);

    boolean isReady();
}

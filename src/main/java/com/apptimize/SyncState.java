package com.apptimize;

/** The states of the editor connection (ServerConnection). */
enum SyncState { DISCONNECTED, STARTING, CONNECTING, CONNECTED, RECONNECT_PENDING, STOPPING }

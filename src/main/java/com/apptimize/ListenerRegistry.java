/*
 * Contract for registering listeners of app foreground and background changes.
 */
package com.apptimize;

interface ListenerRegistry {
    void addListener(AppStateListener listener);
}

package com.apptimize;

/** Holds the static flag that guards the editor connection's alternative branches (left at 0). */
class RemoteCommandProcessor {
    static int instanceCount;
}

package com.apptimize;

/** The view handler under the name that ViewHandlerRegistry and the hooks use. */
interface ViewHandler2 extends ViewHandler {
}

package com.apptimize;

/** The MethodHooker stand-in under its other name. */
class NativeLoader extends MethodHooker {
}

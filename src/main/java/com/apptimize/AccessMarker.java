package com.apptimize;

/** Marks the package constructors that an outer class uses to create its callback classes. */
class AccessMarker {
}

/*
 * The shapes a value can take, with INVALID for one that fits none.
 */
package com.apptimize;

enum ValueType {
    SCALAR, LIST, SET, MAP, GROUP, LOOKUP, INVALID
}

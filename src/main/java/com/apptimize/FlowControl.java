/*
 * Holds one static int, branchFlag, shared by all callers with no synchronization.
 */
package com.apptimize;

final class FlowControl {
    static int branchFlag;
}

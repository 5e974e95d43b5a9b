/*
 * One package-wide static flag, false until some code sets it.
 */
package com.apptimize;

class Toggle {
    static boolean value;
}

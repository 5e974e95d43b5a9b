/*
 * Holds one shared string constant naming the package's default setting key.
 */
package com.apptimize;

class SettingKeys {
    // the key's name is one of the hidden strings, so it stays empty
    static final String defaultSetting = "";
}

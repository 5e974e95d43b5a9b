/*
 * Decides whether this process logs through the class and whether it is opted out, using stored
 * entries, a leftover cache file and id sets kept as JSON arrays in PreferenceStore. The
 * constructor does all the loading. In sandbox or process-name mode it loads the main and fallback
 * entries from FileStore and consumes the cache file. When any of three disabling conditions
 * holds, it adds the CommonUtils.getDefaultString() id to a stored set. Later, applyResponse
 * updates the id sets from a JSON response and may switch logging on, log emits messages only
 * while enabled, and flush reports what the constructor found.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigCache {
    private static final String TAG = ConfigCache.class.getSimpleName();

    /**
     * Fixed at construction: true only when the id set stored under s[34] holds the default-string
     * id, and always false outside sandbox and process-name mode.
     */
    private final boolean optedOut;
    /**
     * Guarded by this object's monitor through getEnabled and setEnabled; it starts true in plain
     * mode and equal to forceEnabled otherwise.
     */
    private boolean enabled;
    /**
     * Set once the default-string id appears in a stored or received list; log then picks the
     * prefix that embeds that id.
     */
    private boolean forceEnabled;
    /**
     * Null unless sandbox or useProcessName was set, so readCache, writeCache and clearCache
     * depend on that mode.
     */
    private final File cacheFile;
    private final Context appContext;
    CacheEntry config;
    CacheEntry fallbackConfig;
    /**
     * Stays empty when no running process matches, which selects the unsuffixed names in the three
     * name methods below.
     */
    private String processName;
    /**
     * A non-empty value makes flush report a disabled state; it comes from the cache file or from
     * one of two fixed markers.
     */
    private String cachedData;
    private final boolean sandbox;

    public ConfigCache(Context context, ApptimizeContext apptimizeContext, boolean useProcessName, boolean sandbox) {
        this.processName = "";
        this.config = null;
        this.fallbackConfig = null;
        this.cachedData = null;
        this.enabled = false;
        this.forceEnabled = false;
        this.appContext = context.getApplicationContext();
        this.sandbox = sandbox;
        if (sandbox || useProcessName) {
            if (useProcessName) {
                try {
                    final int pid = android.os.Process.myPid();
                    // Matches our own pid against the running processes to learn the process name,
                    // stopping at the first match; any exception leaves the name empty.
                    for (final ActivityManager.RunningAppProcessInfo next : ((ActivityManager) context.getSystemService(s[29])).getRunningAppProcesses()) {
                        if (next.pid == pid) {
                            this.processName = next.processName;
                            break;
                        }
                    }
                } catch (Exception ex) {
                    // Without a process name the default cache names are used.
                }
            }
            // The keys depend on processName, so the lookup above must finish before the entries
            // load.
            this.config = FileStore.loadEntry(context, apptimizeContext, this.configCacheKey());
            if (this.config != null) {
                Log.verbose(TAG, s[32] + this.config.getTimestamp().getTime() + " " + this.config.getTimestamp() + s[26] + this.config.getValue());
            }
            this.fallbackConfig = FileStore.loadEntry(context, apptimizeContext, this.fallbackCacheKey());
            if (this.fallbackConfig != null) {
                Log.verbose(TAG, s[33] + this.fallbackConfig.getTimestamp().getTime() + " " + this.fallbackConfig.getTimestamp());
            }
            this.cacheFile = new File(context.getCacheDir(), this.cacheFileName());
            // A cache file left from an earlier run counts as a disabled-state signal: its text
            // becomes cachedData, the id is recorded, and the file is deleted so it is consumed
            // only once.
            this.cachedData = this.readCache();
            if (this.cachedData != null) {
                this.recordProcess();
                this.cacheFile.delete();
            }
            if (this.config != null && this.config.getValue() != null && this.config.getValue().length() > 0) {
                final String[] split = this.config.getValue().split("");
                // A stored config whose first split piece equals the s[25] marker also records the
                // id, with a fixed marker as cachedData.
                if (split.length > 0 && split[0].equals(s[25])) {
                    this.cachedData = s[30];
                    this.recordProcess();
                }
            }
            // Only checked when nothing else set cachedData; it fires when the config was stored
            // under a minute after the fallback. For example, fallback at 1,000,000 ms and config
            // at 1,030,000 ms gives 1,030,000 < 1,060,000, so the id is recorded.
            if (this.cachedData == null && this.config != null && this.fallbackConfig != null && this.config.getTimestamp().getTime() < this.fallbackConfig.getTimestamp().getTime() + 60000L) {
                this.cachedData = s[31];
                this.recordProcess();
            }
            // Opt-out and force-enable come from two separate id sets; enabled starts equal to
            // forceEnabled, so without a listing logging stays off until setEnabled or
            // applyResponse.
            final Set<String> ids = this.readIdSet(s[34]);
            this.optedOut = ids.contains(CommonUtils.getDefaultString());
            Log.verbose(ConfigCache.TAG, s[27] + this.optedOut + s[35] + ids);
            this.forceEnabled = this.readIdSet(s[28]).contains(CommonUtils.getDefaultString());
            this.enabled = this.forceEnabled;
        } else {
            this.cacheFile = null;
            this.optedOut = false;
            this.cachedData = null;
            this.forceEnabled = false;
            this.enabled = true;
        }
    }

    public String readCache() {
        if (!this.cacheFile.exists()) {
            return null;
        }
        Scanner scanner = null;
        try {
            // Returns the first token, read with charset s[11] and delimiter s[10]; a read failure
            // is logged and gives null, and the scanner is closed in every case.
            scanner = new Scanner(this.cacheFile, s[11]);
            return scanner.useDelimiter(s[10]).next();
        } catch (Exception ex) {
            Log.verbose(ConfigCache.TAG, s[9] + ex);
            return null;
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
    }

    /**
     * Reads the set under s[6], adds the default-string id and writes it as a JSON array under
     * s[5]; the HashSet keeps a repeated call from adding a duplicate.
     */
    private void recordProcess() {
        final String defaultString = CommonUtils.getDefaultString();
        Log.info(ConfigCache.TAG, s[4] + this.cachedData);
        final Set<String> ids = this.readIdSet(s[6]);
        ids.add(defaultString);
        this.storeValue(s[5], new JSONArray(ids).toString());
    }

    /**
     * Stores the s[18] list under s[20], then checks the s[19] list even if that store throws. The
     * check and update of enabled happen together under the lock, so Apptimize.onDeviceListed runs
     * only on the call that first turns logging on, and it runs outside the lock.
     */
    public void applyResponse(final JSONObject jsonObject) {
        final Set<String> ids = parseIdSet(jsonObject, s[19]);
        try {
            this.storeValue(s[20], new JSONArray(parseIdSet(jsonObject, s[18])).toString());
        } finally {
            if (ids.contains(CommonUtils.getDefaultString())) {
                final boolean newlyEnabled;
                synchronized (this) {
                    newlyEnabled = !this.enabled;
                    this.forceEnabled = true;
                    this.enabled = true;
                }
                if (newlyEnabled) {
                    Apptimize.onDeviceListed();
                }
            }
        }
    }

    private String cacheFileName() {
        if (this.processName.equals("")) {
            return s[14] + CommonUtils.getDefaultString();
        }
        // With a process name, the file name places it before the default-string id, which keeps
        // each process's file apart.
        return s[15] + this.processName + "" + CommonUtils.getDefaultString();
    }

    private String configCacheKey() {
        if (this.processName.equals("")) {
            return s[13];
        }
        return s[12] + this.processName;
    }

    private String fallbackCacheKey() {
        if (this.processName.equals("")) {
            return s[17];
        }
        return s[16] + this.processName;
    }

    public synchronized boolean getEnabled() {
        return this.enabled;
    }

    public String getCachePath(Context ctx) {
        // Uses the same key the constructor used to load the main entry, so the path points at
        // this process's stored config.
        return FileStore.getFile(ctx, configCacheKey()).getAbsolutePath();
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns false and writes nothing while disabled. The prefix shows why logging is on, and
     * force-enabled takes precedence over sandbox; Silent writes nothing but still returns true.
     */
    public boolean log(ApptimizeOptions.LogLevel logLevel, String tag, String message) {
        if (this.getEnabled()) {
            String environmentPrefix;
            if (this.forceEnabled) {
                environmentPrefix = s[23] + CommonUtils.getDefaultString() + s[24];
            } else if (this.sandbox) {
                environmentPrefix = s[21];
            } else {
                environmentPrefix = s[22];
            }
            message = environmentPrefix + message;
            switch (logLevel) {
                case Silent:
                    break;
                case Critical:
                    Log.critical(tag, message);
                    break;
                case Error:
                    Log.error(tag, message);
                    break;
                case Warn:
                    Log.warn(tag, message);
                    break;
                case Info:
                    Log.info(tag, message);
                    break;
                case Debug:
                    Log.debug(tag, message);
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Overwrites the file with data encoded as s[3]; returns false if encoding, opening, writing
     * or closing fails, and true otherwise.
     */
    public synchronized boolean writeCache(String data) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(this.cacheFile);
            byte[] bytes = data.getBytes(s[3]);
            fos.write(bytes, 0, bytes.length);
            fos.flush();
        } catch (IOException e) {
            return false;
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    return false;
                }
            }
        }
        return true;
    }

    public synchronized void clearCache() {
        this.cacheFile.delete();
    }

    public synchronized boolean isActive() {
        // True only when neither opted out nor enabled.
        return !this.optedOut && !this.enabled;
    }

    /**
     * Gives an empty set when nothing is stored; malformed JSON is logged and the ids gathered so
     * far are returned.
     */
    private synchronized Set<String> readIdSet(final String key) {
        final Set<String> ids = new HashSet<String>();
        final String stored = PreferenceStore.getInstance().getString(this.appContext, key, null);
        if (stored != null) {
            try {
                final JSONArray jsonArray = new JSONArray(stored);
                for (int i = 0; i < jsonArray.length(); ++i) {
                    ids.add(jsonArray.getString(i));
                }
            } catch (JSONException ex) {
                Log.error(ConfigCache.TAG, s[8], ex);
            }
        }
        return ids;
    }

    private synchronized void storeValue(String key, String value) {
        PreferenceStore.getInstance().putString(this.appContext, key, value);
    }

    /**
     * A missing or non-array key gives an empty set; an unreadable element is logged and skipped,
     * so the other elements are still kept.
     */
    private static Set<String> parseIdSet(final JSONObject jsonObject, final String key) {
        final Set<String> ids = new HashSet<String>();
        final JSONArray optJSONArray = jsonObject.optJSONArray(key);
        if (optJSONArray != null) {
            for (int i = 0; i < optJSONArray.length(); ++i) {
                try {
                    ids.add(optJSONArray.getString(i));
                } catch (JSONException ex) {
                    Log.error(ConfigCache.TAG, s[7], ex);
                }
            }
        }
        return ids;
    }

    /**
     * Reports the stored config once and then drops it, so a second flush skips it. A non-empty
     * cachedData is reported with its value and ends the call, so the opt-out report happens only
     * when there is none.
     */
    public void flush(final ApptimizeContext apptimizeContext) {
        if (this.config != null) {
            Map<String, String> hashMap = new HashMap<String, String>();
            if (this.config.getValue() != null && this.config.getValue().length() > 0) {
                hashMap.put(s[36], this.config.getValue());
            }
            apptimizeContext.getErrorReporter().report(ErrorCode.STORED_CONFIG, hashMap);
            this.config = null;
        }
        if (this.cachedData != null && this.cachedData.length() != 0) {
            Map<String, String> hashMap = new HashMap<String, String>();
            hashMap.put(s[37], this.cachedData);
            apptimizeContext.getErrorReporter().report(ErrorCode.DISABLED_STATE, hashMap);
            return;
        }
        if (this.optedOut) {
            apptimizeContext.getErrorReporter().report(ErrorCode.DISABLED_STATE);
        }
    }

    /**
     * Passes each file whose name starts with one of three prefixes to FileStore.loadEntry; a null
     * or empty listing does nothing.
     */
    public static void cleanStaleFiles(final Context context, final ApptimizeContext apptimizeContext) {
        final File[] listFiles = FileStore.getDirectory(context).listFiles();
        if (listFiles != null && listFiles.length > 0) {
            for (final File file : listFiles) {
                if (file.getName().startsWith(s[0]) || file.getName().startsWith(s[2]) || file.getName().startsWith(s[1])) {
                    FileStore.loadEntry(context, apptimizeContext, file.getName());
                }
            }
        }
    }

    /**
     * Filled by the static block below before any constructor or method reads it.
     */
    private static final String[] s = new String[38];

    // Strings are kept XOR-encoded and decoded once when the class loads.
    static {
        final String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        for (int i = 0; i < encoded.length; i++) {
            ConfigCache.s[i] = decode(encoded[i]);
        }
    }

    /**
     * Each char is XORed with a key from a five-value cycle chosen by its index modulo 5. For
     * example, index 7 gives 7 % 5 = 2 and key 75; interning lets equal results share one
     * instance.
     */
    private static String decode(String encodedString) {
        final char[] charArray = encodedString.toCharArray();
        for (int j = 0; j < charArray.length; j++) {
            int xor;
            switch (j % 5) {
                case 0:
                    xor = 8;
                    break;
                case 1:
                    xor = 58;
                    break;
                case 2:
                    xor = 75;
                    break;
                case 3:
                    xor = 10;
                    break;
                default:
                    xor = 17;
                    break;
            }
            charArray[j] = (char) (charArray[j] ^ xor);
        }
        return new String(charArray).intern();
    }
}

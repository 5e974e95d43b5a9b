/*
 * Looks up variables and method experiments in the ExperimentManager and enrolls when a value is
 * used. It forwards tracking and attribute calls to the manager, notifying the change observer
 * after attribute updates, and reads SDK settings from a Properties object. Its message and key
 * strings live in a static table filled at class load by a two-step decode, prepare then decode;
 * the allowed-key set and the alias maps are built the same way. The static settings readers throw
 * ConfigurationException for unknown keys or unmapped values.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * ExperimentController wraps the experiment store and reads the SDK settings
 * from a Properties object.
 */
public class ExperimentController {

    // Decoded string constants
    private static final String[] STRINGS = new String[71];
    static {
        // Each slot is decoded on its own. This block runs during class initialisation, before any
        // static method can index the table.
        for (int index = 0; index < STRINGS.length; index++) {
            STRINGS[index] = decode(prepare(""));
        }
    }

    private final static String TAG = ExperimentController.class.getSimpleName();

    private final com.apptimize.ExperimentManager store;
    private final ChangeObserver changeObserver;
    private final ApptimizeContext services;
    private final Context context;
    private final String appKey;
    private final Dispatcher primaryDispatcher;
    private final Dispatcher secondaryDispatcher;
    private final ApptimizeOptions options;
    private final Properties properties;

    static final Set<String> allowedKeys;
    static {
        final Set<String> keys = new HashSet<>();
        keys.add(decode(prepare("")));
        keys.add(decode(prepare("")));
        keys.add(decode(prepare("")));
        keys.add(decode(prepare("")));
        keys.add(decode(prepare("")));
        keys.add(decode(prepare("")));
        keys.add(decode(prepare("")));
        keys.add(decode(prepare("")));
        keys.add(decode(prepare("")));
        keys.add(decode(prepare("")));
        // Wrapped so that readers can test membership but cannot add keys.
        allowedKeys = Collections.unmodifiableSet(keys);

        // Each entry maps a setting value a user may write to the value resolveMappedValue returns
        // for it.
        final Map<String, String> primary = new HashMap<>();
        primary.put(decode(prepare("")), decode(prepare("")));
        primary.put(decode(prepare("")), decode(prepare("")));
        primary.put(decode(prepare("")), decode(prepare("")));
        primary.put(decode(prepare("")), decode(prepare("")));
        primaryAliases = Collections.unmodifiableMap(primary);

        final Map<String, String> secondary = new HashMap<>();
        secondary.put(decode(prepare("")), decode(prepare("")));
        secondary.put(decode(prepare("")), decode(prepare("")));
        secondary.put(decode(prepare("")), decode(prepare("")));
        secondary.put(decode(prepare("")), decode(prepare("")));
        secondaryAliases = Collections.unmodifiableMap(secondary);
    }

    /**
     * Accepted values of the primary mapped setting and what each one stands for
     */
    final static Map<String, String> primaryAliases;

    /**
     * Accepted values of the secondary mapped setting and what each one stands for
     */
    final static Map<String, String> secondaryAliases;

    public static String defaultSetting = decode(prepare(""));

    // the attributes that the SDK's own settings (the user id) are kept in
    static final RefreshTrigger namespace = RefreshTrigger.USER;

    /**
     * Collaborators are stored as given and none is null-checked here; only the change observer is
     * checked, by the attribute setters that use it.
     */
    public ExperimentController(
            com.apptimize.ExperimentManager store,
            ChangeObserver changeObserver,
            ApptimizeContext services,
            Context context,
            String appKey,
            Dispatcher primaryDispatcher,
            Dispatcher secondaryDispatcher,
            ApptimizeOptions options,
            Properties properties) {

        this.store = store;
        this.changeObserver = changeObserver;
        this.services = services;
        this.context = context;
        this.appKey = appKey;
        this.primaryDispatcher = primaryDispatcher;
        this.secondaryDispatcher = secondaryDispatcher;
        this.options = options;
        this.properties = properties;

        if (ApptimizeContext.debugMode) {
            Log.debugMode = !Log.debugMode;
        }
    }

    /**
     * Resolves which method to run on the test object: the variable's method name when info is
     * given, otherwise a fixed name from the table. If that method is not found, one alternative
     * spelling is tried. Any failure to find or validate the method runs the baseline and returns
     * null. A RuntimeException thrown by the chosen method or by the baseline is returned instead
     * of thrown, leaving the caller to decide whether to rethrow.
     */
    public static RuntimeException runTestMethod(ApptimizeTest target, MethodVariable info, String reason, final com.apptimize.ExperimentManager experimentManager) {
        final boolean debugMode = ApptimizeContext.debugMode;
        String methodName = STRINGS[27];
        String displayMethodName;

        try {
            if (null != info) {
                methodName = info.getMethodName();
            }

            // Search for equivalent method
            displayMethodName = methodName;
            Method targetMethod;
            // getMethod finds only public methods, inherited ones included, taking no parameters.
            try {
                targetMethod = target.getClass().getMethod(methodName);
            } catch (NoSuchMethodException originalException) {
                targetMethod = null;
                String resolvedName = null;

                // Try alternative spellings of the method name
                if(methodName.contains(STRINGS[43])){
                    resolvedName = methodName.replace(STRINGS[20], STRINGS[23]);
                }
                else if(methodName.contains(STRINGS[33])){
                    // In this branch the warning below reports the rewritten name, while the first
                    // branch keeps the original name in the message.
                    resolvedName = methodName.replace(STRINGS[32], STRINGS[41]);
                    displayMethodName = resolvedName;
                }
                if(null != resolvedName){
                    try {
                        targetMethod = target.getClass().getMethod(resolvedName);
                        // methodName changes only once the alternative is found, so later messages
                        // name the method actually run.
                        methodName = resolvedName;
                    } catch (NoSuchMethodException ignored) {
                    }
                }

                if(null == targetMethod){
                    Log.warn(TAG, new StringBuilder(STRINGS[36]).append(displayMethodName).append(STRINGS[25]).append(reason).append(STRINGS[29]).toString());
                    methodName = STRINGS[17];
                    // The baseline runs when no method matches; returning null signals that there
                    // is no error to hand back.
                    target.baseline();
                    return null;
                }

            }

            if (null != info) {
                Log.debug(TAG, new StringBuilder(STRINGS[18]).append(reason).append(STRINGS[28]).append(methodName).append(STRINGS[37]).toString());
            }

            // Verify method is valid:
            for (Class<?> exception : targetMethod.getExceptionTypes()) {
                // isAssignableFrom is true for RuntimeException and its subclasses, so any checked
                // exception in the throws clause rejects the method.
                if (!RuntimeException.class.isAssignableFrom(exception)) {
                    // The declared exception is not a runtime exception.
                    Log.warn(TAG, new StringBuilder(STRINGS[46]).append(methodName).append(STRINGS[39]).append(reason).append(STRINGS[31]).toString());
                    methodName = STRINGS[34];
                    target.baseline();
                    return null;
                }
                if (debugMode) {
                    break;
                }
            }

            // Enrollment happens only when a variable drove the choice and a manager is present,
            // and only after validation, so a rejected method never enrolls.
            if (null != info && null != experimentManager) {
                experimentManager.enrollByKey(VariableNames.compose(STRINGS[16], null, reason));
            }

            try {
                // No arguments are passed, matching the zero-parameter lookup above.
                targetMethod.invoke(target);

            } catch (IllegalAccessException ex) {
                Log.error(TAG, new StringBuilder(STRINGS[30]).append(methodName).append(STRINGS[35]).append(reason).append(STRINGS[26]).toString(), ex);
                methodName = STRINGS[42];
                target.baseline();
                return null;

            } catch (InvocationTargetException ex) {
                // Only unchecked causes are handed back; a checked or Error cause is logged and
                // the method falls through to return null.
                if (ex.getCause() instanceof RuntimeException) {
                    Log.error(TAG, new StringBuilder(STRINGS[19]).append(methodName).append(STRINGS[44]).append(reason).append(STRINGS[22]).toString(), ex);
                    return (RuntimeException) ex.getCause();
                } else {
                    Log.error(TAG, new StringBuilder(STRINGS[38]).append(methodName).append(STRINGS[21]).append(reason).append(STRINGS[15]).toString(), ex);
                }
            }
        } catch (final RuntimeException e) {
            Log.error(TAG, new StringBuilder(STRINGS[40]).append(methodName).append(STRINGS[24]).append(reason).append(STRINGS[45]).toString(), e);

            return e;
        }

        return null;
    }

    /**
     * Looks up the variable under the composed name. Only a MethodVariable supplies a method name;
     * an absent variable or one of another kind leaves info null, so runTestMethod uses its
     * default name and skips enrollment. If the lookup itself throws, the baseline runs directly,
     * runTestMethod is not called, and a RuntimeException from the baseline is returned.
     */
    public RuntimeException runTest(String reason, ApptimizeTest target) {
        MethodVariable info = null;
        try {
            final String name = VariableNames.compose(STRINGS[4], null, reason);
            final Variable var = store.lookupValue(name);

            if (null == var) {
                Log.verbose(TAG, new StringBuilder(STRINGS[3]).append(reason).append(STRINGS[7]).toString());
                if (ApptimizeContext.debugMode) {
                    // The experiment is not a method experiment.
                    Log.debug(TAG, new StringBuilder(STRINGS[5]).append(reason).append(STRINGS[6]).toString());
                }
            } else if (var instanceof MethodVariable) {
                info = (MethodVariable)var;
            } else {
                // The experiment is not a method experiment.
                Log.debug(TAG, new StringBuilder(STRINGS[5]).append(reason).append(STRINGS[6]).toString());
            }
        } catch (Exception ex) {
            Log.error(TAG, STRINGS[8], ex);

            try {
                target.baseline();
                return null;
            } catch (final RuntimeException e) {
                return e;
            }
        }

        return runTestMethod(target, info, reason, store);
    }

    public com.apptimize.ExperimentManager getStore() {
        return store;
    }

    public ChangeObserver getChangeObserver() {
        return changeObserver;
    }

    public ApptimizeCore getCore() {
        return services.getCore();
    }

    public void remove(String experimentName) {
        // The name is recorded as an event through the manager's trackEvent.
        store.trackEvent(experimentName);
    }

    public void setDoubleValue(String name, double value) {
        // A plain pass-through: setDoubleValue records a value and recordDouble an increment on
        // the manager.
        store.trackValue(name, value);
    }

    public void recordDouble(String name, double value) {
        store.trackIncrement(name, value);
    }

    public void trackEvent(String name, EventType type, Map<String, Object> args) {
        // A HashMap copy, so later caller changes do not reach the manager; args must be non-null
        // because the copy constructor reads it.
        final Map<String, Object> params = new HashMap<>(args);
        store.trackEventWithAttributes(name, type, params);
    }

    /**
     * Returns the stored value only after three checks pass: a stored variable exists, its type
     * equals the declared type, and, when the var has a secondary key, the stored variable is
     * keyed with an equal key. Each mismatch logs, reports VARIABLE_MISMATCH and yields the
     * default. A missing variable yields the default without a report. Enrollment comes only after
     * all checks pass, and happens even for a variable flagged to use the default.
     */
    @SuppressWarnings("unchecked")
    public <T> T getVariableValue(ApptimizeVar<T> var) {
        final boolean debugMode = ApptimizeContext.debugMode;
        final T defaultValue = (T) VarAccessor.getDefaultValue(var);
        final String name = VarAccessor.getName(var);
        final Variable experiment = store.lookupValue(name);

        // Free exit if the value hasn't been set yet.
        if (experiment == null) {
            Log.verbose(TAG, new StringBuilder(STRINGS[59]).append(VariableNames.describe(name)).append(STRINGS[54]).toString());
            return defaultValue;
        }

        // First checker: type
        if (!experiment.getType().equals(VarAccessor.getType(var))) {
            Log.warn(TAG, new StringBuilder(STRINGS[57]).append(VariableNames.describe(name)).append(STRINGS[60]).append(experiment.getType()).append(STRINGS[56]).toString());
            services.getErrorReporter().report(Issue.VARIABLE_MISMATCH);
            return defaultValue;
        }

        // Second checker: secondary value
        final String secondaryValue = VarAccessor.getKey(var);
        // A var without a key skips this check, even when the stored variable is keyed.
        if (secondaryValue != null) {
            if (!(experiment instanceof KeyedVariable)) {
                Log.warn(TAG, new StringBuilder(STRINGS[62]).append(VariableNames.describe(name)).append(STRINGS[55]).toString());
                services.getErrorReporter().report(Issue.VARIABLE_MISMATCH);
                return defaultValue;
            }
            KeyedVariable keyValuePair = (KeyedVariable) experiment;
            String keyValue = keyValuePair.getKey();
            if (!secondaryValue.equals(keyValue)) {
                Log.warn(TAG, new StringBuilder(STRINGS[53]).append(VariableNames.describe(name)).append(STRINGS[63]).append(keyValue).append(STRINGS[61]).toString());
                services.getErrorReporter().report(Issue.VARIABLE_MISMATCH);
                return defaultValue;
            }
        }

        store.enrollByKey(name);

        final T result;
        // Outside debug mode a variable flagged to use the default returns the caller's default
        // rather than its stored value, though it was still enrolled above.
        if (experiment.usesDefault() && !debugMode) {
            // just return the default value
            result = defaultValue;
        } else {
            // The type check above is what keeps this unchecked cast consistent with T.
            result = (T) experiment.getValue();
        }

        Log.debug(TAG, new StringBuilder(STRINGS[58]).append(VariableNames.describe(name)).append(STRINGS[52]).append(result).append("").toString());

        if (Log.debugMode) {
            ApptimizeContext.debugMode = !debugMode;
        }

        return result;
    }

    public void putValue(String key, Object value) {
        store.setAttribute(key, value);
        // Each attribute setter updates the manager first and notifies the observer, if one is
        // set, afterwards, so observers see the new values.
        ChangeObserver changeObserver = getChangeObserver();
        if (null != changeObserver) {
            changeObserver.onValuesChanged();
        }
    }

    public void putTargetValue(RefreshTrigger target, String key, Object value) {
        store.setAttributeFor(target, key, value);
        ChangeObserver changeObserver = getChangeObserver();
        if(null != changeObserver){
            changeObserver.onValuesChanged();
        }
    }

    public void putTargetValues(RefreshTrigger target, Map<String,Object> values) {
        // Same update-then-notify order as putValue, with the whole map passed to the manager at
        // once.
        store.onTrigger(target, values);
        ChangeObserver changeObserver = getChangeObserver();
        if(null != changeObserver){
            changeObserver.onValuesChanged();
        }
    }

    public void clearTarget(RefreshTrigger target) {
        // The single-argument onTrigger is used here, and observers are still notified.
        store.onTrigger(target);
        ChangeObserver changeObserver = getChangeObserver();
        if(null != changeObserver){
            changeObserver.onValuesChanged();
        }
    }

    public Map<String,Object> getTargetValues(RefreshTrigger target) {
        return store.getAttributesFor(target);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return store.getTestInfo();
    }

    public Map<Long, Map<String, Object>> getTimestampedValues() {
        return store.getExperimentDetails();
    }

    public String getSessionId() {
        return store.getSessionId();
    }

    public void addRunListener(Apptimize.OnExperimentRunListener listener){
        store.setRunListener(listener);
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener){
        store.addProcessedListener(listener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener){
        store.removeProcessedListener(listener);
    }

    /**
     * Rejects the whole set on the first key that is missing from allowedKeys or has a null value.
     * Each accepted value is trimmed in place, so callers see trimmed values afterwards.
     * propertyNames includes keys from defaults, so those must be allowed too.
     */
    public static void validateProperties(Properties properties) {
        final boolean debugMode = ApptimizeContext.debugMode;
        Enumeration<?> iterator = properties.propertyNames();
        while (iterator.hasMoreElements()) {
            String key = (String) iterator.nextElement();
            String value = properties.getProperty(key);

            // getProperty returns null for a value that is not a String, so such an entry is
            // rejected here.
            if (null == value || !allowedKeys.contains(key)) {
                throw new ConfigurationException(new StringBuilder(STRINGS[64]).append(key).toString());
            }

            properties.setProperty(key, value.trim());
            if (debugMode) {
                break;
            }
        }
    }

    public static String readEnvironment(Properties properties) {
        if (properties.containsKey(STRINGS[1])) {
            return properties.getProperty(STRINGS[2]);
        }

        // Without the direct key, the value comes through the alias map, and is null when the
        // mapped key is also absent.
        return resolveMappedValue(properties, STRINGS[0], primaryAliases);
    }

    public static String readRegion(Properties properties) {
        if (properties.containsKey(STRINGS[65])) {
            return properties.getProperty(STRINGS[66]);
        }

        // Same pattern as readEnvironment, using its own keys and the secondary alias map.
        return resolveMappedValue(properties, STRINGS[67], secondaryAliases);
    }

    public static String readOptionalValue(Properties properties) {
        if (properties.containsKey(STRINGS[9])) {
            return properties.getProperty(STRINGS[10]);
        }

        return null;
    }

    /**
     * An absent key gives null. A present value must exactly match one alias key, case included,
     * or a ConfigurationException naming the key and value is thrown. Values are trimmed only if
     * validateProperties ran first.
     */
    private static String resolveMappedValue(Properties properties, String key, Map<String, String> aliases) {
        if (properties.containsKey(key)) {
            String value = properties.getProperty(key);

            if (!aliases.containsKey(value)) {
                throw new ConfigurationException(new StringBuilder(STRINGS[13]).append(key).append(STRINGS[14]).append(value).toString());
            }

            return aliases.get(value);
        }

        return null;
    }

    /**
     * Returns null unless readRegion resolves a value and the interval setting is present;
     * readRegion's own ConfigurationException for an unmapped value propagates. A present value is
     * parsed as a long, so 500 becomes 3000 and 5000 stays 5000. A value that does not parse,
     * including one with surrounding spaces, throws ConfigurationException.
     */
    public static Long getPollInterval(Properties properties) {
        if (null == readRegion(properties)) {
            return null;
        }

        // Read the interval, raised to at least 3000
        String strInterval = properties.getProperty(STRINGS[69]);
        if (null != strInterval) {
            try {
                Long interval = Long.parseLong(strInterval);
                if (null == interval) {
                    return null;
                } else if (interval < 3000) {
                    interval = 3000L;
                    Log.info(TAG, STRINGS[68]);
                }
                return interval;
            } catch (NumberFormatException ex) {
                throw new ConfigurationException(STRINGS[70]);
            }
        }

        return null;
    }

    /**
     * Same rules as getPollInterval with its own key and messages: "-1" parses and is raised to
     * 3000, while "abc" throws.
     */
    public static Long getRefreshInterval(Properties properties) {
        if (null == readRegion(properties)) {
            return null;
        }

        // Read the interval, raised to at least 3000
        String strInterval = properties.getProperty(STRINGS[49]);
        if (null != strInterval) {
            try {
                Long interval = Long.parseLong(strInterval);
                if (null == interval) {
                    return null;
                }
                else if (interval < 3000) {
                    interval = 3000L;
                    Log.info(TAG, STRINGS[51]);
                }
                return interval;
            } catch (NumberFormatException ex) {
                throw new ConfigurationException(STRINGS[50]);
            }
        }

        return null;
    }

    /**
     * Three-state: null when absent, otherwise Boolean.valueOf, which is true only for "true" in
     * any case, so "yes" reads as false.
     */
    public static Boolean readOptionalBoolean(Properties properties){
        String value = properties.getProperty(STRINGS[48]);
        if(null != value){
            return Boolean.valueOf(value);
        }
        return null;
    }

    public static String getRawValue(Properties properties) {
        return properties.getProperty(STRINGS[12]);
    }

    /**
     * Absent counts as false; a present value is parsed as in readOptionalBoolean.
     */
    public static boolean isFeatureEnabled(Properties properties) {
        String value = properties.getProperty(STRINGS[11]);
        if (null != value) {
            return Boolean.valueOf(value);
        }
        return false;
    }

    /**
     * Same parsing and default as isFeatureEnabled, with its own key.
     */
    public static boolean isLoggingEnabled(Properties properties) {
        String value = properties.getProperty(STRINGS[47]);
        if (null != value) {
            return Boolean.valueOf(value);
        }
        return false;
    }

    /**
     * The primary queue is flushed before the secondary; an exception from the first leaves the
     * second unflushed.
     */
    public void flushQueues() {
        primaryDispatcher.getQueue().flush();
        secondaryDispatcher.getQueue().flush();
    }

    public Context getContext() { return this.context; }
    public String getAppKey() { return this.appKey; }
    public ApptimizeOptions getOptions() { return this.options; }
    public Properties getProperties() { return this.properties; }

    /**
     * Skips the manager lookup that runTest does; because the variable is built here,
     * runTestMethod still enrolls through the store.
     */
    public RuntimeException runTestWithValue(ApptimizeTest target, String reason, String value) {
        return runTestMethod(target, new MethodVariable(reason, value, false, null, null), reason, store);
    }

    // First step of decoding a string constant: a single character is masked
    private static char[] prepare(String text) {
        char[] chars = text.toCharArray();
        int length;
        if (chars.length == 0) return chars;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x6c;
        return chars;
    }

    // Second step of decoding a string constant: every character is xored with a rotating key
    private static String decode(char[] chars) {
        int index = 0;
        // The guard keeps an empty array from being indexed. The result is interned, so equal
        // decoded strings are one shared object.
        if (chars.length > 0)
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 33;
                    break;
                case 3:
                    key = 66;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
}

package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AppEnvironment
{
    public static final String tag;

    private static final Set<String> expectedCertTokens;
    private static Boolean validSignatureCache;
    private static String cachedSystemProperty;

    public static String getStoredValue(final Context ctx, ApptimizeContext apptimizeContext)
    {
        final Context appContext = ctx.getApplicationContext();
        final AtomicReference<String> value = new AtomicReference<String>(null);

        value.set(PreferenceStore.getInstance().getString(appContext, stringTable[9], null));
        if (value.get() == null) {
            PreferenceStore.getInstance().runWithContext(appContext, new StoredValueReader(value, appContext));
        }
        return value.get();
    }

    public static boolean isOnMainThread()
    {
        return (Looper.getMainLooper() == Looper.myLooper());
    }

    /**
     * Returns whether the APK signature is valid. The result is computed once and cached.
     *
     * @return true if the app's signature is valid, false otherwise
     */
    public synchronized static boolean isSignatureValid(final Context context, ApptimizeContext apptimizeContext)
    {
        if (validSignatureCache == null) {
            validSignatureCache = verifyAppSignature(context, apptimizeContext);
        }

        return validSignatureCache;
    }

    /**
     * Returns whether the APK signature is valid. To do this, we grab the app's certificates and check
     * whether one of them contains all of the expected subject tokens.
     *
     * @return true if the app's signature is valid, false otherwise
     */
    private static boolean verifyAppSignature(final Context context, ApptimizeContext apptimizeContext)
    {
        // Debuggable apps are always accepted.
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        if ((applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }

        // Grab the app's signatures.  There are generally at least 1 of these and can be more.
        final PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (final PackageManager.NameNotFoundException e) {
            // We can't even fetch the package info.  We can't check.  Fail.
            Log.error(tag, stringTable[4], e);
            return false;
        }

        final CertificateFactory certificateFactory;
        try {
            certificateFactory = CertificateFactory.getInstance(stringTable[1]);
        } catch (final CertificateException e) {
            Log.error(tag, stringTable[3], e);
            return false;
        }

        // Check each of the package's signatures against the expected certificate tokens.
        for (Signature sig : packageInfo.signatures) {
            try {
                // Generate an X509Certificate from the signature object and split its subject name into tokens.
                final X509Certificate certificate = (X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(sig.toByteArray()));

                // A partial match is enough: each of the expected tokens has to be present in the subject
                final Set<String> decodedCertTokens = new HashSet<String>(Arrays.asList(certificate.getSubjectX500Principal().getName().split("")));
                if (decodedCertTokens.containsAll(expectedCertTokens)) {
                    return true;
                }
                else if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && apptimizeContext != null) {
                    // Report the unexpected certificate
                    apptimizeContext.getErrorReporter().report(ErrorCode.UNEXPECTED_CERTIFICATE, new CertificateDetails(certificate));
                }
            } catch (CertificateException e) {
                Log.warn(tag, stringTable[2], e);
            }
        }
        return false;
    }

    public static String getDeviceName(final ApptimizeOptions apptimizeOptions, final String secretLabel)
    {
        final String name;
        // Use a custom name if supplied by user options
        if (apptimizeOptions.getDeviceName() != null) {
            name = apptimizeOptions.getDeviceName();
        }
        // Otherwise, default to <device model> + first 6 of labelled value
        else {
            name = Build.MODEL + " " + secretLabel.substring(0, 6);
        }
        return name;
    }

    public static JSONObject buildDeviceInfo(Context context, boolean devBuild)
    {
        JSONObject info = new JSONObject();
        try {
            info.put(stringTable[28], stringTable[27]);
            info.put(stringTable[29], stringTable[30]);
            info.put(stringTable[25], Build.VERSION.RELEASE);
            info.put(stringTable[26], devBuild);
            info.put(stringTable[31], getAppVersionName(context));
        } catch (JSONException e) {
            throw rethrowUnchecked(e);
        }
        return info;
    }

    /**
     * Fallback value read from the Java system properties.
     */
    public static String getSystemProperty()
    {
        return System.getProperty(stringTable[23], stringTable[24]);
    }

    /**
     * Returns a string to be used as an identifier for this device. The value is cached after the first lookup.
     */
    public static String readHardwareId(ApptimizeContext apptimizeContext)
    {
        if (cachedSystemProperty != null) {
          return cachedSystemProperty;
        }

        // Try a reflective lookup first, then an external command, then the Java system properties.
        final Class<?> systemPropertiesClass;
        final Method systemPropertiesGetMethod;
        try {
            systemPropertiesClass = Class.forName(stringTable[41]);
            systemPropertiesGetMethod = systemPropertiesClass.getMethod(stringTable[39], String.class);

            cachedSystemProperty = (String)systemPropertiesGetMethod.invoke(null, stringTable[36]);
            return cachedSystemProperty;
        } catch (final ClassNotFoundException e) {
            Log.debug(tag, stringTable[35], e);
        } catch (final NoSuchMethodException e) {
            Log.debug(tag, stringTable[42], e);
        } catch (final IllegalAccessException e) {
            Log.info(tag, stringTable[38], e);
        } catch (final InvocationTargetException e) {
            Log.info(tag, stringTable[34], e);
        }

        try {
            final Process machineIdProcess = Runtime.getRuntime().exec(stringTable[37]);
            try (final BufferedReader machineIdBufferedReader = new BufferedReader(
                    new InputStreamReader(machineIdProcess.getInputStream()))) {
                cachedSystemProperty = machineIdBufferedReader.readLine();
            } finally {
                machineIdProcess.destroy();
            }
            if (cachedSystemProperty != null) {
                return cachedSystemProperty;
            }
        } catch (final IOException e) {
            Log.info(tag, stringTable[40], e);
        }

        apptimizeContext.getErrorReporter().report(ErrorCode.DEVICE_ID_FALLBACK);
        cachedSystemProperty = getSystemProperty();
        return cachedSystemProperty;
    }

    /**
     * Checks the device identifier against a known prefix, excluding one value and the simulator identifiers.
     */
    public static boolean isEmulatedDevice(ApptimizeContext apptimizeContext)
    {
        final String hardwareId = readHardwareId(apptimizeContext);
        return (hardwareId.startsWith(stringTable[11])
                && (!(hardwareId.equals(stringTable[10]))))
                && !isSimulatorDevice(apptimizeContext);
    }

    /**
     * Checks the device identifier against a known value or prefix.
     */
    public static boolean isSimulatorDevice(ApptimizeContext apptimizeContext)
    {
        final String hardwareId = readHardwareId(apptimizeContext);
        return (hardwareId.equals(stringTable[7])
                || hardwareId.startsWith(stringTable[6]));
    }

    /**
     * Checks whether the device identifier ends with a known suffix.
     */
    public static boolean isDevBuild(ApptimizeContext apptimizeContext)
    {
        final String hardwareId = readHardwareId(apptimizeContext);
        return hardwareId.endsWith(stringTable[12]);
    }

    /**
     * Checks whether the device identifier equals a known value.
     */
    public static boolean isDeviceType(ApptimizeContext apptimizeContext)
    {
        final String hardwareId = readHardwareId(apptimizeContext);
        return hardwareId.equals(stringTable[8]);
    }

    /**
     * Creates a config with an empty app key; on API 14 and later it is completed by ClientConfigFactory.
     */
    public static ClientConfig createConfig(Context context)
    {
        final ClientConfig config = new ClientConfig();

        ClientConfig.setAppKey(config, "");

        final boolean atLeastApi14 = (Build.VERSION.SDK_INT >= 14);
        if (!atLeastApi14) {
            return config;
        }
        else {
            return ClientConfigFactory.build(context, config);
        }
    }

    public static boolean runIntegrityCheck(final Context context, final String appKey, final ClientConfig config, final SynchronousHttpsClient synchronousHttpsClient, ApptimizeContext apptimizeContext)
    {
        if (PreferenceStore.getInstance().getBoolean(context, stringTable[16], false)) {
            Log.info(tag, stringTable[15]);
            return true;
        }

        final String correctAppKey = ClientConfig.getAppKey(config);

        // Compare 'correctAppKey' to 'appKey'. This way we can make sure user didn't replace the app key
        if (correctAppKey.length() < 12 || !appKey.endsWith(correctAppKey.substring(0, 12))) {
            return false;
        }

        final AtomicBoolean integrityCheckSucceeded = new AtomicBoolean(false);
        final Future<?> integrityCheckFuture = ThreadPool.executor.submit(new IntegrityCheckTask(correctAppKey, synchronousHttpsClient, context, apptimizeContext, integrityCheckSucceeded));
        try {
            integrityCheckFuture.get();
        } catch (final InterruptedException e) {
            // Fail fast if our thread was interrupted while it was waiting for the task to complete.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (final ExecutionException e) {
            // There was an exception in running our task.
            throw new RuntimeException(e);
        }

        // If the integrity check succeeded, store that in preferences.
        if (integrityCheckSucceeded.get()) {
            PreferenceStore.getInstance().putBoolean(context, stringTable[14], true);
            return true;
        }
        else {
            Log.critical(tag, stringTable[13] + correctAppKey);
            return false;
        }
    }

    public static boolean isMainProcess(Context context)
    {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            String mainProcess = pi.applicationInfo.processName;

            String currentProcess = getCurrentProcessName(context);
            return mainProcess.equals(currentProcess);
        }
        catch (final PackageManager.NameNotFoundException e) {
            Log.warn(tag, stringTable[5]);
            return false;
        }
    }

    public static boolean hasRemoteActivity(Context context)
    {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo.activities == null) {
                return false;
            }
            for (final ActivityInfo activityInfo : packageInfo.activities) {
                if (!activityInfo.processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
            }
            return false;
        }
        catch (PackageManager.NameNotFoundException e) {
            // Package info is unavailable; assume an activity may run in a separate process.
            Log.warn(tag, stringTable[0]);
            return true;
        }
    }

    public static String getCurrentProcessName(Context context)
    {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(stringTable[19]);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        if (procInfos == null) {
            Log.verbose(tag, stringTable[17]);
            return "";
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
            if (procInfo.pid == android.os.Process.myPid()) {
                return procInfo.processName;
            }
        }

        Log.verbose(tag, stringTable[18]);
        return "";
    }

    public static String getServiceProcessName(Context context, String serviceName)
    {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (packageInfo != null && packageInfo.services != null) {
                for (ServiceInfo serviceInfo : packageInfo.services) {
                    if (serviceInfo.name != null && serviceInfo.name.equals(serviceName)) {
                        return serviceInfo.processName;
                    }
                }
            }
            Log.verbose(tag, stringTable[22] + serviceName + stringTable[21]);
            return "";
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.warn(tag, stringTable[20]);
            return "";
        }
    }

    public static String getAppVersionName(final Context context)
    {
        try {
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            Log.info(tag, stringTable[33], e);
            return stringTable[32];
        }
    }

    /**
     * @return The manufacturer, with its first letter upper-cased, followed by the model.
     */
    public static String getDeviceDescription()
    {
        String manufacturer = Build.MANUFACTURER;
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }
        return manufacturer + " " + Build.MODEL;
    }

    public static String getSdkVersion()
    {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    /**
     * @return True if the given Activity has an ApptimizeExplicitlyEnabled annotation, false otherwise.
     */
    public static boolean isExplicitlyEnabled(Activity activity) {
        return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final String stringTable[];

    static {
        // Each entry is decoded by XOR-ing its characters with a repeating five-value key.
        String encoded[] = new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", ""
        };
        String x[] = new String[46];
        for (int i = 0; i < encoded.length; i++) {
            char c[] = encoded[i].toCharArray();
            for (int i1 = 0; i1 < c.length; i1++) {
                char c1 = c[i1];
                switch (i1 % 5) {
                    case 0:
                        c1 = (char)(c1 ^ 0x74);
                        break;

                    case 1:
                        c1 = (char)(c1 ^ 0x58);
                        break;

                    case 2:
                        c1 = (char)(c1 ^ 0x28);
                        break;

                    case 3:
                        c1 = (char)(c1 ^ 0x44);
                        break;

                    default:
                        c1 = (char)(c1 ^ 0x32);
                        break;
                }
                c[i1] = c1;
            }
            x[i] = new String(c).intern();
        }
        stringTable = x;
        tag = (com.apptimize.AppEnvironment.class).getSimpleName();
        expectedCertTokens = new HashSet<String>(Arrays.asList(new String[] {
                stringTable[45], stringTable[43], stringTable[44]
        }));
        validSignatureCache = null;
        cachedSystemProperty = null;
    }
}

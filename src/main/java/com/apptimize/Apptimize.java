/*
 * Holds the SDK's shared static state and the public API that the app calls. Under lock,
 * initialize() builds every part once, from the application found through
 * ActivityThread.currentApplication: the context and core, activity tracking, storage and event
 * sending, the API client and key check, the experiment manager and controller, view tracking, the
 * configuration fetch, and the editor connection when one is configured. Each public call first
 * checks that its part exists and that calls are not refused; otherwise it does nothing or returns
 * a default. setCustomerUserId and setOffline queue their work as tasks.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Executors;

/** The SDK's entry point: its start and the state that its tasks share. */
public class Apptimize {
    /**
     * Guards initialize and onDeviceListed so that they never run at the same time.
     */
    static final Object lock = new Object();
    static final String logTag = Apptimize.class.getSimpleName();
    /**
     * offlineMode is copied into the connectivity monitor only when initialize runs.
     */
    static boolean debugEnabled, offlineMode;
    static ConfigCache stateChecker;
    static ExperimentManager dataStore;
    static ExperimentController manager;
    static ConnectivityMonitor runtime;
    /**
     * Values set before the start; initialize takes the user id from the defaultSetting key,
     * copies every entry into the data store's attributes and then clears the map.
     */
    static final java.util.Map<String, Object> pendingValues = new java.util.HashMap<>();

    public interface OnExperimentRunListener {
        void onExperimentRun(String testName, String variantName, boolean firstRun);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    static ApptimizeContext context;
    static ActivityTracker activityTracker;
    static ActivityRunner activityRunner;
    static EventSender eventSender;
    static ApiClient apiClient;
    static ViewHandlerRegistry viewRegistry;
    static ServerConnection editorConnection;

    /**
     * Starts the SDK in the running app: creates its parts and connects them. A part that fails is logged and the
     * others start; a second call does nothing.
     */
    public static void initialize() {
        synchronized (lock) {
            // A non-null context means an earlier call got this far; a failed application lookup
            // returns before the context is set, so a later call tries again.
            if (context != null) {
                return;
            }
            final Application app;
            try {
                // Reflection on ActivityThread gives the running Application without the app
                // passing one in; any reflective failure is logged and leaves the SDK unstarted.
                app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                Log.error(logTag, "no running application", e);
                return;
            }
            final ApptimizeOptions options = new ApptimizeOptions();
            final ApptimizeConfig config = new ApptimizeConfig();
            final ApptimizeCore core = new ApptimizeCore(config);
            runtime = new ConnectivityMonitor(app);
            runtime.setOffline(offlineMode);
            context = new ApptimizeContext(options, config, core, runtime);
            // The core is initialized and then started inside one task, in that order.
            TaskRunner.run(logTag, new Runnable() {
                public void run() {
                    core.initialize(app);
                    core.start();
                }
            });
            final LifecycleDispatcher lifecycleDispatcher = new LifecycleDispatcher(app);
            stateChecker = new ConfigCache(app, context, true, false);
            activityTracker = new ActivityTracker(lifecycleDispatcher, context, stateChecker);
            activityRunner = new ActivityRunner();
            // Activity resumes and destroys reach the runner, which keeps track of the current
            // activity for view work.
            lifecycleDispatcher.register(new LifecycleCallbacks() {
                public void onActivityResumed(Activity activity) {
                    activityRunner.onActivityResumed(activity);
                }

                public void onActivityDestroyed(Activity activity) {
                    activityRunner.onActivityDestroyed(activity);
                }
            });
            TaskRunner.run(logTag, new Runnable() {
                public void run() {
                    // Created for its constructor's effects with the app's class loader; the
                    // reference is not kept.
                    new ActivityLifecycleTracker(app.getClassLoader());
                }
            });

            final StorageProvider storage = new StorageProvider(new LocalDatabase(app, "apptimize.db"));
            final PendingEventBuffer pendingEvents = PendingEventBuffer.start(storage, context, Executors.newSingleThreadScheduledExecutor());
            final SnapshotStore snapshotStore = new SnapshotStore(new NetworkFactory(config.apiUrl + "/entries"), context);
            final String deviceId = AppEnvironment.getStoredValue(app, context);
            // The user id set before the start, if any; otherwise null.
            final String userId = (String) pendingValues.get(SettingKeys.defaultSetting);
            final FilterSet filterSet = new FilterSet();
            eventSender = new EventSender(storage, new IdentityProvider(deviceId, filterSet), snapshotStore, new SenderRegistry(),
                    context, pendingEvents, context.getDispatcher());

            final ClientConfig clientConfig = AppEnvironment.createConfig(app);
            final String appKey = ClientConfig.getAppKey(clientConfig);
            apiClient = new ApiClient(config, new Random(), new DeviceInfo(AppEnvironment.getAppVersionName(app)), appKey, context, runtime);
            // Passed to the experiment manager; refused() then checks the manager's isDisabled
            // flag before each public call.
            final boolean keyRefused = !AppEnvironment.runIntegrityCheck(app, appKey, clientConfig, new SynchronousHttpsClient(), context);

            final StatsTracker stats = new StatsTracker();
            final Lifecycle lifecycle = new Lifecycle(activityTracker);
            final File files = app.getFilesDir();
            dataStore = new ExperimentManager(new StateStore(new Storage(new File(files, "apptimize-state.json")), context, true),
                    eventSender, snapshotStore, stats, filterSet, new AttributeSource(deviceId, filterSet, new HashMap<String, Boolean>()),
                    lifecycle, new Sampler(), null, null, new ValueLookup(new HashMap<String, Object>()), userId, appKey,
                    new HashMap<String, Object>(), new HashMap<String, Object>(), new Storage(new File(files, "apptimize-ids.json")),
                    new Storage(new File(files, "apptimize-requests.json")), lifecycle, new EventBus(context, stats, config.apiUrl + "/upload"),
                    app, context, new MetadataSource(new ConfigModel(new ArrayList<Experiment>(), new HashMap<String, String>())), keyRefused, false);
            // Values collected before the start are applied in the controller's namespace now that
            // the store exists.
            for (Map.Entry<String, Object> pending : pendingValues.entrySet()) {
                dataStore.setAttributeFor(ExperimentController.namespace, pending.getKey(), pending.getValue());
            }
            pendingValues.clear();
            final Dispatcher dispatcher = new Dispatcher(pendingEvents);
            // Whenever the observer fires, it refreshes the data store with two empty maps.
            manager = new ExperimentController(dataStore, new ChangeObserver(new Runnable() {
                public void run() {
                    dataStore.refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
                }
            }), context, app, appKey, dispatcher, dispatcher, options, new Properties());

            final ViewTracker viewTracker = new ViewTracker();
            AutoCompleteHooks.registerProperties(viewTracker);
            viewRegistry = new ViewHandlerRegistry(app.getClassLoader(), viewTracker, activityRunner, new PluginHost(dataStore), context);
            // Two-way link: the registry is created with the tracker and then set as its listener,
            // so the tracker's events reach the registry.
            viewTracker.setListener(viewRegistry);
            final ScreenRoot screens = new ScreenRoot(viewRegistry);
            lifecycleDispatcher.register(new LifecycleCallbacks() {
                public void onActivityResumed(Activity activity) {
                    // On every resume a fresh adapter around the screen root is dispatched to the
                    // runner.
                    activityRunner.dispatch(new ActivityCallbackAdapter(screens));
                }
            });
            new ControllerManager(viewRegistry, screens, new DialogHooks());

            final EnvironmentMonitor configFetch = new EnvironmentMonitor(new ConfigFetcher(apiClient, stateChecker, dataStore), context);
            activityTracker.addListener(configFetch);
            // The fetcher also listens for app state changes; check() runs one check right away at
            // the start.
            configFetch.check();
            // The editor connection exists only when the com.apptimize.editor.url system property
            // is set.
            if (config.editorUrl != null) {
                editorConnection = new ServerConnection(config.editorUrl, new WebSocketFactory(), context);
                editorConnection.setListener(new RemoteCommandProcessor(editorConnection, context.getTimers(), activityRunner, viewRegistry), true);
            }
        }
    }

    /** Tracks an event of the app. */
    public static void track(String eventName) {
        // Does nothing until initialize has made the data store; refused() is consulted only after
        // that check.
        if (dataStore != null && !refused("track")) {
            dataStore.trackEvent(eventName);
        }
    }

    /** Tracks a value of the app. */
    public static void track(String eventName, double value) {
        // The value goes to the controller as a double; before the start the call is dropped.
        if (manager != null && !refused("track")) manager.setDoubleValue(eventName, value);
    }

    /** Sets an attribute of the user. */
    public static void setUserAttribute(String name, Object value) {
        if (manager != null && !refused("setUserAttribute")) manager.putValue(name, value);
    }

    /** The variable's value for this user: its default until a configuration sets it. */
    public static <T> T getValue(ApptimizeVar<T> variable) {
        // Before the start, or while calls are refused, the variable's own default comes back.
        return manager == null || refused("getValue") ? variable.defaultValue : manager.getVariableValue(variable);
    }

    /** Runs the code-block test's variant for this user (its baseline until a configuration says otherwise). */
    public static void runTest(String testName, ApptimizeTest test) {
        // A failure that the controller returns from running the variant is rethrown here; without
        // a controller only baseline() runs.
        RuntimeException failure = null;
        if (manager == null || refused("runTest")) {
            test.baseline();
        } else {
            failure = manager.runTest(testName, test);
        }
        if (failure != null) {
            throw failure;
        }
    }

    /** The tests that this user is enrolled in, by name. */
    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        // Returns a new empty map before the start or while refused, so callers need no null
        // check.
        return manager == null || refused("getTestInfo") ? new HashMap<String, ApptimizeTestInfo>() : manager.getTestInfos();
    }

    /** Tells the listener when a test runs for this user. */
    public static void setOnExperimentRunListener(OnExperimentRunListener listener) {
        if (manager != null && !refused("setOnExperimentRunListener")) manager.addRunListener(listener);
    }

    /** Tells the listener when a configuration has been processed. */
    public static void addOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        if (manager != null && !refused("addOnExperimentsProcessedListener")) manager.addProcessedListener(listener);
    }

    /** Sets the app's own id of the user, on the SDK's thread. */
    public static void setCustomerUserId(String userId) {
        // Works before initialize too: only refused() is checked, and the id is set later by a
        // queued task.
        if (!refused("setCustomerUserId")) {
            TaskRunner.execute(logTag, new UserIdUpdateTask(userId));
        }
    }

    /** Keeps the SDK off the network while offline is true, on the SDK's thread. */
    public static void setOffline(boolean offline) {
        if (!refused("setOffline")) {
            // Also accepted before the start; the offline state is changed by a queued task, not
            // here.
            TaskRunner.execute(logTag, new OfflineStateUpdater(offline));
        }
    }

    /** Whether the app's call has no effect, as the app key was refused or the SDK is disabled; logs why. */
    private static boolean refused(String call) {
        // A refused key takes precedence and always logs a warning; otherwise the config cache's
        // log decides, and its result says whether the call is refused. Before the start both are
        // null, so nothing is refused.
        if (dataStore != null && dataStore.isDisabled) {
            Log.warn(logTag, call + " has no effect: the app key was refused");
            return true;
        }
        return stateChecker != null && stateChecker.log(ApptimizeOptions.LogLevel.Warn, logTag, call + " has no effect: the SDK is disabled");
    }

    /** The server listed this device: stops what the start made and what runs on its own. */
    static void onDeviceListed() {
        // Takes the same lock as initialize, so a shutdown cannot interleave with a start; without
        // a data store nothing happens.
        synchronized (lock) {
            if (dataStore != null) {
                dataStore.shutdown();
            }
        }
    }
}

/*
 * Coordinates experiment state for the SDK. The constructor wires together a sync controller, a
 * lifecycle callback, event-bus registration and a sync observer, restores the enrolled test ids
 * from the state store, and then starts a first refresh. Each refresh pushes user and device
 * attribute maps into the filter set and asks the sync controller to load a snapshot with the
 * enrolled ids and a freshly built evaluation context; completion comes back through callback
 * objects into finishRefresh or applyRefresh. Value lookups, enrollment and event tracking read
 * the current result snapshot, feed the stats tracker, event sender and track listeners, and
 * persist through the event bus. Shared state is guarded by this instance's monitor, and many
 * entry points return early once shutdown is set.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExperimentManager {
    static final String TAG = ExperimentManager.class.getSimpleName();

    /**
     * Messages and attribute keys used throughout this class are read from this array by fixed
     * position, so inserting or reordering entries in the encoded table shifts what every
     * STRINGS[n] reference below means.
     */
    private static final String[] STRINGS;

    // String table, XOR-decoded once at class load.
    static {
        // The table holds 58 entries, so valid indices run from 0 to 57; the highest index
        // referenced in this class is 57, and any new reference must stay below the array length.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        // The output array is filled in the same order as the input, so STRINGS[i] is always the
        // decoded form of encoded[i].
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    /**
     * XORs each character with a key chosen by the character's position modulo 5, so the key
     * sequence repeats every five characters; for example, position 7 gives 7 % 5 = 2 and uses key
     * 52. Because XOR is its own inverse, running this function twice returns the input.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // The result is interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }

    final EventBus eventBus;
    private final StateStore stateStore;
    private final SyncController experimentSync;
    private final SnapshotStore userProfile;
    private final StatsTracker statsTracker;
    private final FilterSet filterSet;
    private final AttributeSource attributeSource;
    private final Sampler sampler;
    private final Context appContext;
    private final String appKey;
    private final String sessionId;
    private final ValueLookup configSource;
    /**
     * notifyHook calls the reflected methods only when this flag is true and both methods were
     * resolved by initReflectionHooks.
     */
    private final boolean hasReflectionHook;
    private final Lifecycle lifecycle;
    private final TimerFactory timers;
    private final TaskRunner taskRunner;
    /**
     * Supplies the timers and the options object; adjustPending reads manual mode from these
     * options on every call.
     */
    private ApptimizeContext context;
    private Apptimize.OnExperimentRunListener runListener;
    /**
     * A copy-on-write list lets listeners be added or removed without the lock while another
     * thread iterates over it.
     */
    List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<>();
    final EventSender eventLog;
    /**
     * Built in the constructor through HookBuilder; it stays null if the method lookup throws
     * NoSuchMethodException. adjustPending dispatches to it outside manual mode.
     */
    private Hook pendingCounter;
    /**
     * Changed only in manual mode; when the running total returns to zero, the sync controller
     * restores its base state.
     */
    private int pendingCount = 0;
    final boolean isDisabled;

    /**
     * Volatile because several methods read it without holding the monitor, such as
     * trackExperiments, lookupValue and markEnrolled.
     */
    volatile boolean isShutdown = false;

    // tests already recorded as run since the last refresh
    private final Set<Long> activeTestIds = new HashSet<>();

    /**
     * Holds the ids restored from the stored record, or an empty set if no record exists.
     * enrollId, unenroll and clearEnrolled change it, and each change is followed by a refresh and
     * persistEnrolled.
     */
    private final Set<Long> enrolledIds;
    List<ExperimentCallback> experimentCallbacks = new CopyOnWriteArrayList<>();
    private List<ResultListener> trackListeners = new CopyOnWriteArrayList<>();
    private Method onSdkEventMethod = null;
    private Method onSdkTestsMethod = null;
    private MetadataSource metadataSource;

    /**
     * The order of steps matters. Timers are taken from the context before anything uses them, the
     * reflection hooks are resolved before any dispatch could reach notifyHook, experimentSync is
     * created before the event bus registration and observer are added, and enrolledIds is
     * assigned before refresh, because refresh passes it to the sync controller.
     */
    public ExperimentManager(StateStore stateStore,
                             EventSender eventLog,
                             SnapshotStore userProfile,
                             StatsTracker statsTracker,
                             FilterSet filterSet,
                             AttributeSource attributeSource,
                             Lifecycle lifecycle,
                             Sampler sampler,
                             Apptimize.OnExperimentRunListener runListener,
                             List<Apptimize.OnExperimentsProcessedListener> processedListeners,
                             ValueLookup configSource,
                             String userId,
                             String appKey,
                             Map<String, Object> userData,
                             Map<String, Object> deviceData,
                             Storage idProvider,
                             Storage snapshotStorage,
                             TagProvider tagProvider,
                             EventBus eventBus,
                             Context appContext,
                             ApptimizeContext context,
                             MetadataSource metadataSource,
                             boolean isDisabled,
                             boolean hasReflectionHook) {
        this.metadataSource = metadataSource;
        this.isDisabled = isDisabled;
        this.context = context;
        this.timers = context.getTimers();
        this.stateStore = stateStore;
        this.eventLog = eventLog;
        this.userProfile = userProfile;
        this.statsTracker = statsTracker;
        this.filterSet = filterSet;
        this.attributeSource = attributeSource;
        this.lifecycle = lifecycle;
        this.sampler = sampler;
        this.configSource = configSource;
        this.appKey = appKey;
        this.sessionId = userId;
        this.eventBus = eventBus;
        this.appContext = appContext;
        this.runListener = runListener;
        // A null listener list is accepted and simply leaves the list empty.
        if (processedListeners != null)
            this.processedListeners.addAll(processedListeners);
        this.hasReflectionHook = hasReflectionHook;
        // applyConfig and dispatchRun hand their work to this runner, so that work does not run
        // inline on the caller's thread.
        this.taskRunner = new TaskRunner(ThreadPool.taskExecutor);

        initReflectionHooks();

        try {
            pendingCounter = new HookBuilder(this)
                    .withMethod(STRINGS[51], ExperimentManager.class.getDeclaredMethod("", Integer.class))
                    .build(context.getOptions());
        } catch (NoSuchMethodException e) {
            Log.error(TAG, STRINGS[50], e);
        }

        lifecycle.addCallback(new LifecycleCallback(this));

        // Raw list passed to the SyncController in this order: the metadata adapter, then the
        // lifecycle, then the tag provider.
        final List receivers = new ArrayList<>();
        receivers.add(new SourceAdapter(metadataSource));
        receivers.add(lifecycle);
        receivers.add(tagProvider);

        experimentSync = new SyncController(stateStore, idProvider, snapshotStorage, receivers,
                this, metadataSource, attributeSource, appKey, userId, context,
                lifecycle);
        eventBus.register(this);

        experimentSync.addObserver(new SyncCallback(this));

        // Restores the enrolled ids persisted by an earlier persistEnrolled; without a stored
        // record, the manager starts with no enrolled ids.
        final ConfigRecord stored = stateStore.load();
        if (stored != null) {
            enrolledIds = stored.getEnrolledIds();
            Log.info(TAG, STRINGS[49] + enrolledIds.toString());
        } else {
            enrolledIds = new HashSet<>();
        }

        // Runs last because it reads filterSet, statsTracker and enrolledIds, which must all be
        // set by this point.
        refresh(userData, deviceData);
    }

    synchronized void refresh(Map<String, Object> userData, Map<String, Object> deviceData) {
        refreshWithCallback(userData, deviceData, new RefreshTask(this));
    }

    private synchronized void refreshWithCallback(final Map<String, Object> userData,
                                                  final Map<String, Object> deviceData,
                                                  final Runnable runnable) {
        // The non-short-circuit | makes both updates run. With ||, a user update that returned
        // true would skip the device update, and those attributes would never reach the filter
        // set.
        final boolean didChangeState = filterSet.update(RefreshTrigger.USER, userData) |
                filterSet.update(RefreshTrigger.DEVICE, deviceData);

        // Captured before the load and passed to the callback, so the later timestamp check and
        // the stats restore use this same snapshot.
        final ConfigSnapshot deviceSnapshot = statsTracker.getSnapshot();

        // RefreshCallback carries the change flag, the snapshot and the completion runnable back
        // into this manager once the sync controller has loaded.
        experimentSync.loadSnapshot(deviceSnapshot, enrolledIds, buildSnapshot(),
                new RefreshCallback(this, didChangeState, deviceSnapshot, runnable));
    }

    /**
     * Completion step for RefreshTask. It feeds the sampler the current result, re-sends the
     * enrolled ids when attributes changed, and notifies the event bus unless there is nothing
     * new.
     */
    synchronized void finishRefresh(boolean didChangeState, ConfigSnapshot deviceSnapshot) {
        Log.verbose(TAG, STRINGS[31]);

        ResultSnapshot state = getCurrentState();

        if (state != null) {
            sampler.update(state);
        }

        if (didChangeState) {
            eventLog.setEnrolled(getEnrolledIds());
        }

        // Skips the change notification when the snapshot is no newer than the tracker's start
        // time and no events are pending. For example, a timestamp of 100 with a start time of 100
        // and an empty queue returns here.
        if (deviceSnapshot.getTimestamp() <= statsTracker.getStartTime() && !eventLog.hasPending()) {
            return;
        }

        eventBus.notifyChanged();
    }

    synchronized void fetchMetaData(ExperimentConfig config, String userId, String reason,
                                  boolean async) {
        // Once shut down, no further updates are queued to the sync controller.
        if (isShutdown) return;
        experimentSync.queueUpdate(config, userId, reason, async,
                statsTracker.getSnapshot(), enrolledIds, buildSnapshot());
    }

    void applyConfig(ExperimentConfig config, String userId, String reason,
                     boolean async) {
        // This method is not synchronized; it only schedules a MetaDataFetchTask on the task
        // runner.
        taskRunner.execute(new MetaDataFetchTask(this, config, userId, reason, async));
    }

    /**
     * Passes the current stats snapshot, the enrolled ids and a fresh evaluation context along
     * with the config, just as fetchMetaData does.
     */
    public synchronized void submitUpdate(ExperimentConfig config, String userId, String reason) {
        if (isShutdown) return;
        experimentSync.submitUpdate(config, userId, reason, statsTracker.getSnapshot(), enrolledIds,
                buildSnapshot());
    }

    public synchronized void commitUpdate(ExperimentConfig config) {
        if (isShutdown) return;
        experimentSync.commitUpdate(config);
    }

    public synchronized void handleResponse(Map<Object, Object> response) {
        if (isShutdown) return;
        experimentSync.handleResponse(response);
    }

    public synchronized void flushQueue() {
        if (isShutdown) return;
        // Asks the sync controller to refresh; scheduleFlush runs this method on the executor
        // after each applyRefresh.
        experimentSync.requestRefresh();
    }

    /**
     * Clears activeTestIds first, so every test can be recorded once more after the new
     * configuration applies.
     */
    synchronized void applyRefresh(boolean didChangeState, ConfigSnapshot deviceSnapshot) {
        activeTestIds.clear();

        // The event log is reset with -1 when attributes changed; otherwise it gets the current
        // record's priority. buildSnapshot uses 0 instead when there is no record.
        int treatmentId = -1;
        if (didChangeState) {
            eventLog.reset(treatmentId, getEnrolledIds());
        } else {
            treatmentId = getCurrentRecord().getConfig().getPriority();
            eventLog.reset(treatmentId, getEnrolledIds());
        }

        sampler.update(getCurrentState());

        // Restores the stats from the snapshot captured when this refresh started, not from a
        // newer one.
        statsTracker.restore(deviceSnapshot.getMap(), deviceSnapshot.getTimestamp());

        Map<String, Object> attributes;
        // A RuntimeException from the config source is logged and replaced with an empty map, so
        // the rest of the refresh still runs.
        try {
            attributes = configSource.getValues();
        } catch (RuntimeException e) {
            Log.error(TAG, STRINGS[32], e);
            attributes = new HashMap<>();
        }

        // The enrolled ids are re-sent only when the config attributes actually changed the filter
        // set.
        if (filterSet.update(RefreshTrigger.CONFIG, attributes)) {
            eventLog.setEnrolled(getEnrolledIds());
        }

        eventBus.persist();
        // Flush and upload are submitted to the executor, so they run after this synchronized
        // method has released the monitor rather than inside it.
        scheduleFlush();
        scheduleUpload();
    }

    final synchronized void scheduleFlush() {
        ThreadPool.executor.submit(this::flushQueue);
    }

    final synchronized void scheduleUpload() {
        ThreadPool.executor.submit(new ScheduleTask(this));
    }

    /**
     * Collects every input the sync controller evaluates against into one EvalContext. The
     * treatment id is 0 when no current record exists.
     */
    final synchronized EvalContext buildSnapshot() {
        int treatmentId = (getCurrentRecord() != null ? getCurrentRecord().getConfig().getPriority() : 0);

        return new EvalContext(configSource, getUserAttributes(), getAttributes(), getExperimentFlags(),
                getCustomAttributes(), getCategoryMap(), metadataSource.getMetadata(), treatmentId);
    }

    /**
     * Because enrolledIds is a set, adding an id that is already present leaves it unchanged, but
     * the refresh and persist still run. The empty maps mean the filter set receives no new user
     * or device attributes.
     */
    public synchronized void enrollId(Long id) {
        if (isShutdown) return;
        enrolledIds.add(id);
        refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        persistEnrolled();
    }

    public synchronized void unenroll(Long id) {
        if (isShutdown) return;
        enrolledIds.remove(id);
        refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        persistEnrolled();
    }

    public synchronized void clearEnrolled() {
        if (isShutdown) return;
        enrolledIds.clear();
        refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        persistEnrolled();
    }

    public synchronized void addCallback(ExperimentCallback callback) {
        experimentCallbacks.add(callback);
    }

    public synchronized void addTrackListener(ResultListener listener) {
        trackListeners.add(listener);
    }

    /**
     * Saves only into an existing stored record. If none exists, the ids stay in memory and are
     * lost unless saved later.
     */
    public synchronized void persistEnrolled() {
        if (isShutdown) return;
        ConfigRecord state = stateStore.load();
        if (state == null) {
            Log.debug(TAG, STRINGS[22]);
            return;
        }
        state = state.withEnrolledIds(enrolledIds);
        stateStore.save(state);
    }

    public synchronized void persistUserId() {
        if (isShutdown) return;
        ConfigRecord state = stateStore.load();
        if (state == null) {
            Log.debug(TAG, STRINGS[21]);
            return;
        }
        // The user id written here comes from the timers object, not from the one passed to the
        // constructor.
        state = state.withUserId(timers.getUserId());
        stateStore.save(state);
    }

    public synchronized String currentUserId() {
        // Returns null when nothing has been stored yet.
        ConfigRecord state = stateStore.load();
        return state != null ? state.getId() : null;
    }

    /**
     * Outside manual mode, the delta is forwarded to the pendingCounter hook and the local count
     * is left alone. In manual mode the deltas accumulate: +1, +1, -1, -1 restores the base state
     * only after the fourth call.
     */
    private void adjustPending(Integer delta) {
        Log.verbose(TAG, STRINGS[25] + delta);

        // we don't track pending hooks when we are not in manual mode.
        boolean isManualMode = context.getOptions().isManualMode();
        if (!isManualMode) {
            pendingCounter.dispatch(STRINGS[23], delta);
            return;
        }

        pendingCount += delta;
        Log.verbose(TAG, STRINGS[24] + pendingCount);
        if (pendingCount != 0) {
            return;
        }

        // Only the restore step takes the monitor; the count update above runs without it.
        synchronized (this) {
            experimentSync.restoreBaseState();
        }
    }

    public void attach(Subscribable source) {
        source.subscribe(new ReadyCallback(this));
    }

    public void trackExperiments(List<Experiment> entries) {
        if (isShutdown) return;
        eventLog.track(entries);
    }

    public void storeExperiments(List<Experiment> experiments) {
        if (isShutdown) return;
        eventLog.store(experiments);
    }

    /**
     * Checks the assigned values first and the overrides second, logging differently for
     * OverrideValue instances. The test id is captured before returning, so the finally block can
     * notify listeners after the monitor is released. It notifies whenever the key maps to a test
     * id, even if no value is found.
     */
    public Variable lookupValue(String key) {
        if (isShutdown) return null;

        Long trackId = null;
        try {
            synchronized (this) {
                ResultSnapshot state = getCurrentState();
                if (state != null) {
                    trackId = state.getTestIds().get(key);

                    Variable value = state.getValues().get(key);
                    if (value != null) { return value; }

                    value = state.getOverrides().get(key);
                    if (value != null) {
                        if (value instanceof OverrideValue) {
                            Log.info(TAG, STRINGS[26] + KeyFormatter.format(key) + STRINGS[29]);
                        } else {
                            Log.info(TAG, STRINGS[27] + KeyFormatter.format(key) + STRINGS[28]);
                        }
                        return value;
                    }
                }
                return null;
            }
        } finally {
            if (trackId != null)
                notifyElapsed(trackId);
        }
    }

    private void notifyElapsed(long testId) {
        // Iterates the copy-on-write listener list; lookupValue and markEnrolled call this outside
        // the monitor.
        for (ResultListener l : trackListeners) {
            l.onElapsed(testId);
        }
    }

    private void notifyEvent(String eventName, EventType eventType, Map<String, Object> attributes) {
        for (ResultListener l : trackListeners) {
            l.onEvent(eventName, eventType, attributes);
        }
    }

    /**
     * Finds the test node in the current config. It calls notifyHook only when asked to and the
     * node exists, and queues the run listener on the task runner instead of calling it under the
     * lock.
     */
    private synchronized void dispatchRun(Long testId, boolean shouldNotifyHook) {
        ResultSnapshot state = getCurrentState();
        if (state == null) { return; }

        final ExperimentConfig config = state.getRecord().getConfig();
        if (!(config instanceof ExperimentConfig))
            return;

        final TestNode entry = config.findById(testId);
        if (shouldNotifyHook && entry != null)
            notifyHook(entry);

        if (runListener != null && entry != null) {
            taskRunner.execute(new VariantRunnable(this, entry, shouldNotifyHook));
        }
    }

    /**
     * Reads the listener under the lock but invokes it outside, so a listener that calls back into
     * this manager does not run while holding the monitor.
     */
    void applyVariant(final TestNode entry,
                                final boolean firstRun) {
        final Apptimize.OnExperimentRunListener listener;
        synchronized (this) {
            listener = runListener;
        }

        if (listener != null) {
            listener.onExperimentRun(entry.getTestName(), entry.getVariantName(), firstRun);
        }
    }

    /**
     * Records a run only when the key has both a test id and an assigned value; a key served only
     * from overrides returns earlier. The sampler decides whether the reflection hook is notified.
     * Stats and the event log are updated only the first time a test is seen since the last
     * refresh.
     */
    public synchronized void enrollByKey(String key) {
        if (isShutdown) return;
        ResultSnapshot state = getCurrentState();
        if (state == null) {
            return;
        }

        Long testId = state.getTestIds().get(key);
        if (testId == null) {
            return;
        }

        if (!state.getValues().containsKey(key)) {
            return;
        }

        boolean isSelected = sampler.isSelected(testId);
        dispatchRun(testId, isSelected);

        // record the test only the first time it is seen
        if (activeTestIds.add(testId)) {
            statsTracker.enroll(testId);
            eventLog.enroll(testId);

            eventBus.persist();
        }
    }

    /**
     * A breadcrumb is recorded even after shutdown. A repeat id is only re-dispatched, without the
     * hook, and only if it is enrolled. A first-seen id always goes to the stats tracker, but
     * reaches the event log and dispatch only when enrolled.
     */
    public void markEnrolled(long id) {
        if (isShutdown) {
            EventRecorder.record(STRINGS[2] + id);
            return;
        }

        EventRecorder.record(STRINGS[4] + id);

        synchronized (this) {
            if (!activeTestIds.add(id)) {
                EventRecorder.recordValue(STRINGS[1], id);
                if (getEnrolledIds().contains(id)) {
                    EventRecorder.recordValue(STRINGS[0], id);
                    dispatchRun(id, false);
                }
                return;
            }
        }

        // The finally block notifies track listeners even if enrolling or persisting throws; it
        // runs after the monitor is released.
        try {
            synchronized (this) {
                statsTracker.enroll(id);

                if (getEnrolledIds().contains(id)) {
                    EventRecorder.recordValue(STRINGS[3], id);
                    eventLog.enroll(id);
                    boolean isSelected = sampler.isSelected(id);
                    dispatchRun(id, isSelected);
                }

                eventBus.persist();
            }
        } finally {
            notifyElapsed(id);
        }
    }

    public void trackValue(String metric, double value) {
        if (isShutdown) return;
        synchronized (this) {
            statsTracker.setValue(metric, value);
            Map<String, Object> data = new HashMap<>();
            // The numeric value travels in the event's attribute map as well as in the stats
            // tracker.
            data.put(STRINGS[30], value);
            eventLog.trackEvent(metric, EventType.CUSTOM, data);
            notifyEvent(metric, EventType.CUSTOM, data);
            eventBus.persist();
        }
    }

    public void trackEvent(String metric) {
        if (isShutdown) return;
        synchronized (this) {
            // A plain event is counted by setting the metric to 1.0, not by incrementing it.
            statsTracker.setValue(metric, 1.0);
            Map<String, Object> attributes = new HashMap<>();
            eventLog.trackEvent(metric, EventType.CUSTOM, attributes);
            notifyEvent(metric, EventType.CUSTOM, attributes);
            eventBus.persist();
        }
    }

    public void trackEventWithAttributes(String eventName, EventType type,
                                         Map<String, Object> attributes) {
        if (isShutdown) return;
        // A null name throws before any listener is notified. Listeners are then notified before
        // the monitor is taken.
        if (eventName == null) {
            throw new NullPointerException(STRINGS[48]);
        }
        notifyEvent(eventName, type, attributes);
        synchronized (this) {
            // INTERNAL and LIFECYCLE events skip the stats tracker but are still logged. The stats
            // key is the type's prefix followed by buildEventKey's result.
            if (type != EventType.INTERNAL && type != EventType.LIFECYCLE) {
                statsTracker.setValue(type.getV3Prefix() + buildEventKey(eventName, type, attributes), 1.0);
            }
            eventLog.trackEvent(eventName, type, attributes);
            eventBus.persist();
        }
    }

    // Composes the stats key of element and interaction events from their attributes.
    private static String buildEventKey(String eventName, EventType type,
                                        Map<String, Object> attributes) {
        if (type != EventType.ELEMENT && type != EventType.INTERACTION) {
            return eventName;
        }
        String type_with_name = "";
        if (attributes.containsKey(STRINGS[16])) {
            type_with_name += attributes.get(STRINGS[8]);
        }
        if (STRINGS[11].equals(attributes.get(STRINGS[15]))) {
            if (attributes.containsKey(STRINGS[9])) {
                if (type_with_name.length() > 0) {
                    type_with_name += STRINGS[10];
                }
                type_with_name += attributes.get(STRINGS[7]);
            }
        } else if (STRINGS[6].equals(attributes.get(STRINGS[20])) && attributes.containsKey(STRINGS[5])) {
            if (type_with_name.length() > 0) {
                type_with_name += STRINGS[14];
            }
            type_with_name += attributes.get(STRINGS[19]);
        }
        if (attributes.containsKey(STRINGS[17])) {
            if (type_with_name.length() > 0) {
                type_with_name += STRINGS[18] + attributes.get(STRINGS[13]) + "";
            } else {
                type_with_name += attributes.get(STRINGS[12]);
            }
        }
        return type_with_name;
    }

    /**
     * Records only to the event log; the stats tracker and track listeners are not touched.
     */
    public void trackWithMap(String name, Map<String, Object> customAttribute) {
        if (isShutdown) return;
        synchronized (this) {
            eventLog.trackAttributes(name, customAttribute);
            eventBus.persist();
        }
    }

    /**
     * Listeners are notified before the monitor is taken, and the same map instance goes to both
     * the listeners and the event log.
     */
    public void trackSimple(String name) {
        if (isShutdown) return;
        Map<String, Object> emptyMap = new HashMap();
        notifyEvent(name, EventType.CUSTOM, emptyMap);
        synchronized (this) {
            statsTracker.setValue(name, 1.0);
            eventLog.trackEvent(name, EventType.CUSTOM, emptyMap);

            eventBus.persist();
        }
    }

    public void trackIncrement(String category, double increment) {
        if (isShutdown) return;
        synchronized (this) {
            // Adds to the category's running value instead of overwriting it, and logs the
            // increment itself.
            statsTracker.increment(category, increment);
            Map<String, Object> values = new HashMap<>();
            values.put(STRINGS[47], increment);
            eventLog.trackEvent(category, EventType.CUSTOM, values);
            notifyEvent(category, EventType.CUSTOM, values);
            eventBus.persist();
        }
    }

    /**
     * Uploads the pending events and stats now.
     */
    public void uploadEvents() {
        // Everything the upload needs is gathered under the monitor, and then the network upload
        // runs outside it, so other methods are not blocked during I/O. It returns early when
        // there is no current record or the config has no tags.
        if (isShutdown) return;

        ConfigRecord state;
        ConfigSnapshot deviceState;
        Map<String, Object> userAttrs, deviceAttrs;
        long startTime;
        List events;
        List tags;
        synchronized (this) {
            state = experimentSync.getCurrentRecord();
            if (state == null) {
                Log.error(TAG, STRINGS[45]);
                return;
            }

            deviceState = statsTracker.getSnapshot();
            userAttrs = filterSet.getPendingAttributes();
            deviceAttrs = filterSet.getAttributes();

            startTime = statsTracker.getStartTime();
            events = eventLog.drain();
            tags = state.getConfig().getTags();
            if (tags == null || tags.size() == 0) {
                Log.error(TAG, STRINGS[46]);
                return;
            }
        }

        HttpURLConnection connection = eventBus.upload(tags, state, deviceState, userAttrs, deviceAttrs,
                startTime, events, getCurrentState());

        // Only a non-null connection marks the captured snapshot as uploaded and tells the event
        // log which drained events were sent.
        if (connection != null) {
            statsTracker.markUploaded(deviceState);
            eventLog.onUploaded(events, connection);
        }
    }

    public synchronized void shutdown() {
        // The flag is set first so that unsynchronized callers reading the volatile field stop
        // before the components below are shut down.
        isShutdown = true;

        eventLog.shutdown();
        statsTracker.shutdown();
        eventBus.close();
    }

    public synchronized List<Action> getQueuedEvents() {
        // Returns a new empty list, not null, after shutdown or before any snapshot exists.
        if (isShutdown) return new ArrayList<>();
        ResultSnapshot state = experimentSync.getSnapshot();
        if (state == null) return new ArrayList<>();
        return state.getSummaries();
    }

    public synchronized ConfigRecord getCurrentRecord() {
        return experimentSync.getCurrentRecord();
    }

    public synchronized void setAttribute(String name, Object value) {
        setAttributeFor(RefreshTrigger.USER, name, value);
    }

    public synchronized void setAttributeFor(RefreshTrigger type, String name, Object value) {
        // The AttributeTask instance is passed where an attribute map is expected.
        onTrigger(type, new AttributeTask(this, name, value));
    }

    /**
     * A refresh runs only when the filter set reports a change and a current record with an
     * ExperimentConfig exists.
     */
    public synchronized void onTrigger(RefreshTrigger type, Map<String, Object> attribs) {
        if (isShutdown) return;

        if (!filterSet.update(type, attribs)) {
            return;
        }

        ConfigRecord state = experimentSync.getCurrentRecord();
        if (state == null || !(state.getConfig() instanceof ExperimentConfig)) {
            return;
        }

        refreshWithCallback(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(), new RefreshTask(this));
    }

    /**
     * Clears the attributes for the trigger and then refreshes whenever a current record with an
     * ExperimentConfig exists, without checking whether anything was cleared.
     */
    public synchronized void onTrigger(RefreshTrigger type) {
        if (isShutdown) return;

        filterSet.clear(type);

        ConfigRecord state = experimentSync.getCurrentRecord();
        if (state == null || !(state.getConfig() instanceof ExperimentConfig)) {
            return;
        }

        refreshWithCallback(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(), new RefreshTask(this));
    }

    /**
     * Resolves the two methods that notifyHook later invokes with a null target. A missing class
     * is logged at info level. A missing method is logged as a warning, which can leave the first
     * method resolved and the second null, and notifyHook requires both.
     */
    private synchronized void initReflectionHooks() {
        Class<?> hookTriggers;
        try {
            hookTriggers = Class.forName(STRINGS[38]);
            onSdkEventMethod = hookTriggers.getDeclaredMethod(STRINGS[36], String.class, Map.class);
            onSdkTestsMethod = hookTriggers.getDeclaredMethod(STRINGS[35], String.class, String[].class);
            Log.info(TAG, STRINGS[34]);
        } catch (ClassNotFoundException e) {
            Log.info(TAG, STRINGS[33]);
        } catch (NoSuchMethodException e) {
            Log.warn(TAG, STRINGS[37]);
        }
    }

    /**
     * Sends one event with the test name, the variant name and their concatenation. It then sends
     * the same event name with every participated test from getTestInfo, each given as test name
     * followed by variant name. Reflection failures are only logged.
     */
    public synchronized void notifyHook(TestNode entry) {
        try {
            if (onSdkEventMethod != null && onSdkTestsMethod != null && hasReflectionHook) {
                String eventName = STRINGS[54];
                String testName = entry.getTestName();
                String variantName = entry.getVariantName();
                Map<String, String> eventMeta = new HashMap<>();
                eventMeta.put(STRINGS[52], entry.getTestName());
                eventMeta.put(STRINGS[53], entry.getVariantName());
                eventMeta.put(STRINGS[57], testName + "" + variantName);

                onSdkEventMethod.invoke(null, eventName, eventMeta);

                // getTestInfo is synchronized too; re-entering the monitor is allowed because this
                // thread already holds it.
                Map<String, ApptimizeTestInfo> testInfos = getTestInfo();
                ArrayList<String> participatedTests = new ArrayList<>();

                for (String name : testInfos.keySet()) {
                    ApptimizeTestInfo testInfo = testInfos.get(name);
                    if (testInfo.userHasParticipated()) {
                        participatedTests.add(testInfo.getTestName() + "" + testInfo.getEnrolledVariantName());
                    }
                }
                onSdkTestsMethod.invoke(null, eventName, participatedTests.toArray(new String[participatedTests.size()]));
            }
        } catch (IllegalAccessException e) {
            Log.warn(TAG, STRINGS[56]);
        } catch (InvocationTargetException e) {
            Log.warn(TAG, STRINGS[55]);
        }
    }

    /**
     * Walks the ids known to the sync controller and skips any id that the current config does not
     * contain. Entries are keyed by test name, so a later id with the same test name replaces an
     * earlier one.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfo() {
        final Map<String, ApptimizeTestInfo> testInfos = new HashMap<>();
        final ConfigRecord state = experimentSync.getCurrentRecord();
        if (state == null) {
            return Collections.unmodifiableMap(testInfos);
        }

        final ExperimentConfig config = state.getConfig();
        if (!(config instanceof ExperimentConfig)) {
            return Collections.unmodifiableMap(testInfos);
        }

        final Map<Long, Long> sampledData = sampler.getSampleTimes();
        for (Long testId : getEnrolledIds()) {
            final TestNode test = config.findById(testId);

            if (test == null) {
                Log.warn(TAG, STRINGS[39] + testId + STRINGS[40]);
                continue;
            }

            Date lastSelected = null;
            // The last-selected date is set only when the sampler has a recorded time for the
            // test; otherwise it stays null.
            if (sampledData.containsKey(testId)) {
              lastSelected = new Date(sampledData.get(testId));
            }

            Date startTime = null;
            if (test.getStartTime() != null) {
              startTime = new Date(test.getStartTime());
            }

            ApptimizeTestInfo info = new ApptimizeTestInfo(
                    test.getTestName(),
                    test.getTestId(),
                    test.getVariantName(),
                    testId,
                    startTime,
                    lastSelected,
                    sampler.hasParticipated(testId)
            );
            testInfos.put(test.getTestName(), info);
        }

        return Collections.unmodifiableMap(testInfos);
    }

    /**
     * Maps each variant id in the config to an unmodifiable map holding its variant id and name
     * and its test id and name.
     */
    public synchronized Map<Long, Map<String, Object>> getExperimentDetails() {
        final Map<Long, Map<String, Object>> variantMap = new HashMap<>();
        final ConfigRecord state = experimentSync.getCurrentRecord();
        if (state == null) {
            return Collections.unmodifiableMap(variantMap);
        }

        final ExperimentConfig node = state.getConfig();
        if (!(node instanceof ExperimentConfig)) {
            return Collections.unmodifiableMap(variantMap);
        }

        for(final TestNode variant : node.collectTests()) {
            final Map<String, Object> extendedVariantData = new HashMap<>();
            extendedVariantData.put(STRINGS[43], variant.getVariantId());
            extendedVariantData.put(STRINGS[42], variant.getVariantName());
            extendedVariantData.put(STRINGS[41], variant.getTestId());
            extendedVariantData.put(STRINGS[44], variant.getTestName());

            variantMap.put(variant.getVariantId(), Collections.unmodifiableMap(extendedVariantData));
        }

        return Collections.unmodifiableMap(variantMap);
    }

    /**
     * Returns the app key Apptimize was initialized with
     *
     * @return Application Key
     */
    public String getAppKey() {
        return this.appKey;
    }

    /**
     * Returns the userId passed to the constructor.
     */
    public String getSessionId() { return sessionId; }

    public synchronized void setRunListener(Apptimize.OnExperimentRunListener listener) {
        runListener = listener;
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.add(listener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.remove(listener);
    }

    /**
     * Comes from the sync controller, not from the local enrolledIds field.
     */
    final synchronized Set<Long> getEnrolledIds() {
        return experimentSync.getKnownIds();
    }

    public synchronized ValueLookup getConfig() {
        return this.configSource;
    }

    public synchronized ResultSnapshot getCurrentState() {
        return experimentSync.getSnapshot();
    }

    public synchronized Map<String, Object> getUserAttributes() {
        // Wraps filterSet.getAttributes() in an unmodifiable view; getAttributes below returns the
        // merged attributes instead.
        return Collections.unmodifiableMap(filterSet.getAttributes());
    }

    public synchronized Map<String, Object> getAttributes() {
        return filterSet.getMergedAttributes();
    }

    public synchronized Map<String, Object> getAttributesFor(RefreshTrigger type) {
        return filterSet.getAttributesByTrigger(type);
    }

    public synchronized Map<String, Boolean> getExperimentFlags() {
        return Collections.unmodifiableMap(attributeSource.getFlags());
    }

    public synchronized Map<String, Set<String>> getCategoryMap(){
        return Collections.unmodifiableMap(lifecycle.getCategories());
    }

    public synchronized List<Map<String, Object>> getCustomAttributes(){
        return Collections.unmodifiableList(userProfile.getEntries());
    }
}

/*
 * Turns activity start events into an app-level foreground/background state and reports changes to
 * registered AppStateListeners. trackStarted moves the app to the foreground when the first
 * activity starts, scheduleBackground marks it BACKGROUNDING and arms a timer built around a
 * BackgroundTimeoutTask, and enterBackground finalizes BACKGROUND only if the state is still
 * BACKGROUNDING. State changes happen under the object lock while listener callbacks run outside
 * it. The last transition and a weak reference to the current activity are kept so that
 * addListener can replay them to late listeners.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityTracker implements ListenerRegistry, AppStateSource {
    private static final String TAG;
    private static final String[] strings;
    /**
     * Starts as INITIAL and is read and written under this object's lock.
     */
    private AppState state;
    private final ApptimizeContext context;
    private final ConfigCache configCache;
    /**
     * Created once in the constructor from the context's timer factory; scheduleBackground runs it
     * now or after 600 ms.
     */
    private Subscription backgroundTimer;
    /**
     * Copy-on-write, so the notification loops iterate a snapshot without holding the lock while
     * addListener appends.
     */
    private List<ListenerWrapper> listeners = new CopyOnWriteArrayList<>();
    /**
     * Backed by a WeakHashMap, so a collected activity drops out without an explicit remove;
     * trackStarted treats an empty set as the app not yet being in the foreground.
     */
    Set<Activity> startedActivities = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Last transition reported to listeners, NONE until the first; replayState uses it to choose
     * which callback a new listener gets.
     */
    private AppTransition lastTransition = AppTransition.NONE;
    private Set<Activity> createdActivities = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Held weakly so the tracker never keeps an activity alive; replay is skipped once it has been
     * collected.
     */
    private WeakReference<Activity> currentActivity;

    static {
        strings = new String[] {decode(""), decode(""), decode(""), decode("")};
        TAG = ActivityTracker.class.getSimpleName();
    }

    // Undoes the per-character XOR masking of stored strings.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        // The length check guards the do-while, which would otherwise index into an empty array.
        if (chars.length > 0)
        do {
            int mask;
            // The mask depends on the position modulo 5, so index 5 uses the same mask as index 0;
            // intern returns the shared canonical instance.
            switch (i % 5) {
                case 0:
                    mask = 39;
                    break;
                case 1:
                    mask = 60;
                    break;
                case 2:
                    mask = 84;
                    break;
                case 3:
                    mask = 26;
                    break;
                default:
                    mask = 74;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    public ActivityTracker(LifecycleDispatcher lifecycle, ApptimizeContext sdkContext, ConfigCache configCache) {
        int mode = RuntimeFlags.mode;
        this.currentActivity = new WeakReference<>(null);
        this.configCache = configCache;
        this.context = sdkContext;
        this.backgroundTimer = sdkContext.getTimers().create(new BackgroundTimeoutTask(this));
        this.state = AppState.INITIAL;
        if (lifecycle != null) {
            // With a null dispatcher nothing is registered, so lifecycle events must reach the
            // tracker some other way.
            lifecycle.register(new ActivityLifecycleListener(this, null));
        }
        if (mode != 0) {
            Log.toggle = !Log.toggle;
        }
    }

    @Override // com.apptimize.ListenerRegistry
    public void addListener(AppStateListener listener) {
        // The listener is brought up to date directly, then stored wrapped in a ListenerWrapper
        // with the config cache, so later notifications go through the wrapper.
        replayState(listener);
        ListenerWrapper wrapper = new ListenerWrapper(this.configCache, listener);
        this.listeners.add(wrapper);
    }

    // Brings a newly added listener up to the last transition that was reported.
    private void replayState(AppStateListener listener) {
        int mode = RuntimeFlags.mode;
        Activity activity = this.currentActivity.get();
        // No replay until an activity has been recorded, or after the recorded one has been
        // garbage-collected.
        if (activity == null) {
            return;
        }
        // byTransition maps the transition's ordinal to a case number; with mode 0, case 1 sends
        // onReturnFromBackground, case 2 onBackground, case 3 onForeground, and any other value
        // sends nothing.
        switch (TrackerSwitchMaps.byTransition[this.lastTransition.ordinal()]) {
            case 1:
                listener.onReturnFromBackground(activity);
                if (mode == 0) {
                    return;
                }
                // fall through
            case 2:
                listener.onBackground();
                if (mode == 0) {
                    return;
                }
                // fall through
            case 3:
                listener.onForeground(activity);
                break;
            default:
                break;
        }
    }

    final void enterBackground() {
        int mode = RuntimeFlags.mode;
        boolean entered;
        // If anything has changed the state since scheduleBackground, for example enterForeground
        // setting FOREGROUND, the check fails and the call does nothing.
        synchronized (this) {
            if (this.state == AppState.BACKGROUNDING) {
                this.state = AppState.BACKGROUND;
                entered = mode == 0;
            } else {
                entered = false;
            }
        }
        if (!entered) {
            return;
        }
        this.lastTransition = AppTransition.BACKGROUNDED;
        // With mode 0 every registered listener gets onBackground.
        for (AppStateListener listener : this.listeners) {
            listener.onBackground();
            if (mode != 0) {
                break;
            }
        }
    }

    synchronized void scheduleBackground(boolean immediately) {
        // Repeated calls while already BACKGROUNDING or BACKGROUND only log strings[2], so the
        // timer is armed once per trip out of the foreground.
        if (this.state != AppState.BACKGROUNDING && this.state != AppState.BACKGROUND) {
            this.state = AppState.BACKGROUNDING;
            // Example: immediately=false from FOREGROUND sets BACKGROUNDING and calls
            // runAfter(600L); immediately=true with mode 0 calls runNow and skips the delayed run.
            if (immediately) {
                this.backgroundTimer.runNow();
                if (RuntimeFlags.mode == 0) {
                    return;
                }
            }
            this.backgroundTimer.runAfter(600L);
            return;
        }
        Log.info(TAG, strings[2]);
    }

    private void enterForeground(Activity activity) {
        int mode = RuntimeFlags.mode;
        boolean notify = false;
        boolean returning = false;
        synchronized (this) {
            // byState maps the current state's ordinal to a case: with mode 0, case 1 only logs
            // strings[3] and leaves the state alone, case 2 sets FOREGROUND without notifying,
            // case 3 sets FOREGROUND and reports a return from background, and case 4 sets
            // FOREGROUND and reports a first start.
            switch (TrackerSwitchMaps.byState[this.state.ordinal()]) {
                case 1:
                    Log.info(TAG, strings[3]);
                    if (mode != 0) {
                        this.state = AppState.FOREGROUND;
                        notify = true;
                        returning = true;
                    }
                    break;
                case 2:
                    this.state = AppState.FOREGROUND;
                    if (mode != 0) {
                        notify = true;
                        returning = true;
                    }
                    break;
                case 3:
                    this.state = AppState.FOREGROUND;
                    notify = true;
                    returning = true;
                    break;
                case 4:
                    this.state = AppState.FOREGROUND;
                    notify = true;
                    break;
                default:
                    break;
            }
        }
        if (!notify) {
            return;
        }
        // The transition and the activity are recorded so that a listener added later can be
        // replayed to this point.
        this.lastTransition = returning ? AppTransition.RETURNED : AppTransition.STARTED;
        this.currentActivity = new WeakReference<>(activity);
        // With mode 0, a return gives each listener onReturnFromBackground only, and a first start
        // gives each listener onForeground only.
        for (AppStateListener listener : this.listeners) {
            if (returning) {
                listener.onReturnFromBackground(activity);
                if (mode == 0) {
                    continue;
                }
            }
            listener.onForeground(activity);
            if (mode != 0) {
                break;
            }
        }
    }

    final boolean isCalledFromWatchedMethod() {
        int mode = RuntimeFlags.mode;
        // Looks for a frame whose class name equals strings[1] and whose method name equals
        // strings[0]; with mode 0 every frame is checked, and no match yields false.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int length = stackTrace.length;
        int i = 0;
        while (i < length) {
            StackTraceElement stackTraceElement = stackTrace[i];
            if (stackTraceElement.getClassName().equals(strings[1])
                    && stackTraceElement.getMethodName().equals(strings[0])) {
                return true;
            }
            i++;
            if (mode != 0) {
                break;
            }
        }
        return false;
    }

    void trackStarted(Activity activity) {
        boolean wasEmpty;
        synchronized (this) {
            // The emptiness check and the add share one lock, so of several concurrent starts only
            // the first sees an empty set; enterForeground runs after the lock is released and
            // takes it again only for the state change. Example: starting A then B, only A
            // triggers enterForeground, and restarting A while it is still in the set triggers
            // nothing.
            wasEmpty = this.startedActivities.isEmpty();
            this.startedActivities.add(activity);
        }
        if (wasEmpty) {
            enterForeground(activity);
        }
    }

    /**
     * Adding the same activity twice keeps a single entry; one untrackCreated call removes it.
     */
    synchronized void trackCreated(Activity activity) {
        this.createdActivities.add(activity);
    }

    final synchronized void untrackCreated(Activity activity) {
        this.createdActivities.remove(activity);
    }

    // the resumed activity is the one replayed to new listeners; a pause changes no app state
    static void setCurrentActivity(ActivityTracker tracker, Activity activity) { tracker.currentActivity = new WeakReference<>(activity); }
    final void activityPaused(Activity activity) { }
}

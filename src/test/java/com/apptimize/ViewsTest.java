/*
 * Robolectric tests of the SDK's view tracking after a fresh start. They cover which properties
 * ViewTracker keeps and how it reads them as JSON, and when ViewHandlerRegistry gives handlers to
 * an activity's views and a dialog's views. They also cover how a ViewState reached by view class
 * and index under a parent sets a property and sends its actions and enter events, how an adapter
 * view keys its rows by adapter position, and how ViewUtils finds screen offsets and visibility.
 * Helpers build a parent's options and nested states, collect the names tracked through a listener
 * on the experiment manager, and filter ShadowLog by tag, level and text.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.*;
import java.util.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Robolectric gives each test a new Application; views built on it need no activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A fresh start: Apptimize's statics outlive a test in Robolectric's sandbox. */
    private static ViewHandlerRegistry start() {
        Apptimize.context = null;
        MethodHooker.callbacks.clear(); // the hooks' callbacks that the last start kept
        // Only context and the kept callbacks are reset before initialize. The dialog test runs
        // every callback kept for Dialog.show, so callbacks left by an earlier start would act on
        // an old registry.
        Apptimize.initialize();
        return Apptimize.viewRegistry;
    }

    private static ViewOptions parent(final ViewState state) {
        // A parent with the given state and an empty path, the root that getOrCreateHandler looks
        // its child's state up from.
        return new ViewOptions() {
            public ViewState getState() { return state; }
            public List<Experiment> getPath() { return new ArrayList<Experiment>(); }
        };
    }

    /** A state with only the child's state, under its key. */
    private static ViewState withChild(Class<?> type, int index, ViewState child) {
        // Version 1 with no properties, actions or triggers; its single child is found by a view
        // of the given class at the given index.
        return new ViewState(1, Collections.<String, Object>emptyMap(), Collections.<StateAction>emptyList(),
                Collections.<EventTrigger>emptyList(), Collections.singletonMap(new Experiment(type, "", index), child));
    }

    /** The events that the start's experiment manager tracks from now on. */
    private static List<String> tracked() {
        final List<String> tracked = new ArrayList<String>();
        // The listener is added now, so only names tracked after this call are collected; elapsed
        // times are ignored.
        Apptimize.dataStore.addTrackListener(new ResultListener() {
            public void onEvent(String name, EventType source, Map<String, Object> attributes) { tracked.add(name); }
            public void onElapsed(long elapsed) { }
        });
        return tracked;
    }

    private static List<String> logs(String tag, int type, String part) {
        List<String> out = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // An empty part matches every message, so logs(tag, type, "") gives every log of that
            // level under the tag.
            if (item.type == type && item.msg.contains(part)) out.add(item.msg);
        }
        return out;
    }

    @Test
    public void initializeTracksAutoCompleteProperties() throws Exception {
        ViewHandlerRegistry registry = start();
        // both properties are looked up by the hidden name "": no setter is found, so none is hooked
        assertEquals(2, logs(ViewTracker.TAG, android.util.Log.ERROR, "NoSuchMethodException: android.widget.AutoCompleteTextView.set(").size());
        ViewTracker tracker = registry.getRegistry();
        AutoCompleteTextView field = new AutoCompleteTextView(app);
        // they are kept for the class, under the hidden name; subclasses find them, other views do not
        ViewProperty<?, ?, ?> property = tracker.findProperty(field, "");
        assertNotNull(property);
        // The property kept for AutoCompleteTextView is the very object found for its subclass
        // MultiAutoCompleteTextView; a plain TextView, its superclass, finds none.
        assertSame(property, tracker.findProperty(new MultiAutoCompleteTextView(app), ""));
        assertNull(tracker.findProperty(new TextView(app), ""));
        // reading the view's properties: the getter "" is missing, quietly unless every error is logged
        assertEquals(0, tracker.captureViewData(field).length());
        // With the default setting no INFO log at all is written under the tag.
        assertTrue(logs(ViewTracker.TAG, android.util.Log.INFO, "").isEmpty());
        // Config.logAllErrors is static, so it is reset in finally for later tests. The capture
        // still gives an empty array; only the INFO log differs.
        Config.logAllErrors = true;
        try {
            assertEquals(0, tracker.captureViewData(field).length());
        } finally {
            Config.logAllErrors = false;
        }
        assertEquals(1, logs(ViewTracker.TAG, android.util.Log.INFO, "PropertyUnavailableException").size());
    }

    @Test
    public void aResumedActivitysViewsAndAShownDialogsGetTheirHandlers() throws Exception {
        ViewHandlerRegistry registry = start();
        // The activity is only created here, not started or resumed.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        LinearLayout content = new LinearLayout(activity);
        TextView text = new TextView(activity);
        AutoCompleteTextView field = new AutoCompleteTextView(activity);
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b"}));
        content.addView(text);
        content.addView(field);
        content.addView(list);
        activity.setContentView(content);
        // Before resume no view has a handler; they come with the resume.
        assertNull(registry.getHandler(content));
        controller.start().resume();
        assertTrue(registry.getHandler(ViewUtils.getActivityRoot(activity)) instanceof ViewGroupHandler);
        assertTrue(registry.getHandler(content) instanceof ViewGroupHandler);
        // Plain views get exactly ViewTreeNode, compared by class so that a subclass would fail,
        // while the ListView gets an AdapterViewHandler.
        assertEquals(ViewTreeNode.class, registry.getHandler(text).getClass());
        assertEquals(ViewTreeNode.class, registry.getHandler(field).getClass());
        assertTrue(registry.getHandler(list) instanceof AdapterViewHandler);
        // the class test by the hidden name "" fails: logged, and every child is followed
        assertFalse(logs("ViewHandlerRegistry", android.util.Log.WARN, "ClassNotFoundException").isEmpty());

        Dialog dialog = new Dialog(activity);
        TextView message = new TextView(activity);
        dialog.setContentView(message);
        dialog.show();
        // the framework never calls the stand-in's hooks: the callback kept for Dialog.show is called as the hook would
        for (Callback c : MethodHooker.callbacks.get(Dialog.class.getDeclaredMethod("show"))) c.invoke(null, dialog, null);
        // After the callback the dialog's root and its content have handlers, as the activity's
        // views did after resume.
        assertTrue(registry.getHandler(ViewUtils.getRootViewOf(dialog)) instanceof ViewGroupHandler);
        assertEquals(ViewTreeNode.class, registry.getHandler(message).getClass());
    }

    @Test
    public void aViewsStateSendsItsEventsAndSetsAPropertyThatIsReadAsJson() throws Exception {
        ViewHandlerRegistry registry = start();
        List<String> tracked = tracked();
        ViewTracker tracker = registry.getRegistry();
        // A "text" property of kind TEXT on TextView, reached through the accessor named "Text"
        // and parsed as a CharSequence.
        tracker.track(PropertyBuilder.build("text", PropertyType.TEXT, new CharSequenceParser(),
                new PropertyAccessor<TextView, CharSequence>(TextView.class, CharSequence.class, "Text")));
        TextView field = new TextView(app);
        field.setText("hello");
        // read as JSON: the getter's value is there (under a hidden key), with its kind and the hook that follows it
        JSONObject read = tracker.captureViewData(field).getJSONObject(0);
        assertTrue(read.toString().contains("\"hello\""));
        assertEquals("TEXT", read.get("type"));
        // hooked is true although nothing calls the kept callback on its own.
        assertTrue(read.getBoolean("hooked"));

        // Version 7 sets text to "changed", sends the action "shown" and has one trigger named
        // "entered"; it has no children.
        ViewState state = new ViewState(7, Collections.<String, Object>singletonMap("text", "changed"),
                Collections.singletonList(new StateAction("shown")), Collections.singletonList(new EventTrigger("", "entered")),
                Collections.<Experiment, ViewState>emptyMap());
        // The state sits under the parent at key TextView, index 3.
        ViewOptions parent = parent(withChild(TextView.class, 3, state));

        // Creating the handler applies the state at once: the property is set and the action
        // tracked, while the trigger waits for dispatchEnterEvents.
        ViewHandler handler = registry.getOrCreateHandler(field, parent, 3);
        assertSame(state, handler.getState());
        assertEquals(Collections.singletonList("shown"), tracked);
        assertEquals("changed", field.getText().toString());
        handler.dispatchEnterEvents(); // the enter type is the hidden ""
        assertEquals(Arrays.asList("shown", "entered"), tracked);
        // another index has no state of its own
        assertTrue(registry.getOrCreateHandler(new TextView(app), parent, 4).getState().isEmpty());
    }

    private static void layOut(View view) {
        // Measured and laid out at exactly 200 by 200 so the ListView builds its row views; before
        // this it has no children.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);
    }

    @Test
    public void adapterViewHandlersKeyChildrenByAdapterPositionAndSendARowsActionsOnce() throws Exception {
        ViewHandlerRegistry registry = start();
        // its adapter setters and scroll methods are looked up by the hidden name "": each fails, is logged, and
        // the scroll failure is reported
        assertEquals(6, logs(AdapterViewTracker.logTag, android.util.Log.ASSERT, "NoSuchMethodException").size());
        assertEquals(1, logs("ApptimizeErrors", android.util.Log.ERROR, "HOOK_FAILED").size());
        ListView list = new ListView(app);
        // The split gives one row per letter.
        list.setAdapter(new ArrayAdapter<String>(app, android.R.layout.simple_list_item_1, "abcdefghij".split("")));
        list.setSelection(5);
        layOut(list);
        // setSelection(5) and the layout make row 5 the first shown, so child 0 shows adapter
        // position 5.
        assertEquals(5, list.getFirstVisiblePosition());
        List<String> tracked = tracked();
        ViewState row = new ViewState(1, Collections.<String, Object>emptyMap(), Collections.singletonList(new StateAction("row")),
                Collections.<EventTrigger>emptyList(), Collections.<Experiment, ViewState>emptyMap());
        // The row state is keyed by the row view's class and position 5 under the list's key at 0.
        // It matches child 0 only because children are keyed by adapter position, not by child
        // index.
        ViewOptions parent = parent(withChild(ListView.class, 0, withChild(list.getChildAt(0).getClass(), 5, row)));
        registry.getOrCreateHandler(list, parent, 0);
        // One shown row has position 5, so "row" is tracked exactly once.
        assertEquals(Collections.singletonList("row"), tracked);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The second path step, after the list's own, holds the adapter position: first
            // visible 5 plus child index i.
            List<Experiment> path = registry.getHandler(list.getChildAt(i)).getPath();
            assertEquals(5 + i, path.get(1).index);
        }
    }

    // what the screenshots rest on: only a root view carries its window's place on screen; gone views are hidden too
    @Test
    public void viewUtilsFindOffsetsAndVisibility() {
        // setup runs the activity up to resumed and visible, so the decor view is attached to a
        // window.
        View decor = Robolectric.buildActivity(Activity.class).setup().get().getWindow().getDecorView();
        LinearLayout content = new LinearLayout(app);
        TextView inner = new TextView(app);
        content.addView(inner);
        int[] location = new int[2];
        decor.getLocationOnScreen(location);
        assertEquals(new android.graphics.Point(location[0], location[1]), ViewUtils.getScreenOffset(decor));
        inner.layout(5, 6, 10, 10);
        assertEquals(new android.graphics.Point(0, 0), ViewUtils.getScreenOffset(inner));

        assertFalse(ViewUtils.isInvisible(inner));
        // INVISIBLE counts as invisible, and so does GONE below; only VISIBLE does not.
        inner.setVisibility(View.INVISIBLE);
        assertTrue(ViewUtils.isInvisible(inner));
        inner.setVisibility(View.GONE);
        assertTrue(ViewUtils.isInvisible(inner));
    }
}

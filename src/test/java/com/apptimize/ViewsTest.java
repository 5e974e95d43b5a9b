package com.apptimize;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.*;
import android.view.View;
import android.widget.*;
import java.net.URI;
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
    private final Application app = RuntimeEnvironment.getApplication();

    /** A fresh start: Apptimize's statics outlive a test in Robolectric's sandbox. */
    private static ViewHandlerRegistry start() {
        Apptimize.context = null;
        MethodHooker.callbacks.clear(); // the hooks' callbacks that the last start kept
        Apptimize.initialize();
        return Apptimize.viewRegistry;
    }

    private static ViewOptions parent(final ViewState state) {
        return new ViewOptions() {
            public ViewState getState() { return state; }
            public List<Experiment> getPath() { return new ArrayList<Experiment>(); }
        };
    }

    /** A state with only the child's state, under its key. */
    private static ViewState withChild(Class<?> type, int index, ViewState child) {
        return new ViewState(1, Collections.<String, Object>emptyMap(), Collections.<StateAction>emptyList(),
                Collections.<EventTrigger>emptyList(), Collections.singletonMap(new Experiment(type, "", index), child));
    }

    /** The events that the start's experiment manager tracks from now on. */
    private static List<String> tracked() {
        final List<String> tracked = new ArrayList<String>();
        Apptimize.dataStore.addTrackListener(new ResultListener() {
            public void onEvent(String name, EventType source, Map<String, Object> attributes) { tracked.add(name); }
            public void onElapsed(long elapsed) { }
        });
        return tracked;
    }

    private static List<String> logs(String tag, int type, String part) {
        List<String> out = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.type == type && item.msg.contains(part)) out.add(item.msg);
        }
        return out;
    }

    @Test
    public void initializeTracksAutoCompleteProperties() throws Exception {
        ViewHandlerRegistry registry = start();
        // both properties are looked up by the hidden name "": no setter is found, so none is hooked
        assertEquals(2, logs(ViewTracker.TAG, android.util.Log.ERROR, "NoSuchMethodException: android.widget.AutoCompleteTextView.set(").size());
        for (List<Callback> callbacks : MethodHooker.callbacks.values()) {
            for (Callback c : callbacks) assertFalse(c instanceof PropertyHook);
        }
        ViewTracker tracker = registry.getRegistry();
        AutoCompleteTextView field = new AutoCompleteTextView(app);
        // both are kept under the one hidden name: the integer one, registered last, stands; subclasses find it
        ViewProperty<?, ?, ?> property = tracker.findTracker(field, "");
        assertEquals(PropertyType.INTEGER, property.getValueType());
        assertSame(property, tracker.findTracker(new MultiAutoCompleteTextView(app), ""));
        assertNull(tracker.findTracker(new TextView(app), ""));
        // reading the view's properties: the getter "" is missing, quietly unless every error is logged
        assertEquals(0, tracker.captureViewData(field).length());
        assertTrue(logs(ViewTracker.TAG, android.util.Log.INFO, "").isEmpty());
        Config.logAllErrors = true;
        try {
            assertEquals(0, tracker.captureViewData(field).length());
        } finally {
            Config.logAllErrors = false;
        }
        assertEquals(1, logs(ViewTracker.TAG, android.util.Log.INFO, "PropertyUnavailableException").size());
        // the class test by the hidden name "" fails: logged, and every child is followed
        assertTrue(registry.isIncompatibleView(field));
        assertFalse(logs("ViewHandlerRegistry", android.util.Log.WARN, "ClassNotFoundException").isEmpty());
    }

    @Test
    public void aResumedActivitysViewsAndAShownDialogsGetTheirHandlers() throws Exception {
        ViewHandlerRegistry registry = start();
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
        assertNull(registry.getHandler(content));
        controller.start().resume();
        assertTrue(registry.getHandler(ViewUtils.getActivityRoot(activity)) instanceof ViewGroupHandler);
        assertTrue(registry.getHandler(content) instanceof ViewGroupHandler);
        assertEquals(ViewTreeNode.class, registry.getHandler(text).getClass());
        assertEquals(ViewTreeNode.class, registry.getHandler(field).getClass());
        assertTrue(registry.getHandler(list) instanceof AdapterViewHandler);

        Dialog dialog = new Dialog(activity);
        TextView message = new TextView(activity);
        dialog.setContentView(message);
        dialog.show();
        // the framework never calls the stand-in's hooks: the callback kept for Dialog.show is called as the hook would
        for (Callback c : MethodHooker.callbacks.get(Dialog.class.getDeclaredMethod("show"))) c.invoke(null, dialog, null);
        assertTrue(registry.getHandler(ViewUtils.getRootViewOf(dialog)) instanceof ViewGroupHandler);
        assertEquals(ViewTreeNode.class, registry.getHandler(message).getClass());
    }

    @Test
    public void aViewsStateSendsItsEventsAndSetsAPropertyThatIsReadAsJson() throws Exception {
        ViewHandlerRegistry registry = start();
        List<String> tracked = tracked();
        ViewTracker tracker = registry.getRegistry();
        tracker.track(PropertyBuilder.build("text", PropertyType.TEXT, new CharSequenceParser(),
                new PropertyAccessor<TextView, CharSequence>(TextView.class, CharSequence.class, "Text")));
        TextView field = new TextView(app);
        field.setText("hello");
        // its name and its value both go under ViewTreeNode's hidden keys, "": the value is what stays
        JSONObject read = tracker.captureViewData(field).getJSONObject(0);
        assertEquals("hello", read.get(""));
        assertEquals("TEXT", read.get("type"));
        assertTrue(read.getBoolean("hooked"));

        ViewState state = new ViewState(7, Collections.<String, Object>singletonMap("text", "changed"),
                Collections.singletonList(new StateAction("shown")), Collections.singletonList(new EventTrigger("", "entered")),
                Collections.<Experiment, ViewState>emptyMap());
        ViewOptions parent = parent(withChild(TextView.class, 3, state));

        ViewHandler2 handler = registry.getOrCreateHandler(field, parent, 3);
        assertSame(state, handler.getState());
        assertEquals(Collections.singletonList("shown"), tracked);
        assertEquals("changed", field.getText().toString());
        // the handler's description: its keys are ViewTreeNode's hidden "", the property list is put last and stays
        assertEquals("changed", handler.toJson().getJSONArray("").getJSONObject(0).get(""));
        // enter and exit types are both the hidden "": each sends the event
        handler.dispatchEnterEvents();
        handler.dispatchExitEvents();
        assertEquals(Arrays.asList("shown", "entered", "entered"), tracked);
        // another index has no state of its own
        assertTrue(registry.getOrCreateHandler(new TextView(app), parent, 4).getState().isEmpty());
    }

    private static void layOut(View view) {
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
        list.setAdapter(new ArrayAdapter<String>(app, android.R.layout.simple_list_item_1, "abcdefghij".split("")));
        list.setSelection(5);
        layOut(list);
        assertEquals(5, list.getFirstVisiblePosition());
        List<String> tracked = tracked();
        ViewState row = new ViewState(1, Collections.<String, Object>emptyMap(), Collections.singletonList(new StateAction("row")),
                Collections.<EventTrigger>emptyList(), Collections.<Experiment, ViewState>emptyMap());
        ViewOptions parent = parent(withChild(ListView.class, 0, withChild(list.getChildAt(0).getClass(), 5, row)));
        ViewHandler2 handler = registry.getOrCreateHandler(list, parent, 0);
        assertEquals(Collections.singletonList("row"), tracked);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<Experiment> path = registry.getHandler(list.getChildAt(i)).getPath();
            assertEquals(5 + i, path.get(1).index);
        }
        // a new adapter: its hook (never called by the framework here) has the handler collect its children again
        list.setAdapter(new ArrayAdapter<String>(app, android.R.layout.simple_list_item_1, new String[] {"d"}));
        layOut(list);
        new AdapterSetterHook(new AdapterViewTracker(registry, Apptimize.context)).invoke(null, list, null, null);
        Set<ViewOptions> nodes = new HashSet<ViewOptions>();
        handler.gatherNodes(nodes);
        assertEquals(Collections.singleton(registry.getHandler(list.getChildAt(0))), nodes);
    }

    @Test
    public void drawablesKeepTheirInsetsAndHandOverTheirBitmap() throws Exception {
        ColorDrawable color = new ColorDrawable(0xff00ff00);
        DrawableInsets insets = DrawableInsets.fromDrawable(new InsetDrawable(color, 1, 2, 3, 4));
        InsetDrawable applied = (InsetDrawable) insets.applyTo(color);
        Rect padding = new Rect();
        applied.getPadding(padding);
        assertEquals(new Rect(1, 2, 3, 4), padding);
        assertSame(color, DrawableInsets.unwrapDrawable(applied));
        assertSame(color, DrawableInsets.unwrapDrawable(color));
        // without insets a drawable stays as it is, and nothing is written
        DrawableInsets none = DrawableInsets.fromDrawable(color);
        assertSame(color, none.applyTo(color));
        JSONObject empty = new JSONObject();
        none.toJson(empty);
        assertEquals(0, empty.length());
        assertSame(color, DrawableInsets.fromJson(empty).applyTo(color));
        // through JSON: all four sides go under the one hidden key "", so the last written, bottom, is every side
        JSONObject json = new JSONObject();
        insets.toJson(json);
        assertEquals(4, json.getJSONObject("").getInt(""));
        ((InsetDrawable) DrawableInsets.fromJson(json).applyTo(color)).getPadding(padding);
        assertEquals(new Rect(4, 4, 4, 4), padding);

        final BitmapDrawable bitmap = new BitmapDrawable(app.getResources(), Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        BitmapDrawableAction action = new BitmapDrawableAction(insets, bitmap);
        final List<Drawable> set = new ArrayList<Drawable>();
        action.apply(new DrawableCallback() {
            public void setDrawable(Drawable drawable) { set.add(drawable); }
            public URI getUriFor(Drawable drawable) { return null; }
            public Drawable addUri(URI uri) { return null; }
            public android.content.res.Resources getResources() { return null; }
        });
        assertEquals(Collections.<Drawable>singletonList(bitmap), set);
        assertSame(bitmap, action.resolveDrawable(null));
    }

    @Test
    public void convertersRoundAndKeepColours() {
        DensityConverter density = new DensityConverter(2f);
        assertEquals(20, density.toTarget(10));
        assertEquals(8, density.fromTarget(15));
        assertEquals(7, density.fromTarget(13));
        float screen = app.getResources().getDisplayMetrics().density;
        assertEquals((int) (10 * screen + 0.5f), DensityConverter.fromDensity(app.getResources()).toTarget(10));
        float scaled = app.getResources().getDisplayMetrics().scaledDensity;
        assertEquals((int) (10 * scaled + 0.5f), DensityConverter.fromScaledDensity(app.getResources()).toTarget(10));

        ColorStateListConverter colors = new ColorStateListConverter();
        // to a colour state list the alpha is dropped; back from one it is kept
        assertEquals(0xff112233, colors.toTarget(0x80112233).getDefaultColor());
        assertEquals(0x80112233, (int) colors.fromTarget(ColorStateList.valueOf(0x80112233)));
        assertEquals(ColorStateList.class, colors.getTargetType());
    }

    @Test
    public void viewUtilsFindRootsOffsetsAndVisibility() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        assertSame(decor.getRootView(), ViewUtils.getActivityRoot(activity));
        Dialog dialog = new Dialog(activity);
        assertSame(dialog.getWindow().getDecorView().getRootView(), ViewUtils.getRootViewOf(dialog));
        LinearLayout content = new LinearLayout(app);
        TextView inner = new TextView(app);
        content.addView(inner);
        assertSame(content, ViewUtils.getRootViewOf(new PopupWindow(content)));
        assertNull(ViewUtils.getRootViewOf("text"));
        assertEquals(1, logs("ViewUtils", android.util.Log.INFO, "text").size());

        int[] location = new int[2];
        decor.getLocationOnScreen(location);
        assertEquals(new android.graphics.Point(location[0], location[1]), ViewUtils.getScreenOffset(decor));
        inner.layout(5, 6, 10, 10);
        assertEquals(new android.graphics.Point(0, 0), ViewUtils.getScreenOffset(inner));

        assertFalse(ViewUtils.isInvisible(inner));
        inner.setVisibility(View.INVISIBLE);
        assertTrue(ViewUtils.isInvisible(inner));
        inner.setVisibility(View.GONE);
        assertTrue(ViewUtils.isInvisible(inner));

        assertTrue(ClipChildrenHelper.clipsChildren(content));
        content.setClipChildren(false);
        assertFalse(ClipChildrenHelper.clipsChildren(content));
    }
}

/*
 * Wraps one Android view, held weakly, as a node in a tree of handlers that mirrors the view
 * hierarchy. A refresh asks the parent options' state to resolve a ViewState for this view's key,
 * then stores it, refreshes the children, dispatches its actions to the plugin host, keeps its
 * event triggers and posts a bind task for the view. toJson walks the subtree on a background
 * thread and merges captured property data with the values this node holds. The values map is
 * written back onto the view by reset, and the updating flag and in-progress set keep those writes
 * from feeding back into change handling.
 */
package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTreeNode implements ViewHandler {
    static final String tag = ViewTreeNode.class.getSimpleName();
    static final String[] strings;
    final ViewTracker viewTracker;
    /**
     * Maps each property to the value this node wants on the view. applyValues writes these
     * values, and fillValues reports them in place of the captured ones.
     */
    Map<PropertyBuilder<?, ?, ?>, Object> values;
    ViewState state;
    /**
     * True only while applyValues writes to the view, so onPropertyChanged ignores the callbacks
     * that those writes trigger.
     */
    boolean updating = false;
    private ViewOptions options;
    private Integer index;
    private List<EventTrigger> eventTriggers;
    private final ActivityRunner scheduler;
    private final ViewHandlerRegistry nodeFactory;
    /**
     * A weak reference, so the node does not keep the view alive. Each method that needs the view
     * returns early or returns an empty result once the reference is cleared.
     */
    private final WeakReference<View> viewRef;
    /**
     * Once set, rebind keeps the current options and index, and reset skips this node unless
     * resetAll is true.
     */
    private boolean frozen = false;
    private List<ViewHandler> children;
    private Integer revision = null;
    private final PluginHost eventSink;
    /**
     * Properties whose change is being handled right now. A second change to the same property
     * during handling is dropped.
     */
    private Set<PropertyBuilder<?, ?, ?>> inProgress = new HashSet<>();

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String encoded) {
        // The key applied to each char depends on its position modulo five, so positions 0, 5 and
        // 10 share the same key.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 38;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Children start empty and state starts empty, so a first refresh that also resolves an empty
     * state does nothing.
     */
    public ViewTreeNode(View view, ViewOptions options, Integer index, ViewHandlerRegistry nodeFactory) {
        viewRef = new WeakReference<>(view);

        this.options = options;
        this.index = index;
        values = new HashMap<>();
        this.nodeFactory = nodeFactory;
        viewTracker = nodeFactory.getRegistry();
        scheduler = nodeFactory.getViewFactory();
        eventSink = nodeFactory.getPluginHost();

        children = new ArrayList<>();
        eventTriggers = new ArrayList<>();
        state = ViewState.empty();
    }

    @Override
    public void attach() {
        // The refresh runs before children are collected, so this first refresh reaches no
        // children. Later refreshes cascade to them.
        this.refresh();

        children = collectChildren();
    }

    @Override
    public void rebind(ViewOptions options, Integer index) {
        // a frozen node keeps its parent and index
        if (!frozen) {
            this.options = options;
            this.index = index;
        }
        // The refresh runs even when the node is frozen, using the options it kept.
        this.refresh();
    }

    @Override
    public void freeze() {
        this.frozen = true;
    }

    private ViewState buildState() {
        View view = viewRef.get();
        if (view == null) {
            return ViewState.empty();
        }

        // The parent state resolves this node's state by the key built from class and index. The
        // request carries the tracker, the view and the values map.
        return options.getState().resolveChild(buildKey(view), new ViewRequest(viewTracker, view, values));
    }

    @Override
    public void refresh() {
        applyState(buildState());
    }

    private void applyState(ViewState newState) {
        // Only the empty-to-empty case is skipped. Any other transition, including non-empty to
        // empty, replaces the state and posts a bind task.
        if (state.isEmpty() && newState.isEmpty()) {
            return;
        }

        // State has not been replaced yet, so the logged action count comes from the previous
        // state.
        TraceLog.logView(strings[7] + index + strings[6] + state.getActions().size(), this.viewRef.get());

        // State is replaced before the children refresh, so any child that reads this node's state
        // sees the new one.
        state = newState;

        for (ViewHandler child : children) {
            child.refresh();
        }

        for (StateAction action : state.getActions()) {
            TraceLog.logAction(strings[5], action);
            eventSink.dispatch(action.getEvent());
        }

        eventTriggers = state.getEvents();

        this.scheduleRefresh();


        // The revision is recorded only after actions, triggers and the bind task have been
        // handled.
        revision = newState.getRevision();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return buildJson();
    }

    protected List<ViewHandler> collectChildren() {
        List<ViewHandler> result = new ArrayList<>();
        View view = viewRef.get();
        if (view == null) {
            return result;
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childrenCount = viewGroup.getChildCount();
            for (int i = 0; i < childrenCount; i++) {
                // The index is the position among all children, not among trackable ones. If child
                // 1 is not trackable, child 2 still gets index 2.
                if (nodeFactory.isTrackable(viewGroup.getChildAt(i))) {
                    result.add(nodeFactory.getOrCreateHandler(viewGroup.getChildAt(i), this, i));
                }
            }
        }

        return result;
    }

    @Override
    public void updateChildren() {
        // The old list is kept so handlers dropped from the new tree can be reset. Each old child
        // not found among the new tree's nodes has its values reapplied, unless it is frozen.
        List<ViewHandler> oldChildren = children;
        children = collectChildren();
        Set<ViewOptions> usedNodes = new HashSet<>();
        gatherNodes(usedNodes);

        for (ViewHandler child : oldChildren) {
            child.reset(false, usedNodes);
        }
    }

    @Override
    public void gatherNodes(Set<ViewOptions> usedNodes) {
        // Walks depth-first over the current children, adding every descendant.
        for (ViewHandler child : children) {
            usedNodes.add(child);
            child.gatherNodes(usedNodes);
        }
    }

    private JSONObject buildJson() throws JSONException {
        // Serialization must run off the main thread.
        scheduler.assertBackgroundThread();

        View view = viewRef.get();
        if (view == null) {
            return new JSONObject();
        }


        JSONObject json = describeView(view);
        JSONArray propertiesListJson = viewTracker.captureViewData(view);

        // Captured values are overridden by stored ones before the children are serialized.
        fillValues(view, propertiesListJson);

        if (propertiesListJson.length() == 0) {
            Log.warn(tag, strings[1] + view.getClass().getName());
        }

        JSONArray childrenJson = new JSONArray();
        for (ViewHandler child : children) {
            childrenJson.put(child.toJson());
        }

        json.put(strings[3], childrenJson);
        json.put(strings[2], propertiesListJson);

        return json;
    }

    private void fillValues(View view, JSONArray properties) throws JSONException {
        for (int i = 0; i < properties.length(); i++) {
            JSONObject property = properties.getJSONObject(i);
            PropertyBuilder<?, ?, ?> builder = viewTracker.findProperty(view, property.getString(strings[11]));

            // A stored value for the matching builder wins over the captured field. For example,
            // if values holds 0.5 for a property captured as 1.0, the output reports 0.5.
            Object value = values.containsKey(builder) ? values.get(builder) : property.get(strings[10]);
            property.put(strings[9], value);
        }
    }

    @Override
    public ViewState getState() {
        return state;
    }

    @Override
    public List<Experiment> getPath() {
        View view = viewRef.get();
        if (view == null) {
            return new ArrayList<>();
        }

        // The path is the parent's path with this view's key appended. It is empty once the view
        // is gone.
        List<Experiment> result = options.getPath();
        result.add(buildKey(view));

        return result;
    }

    protected Experiment buildKey(View view) {
        // Siblings of the same class differ only by their index.
        return new Experiment(view.getClass(), strings[14], index);
    }

    private JSONObject describeView(View view) throws JSONException {
        Point screenOffset = ViewUtils.getScreenOffset(view);

        JSONObject json = new JSONObject();
        // Left and top are shifted by the screen offset, giving screen coordinates rather than
        // parent-relative ones.
        json.put(strings[19], view.getLeft() + screenOffset.x);
        json.put(strings[24], view.getClass().getName());
        json.put(strings[20], Experiment.format(this.getPath()));
        json.put(strings[22], getClickActions(view));
        json.put(strings[16], wrapView(view));
        json.put(strings[15], view.getWidth());
        json.put(strings[23], view.getTop() + screenOffset.y);
        json.put(strings[18], view.getHeight());
        json.put(strings[17], ViewUtils.isInvisible(view));

        // The clip-children flag is reported only for ViewGroups on API 18 or later.
        if ((view instanceof ViewGroup)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            json.put(strings[21], ClipChildrenHelper.clipsChildren((ViewGroup) view));
        }

        return json;
    }

    private JSONObject wrapView(View view) {
        return new ViewJson(this, view);
    }

    protected JSONArray getClickActions(View view) {
        JSONArray array = new JSONArray();

        // A clickable view reports one action entry. Any other view gets an empty array.
        if (view.isClickable()) {
            array.put(strings[4]);
        }

        return array;
    }

    @Override
    public void reset(boolean resetAll, Set<ViewOptions> usedNodes) {
        // A frozen node and its whole subtree are left untouched unless resetAll is true.
        if (frozen && !resetAll) {
            return;
        }
        // Values are reapplied only when this node is absent from usedNodes. Children are always
        // visited, with resetAll false.
        if (!usedNodes.contains(this)) {
            clearValues();
        }

        for (ViewHandler child : children) {
            child.reset(false, usedNodes);
        }
    }

    private void clearValues() {
        applyValues(Collections.<PropertyBuilder>emptySet());
    }

    private void applyValues(Collection<PropertyBuilder> propertiesToSkip) {
        // The scheduler checks the calling thread before the view is touched.
        scheduler.checkThread();

        final View view = viewRef.get();
        if (view == null) {
            return;
        }

        // The previous flag is restored in the finally block, so a nested call cannot clear an
        // outer caller's flag.
        final boolean oldUpdating = updating;

        updating = true;

        try {
            if (!values.isEmpty()) {
                for (Map.Entry<PropertyBuilder<?, ?, ?>, Object> entry : values.entrySet()) {
                    PropertyBuilder<?, ?, ?> propertyBuilder = entry.getKey();

                    if (propertiesToSkip.contains(propertyBuilder)) {
                        continue;
                    }

                    // This defaults to true, so if reading the current value throws, the stored
                    // value is still written.
                    boolean needUpdate = true;

                    try {
                        Object currentValue = propertyBuilder.getValue(view);

                        // The write is skipped when the view already holds an equal value, which
                        // avoids needless setter calls.
                        if (ValueComparator.areEqual(currentValue, entry.getValue())) {
                            needUpdate = false;
                        }
                    } catch (PropertyException ex) {
                        Log.error(tag, strings[13] + propertyBuilder.getName(), ex);
                    } catch (JSONException ex) {
                        Log.error(tag, strings[12] + propertyBuilder.getName(), ex);
                    }

                    if (needUpdate) {
                        propertyBuilder.setValue(view, entry.getValue());
                    }
                }
            }
        } finally {
            updating = oldUpdating;
        }
    }

    private void postUpdate(PropertyBuilder propertyBuilder) {
        // Must run on the main thread, otherwise it throws.
        if (!AppEnvironment.isOnMainThread()) {
            throw new IllegalStateException(strings[0]);
        }

        // Only properties this node holds a value for get a deferred update task.
        if (!values.containsKey(propertyBuilder)) {
            return;
        }

        View view = viewRef.get();
        if (view == null) {
            return;
        }

        scheduler.postDeferred(new PostUpdateTask(this, propertyBuilder, view));
    }

    private void scheduleRefresh() {
        View view = viewRef.get();
        if (view == null) {
            return;
        }

        scheduler.post(view, new BindTask(this, view));
    }

    @Override
    public void onPropertyChanged(PropertyBuilder<?, ?, ?> propertyBuilder, Method method) {
        // Changes caused by this node's own writes in applyValues are ignored.
        if (updating) {
            return;
        }

        if (inProgress.contains(propertyBuilder)) {
            return;
        }

        try {
            inProgress.add(propertyBuilder);

            if (Config.logPropertyChanges) {
                PropertyChangeLog.record(propertyBuilder, method);
            }

            postUpdate(propertyBuilder);

            // The node refreshes after the update is queued, so its state is re-resolved against
            // the changed view.
            this.refresh();
        } finally {
            // The property is removed in finally, so an exception cannot leave it blocked for
            // good.
            inProgress.remove(propertyBuilder);
        }
    }

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }

    @Override
    public void dispatchEnterEvents() {
        // Only triggers of the enter type are dispatched, in the order the state listed them.
        for (EventTrigger entry : eventTriggers) {
            if (entry.getType().equals(strings[25])) {
                eventSink.dispatch(entry.getEvent());
            }
        }
    }

    @Override
    public void dispatchExitEvents() {
        for (EventTrigger entry : eventTriggers) {
            // Only triggers of the exit type are dispatched, from the triggers saved by the last
            // applied state.
            if (entry.getType().equals(strings[8])) {
                eventSink.dispatch(entry.getEvent());
            }
        }
    }
}

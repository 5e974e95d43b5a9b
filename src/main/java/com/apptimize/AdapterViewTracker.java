/*
 * Attaches runtime callbacks to Android adapter-backed views through MethodHooker and keeps
 * per-adapter handler lists. The constructor installs an AdapterSetterHook on the adapter setter
 * of several AdapterView classes, then registerHooks installs ScrollHook callbacks on a fixed set
 * of ListView, GridView and Gallery methods. Both hook kinds receive this tracker. addItemListener
 * fills the handler map, keyed by whichever adapter a view holds at the time of the call.
 */
package com.apptimize;

import android.os.Build;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class AdapterViewTracker {
    ViewHandlerRegistry host;
    ActivityRunner viewTracker;
    /**
     * Keys are held weakly, so an adapter's handler list disappears once the adapter is otherwise
     * unreachable; access goes through the synchronized addItemListener.
     */
    private final Map<Adapter, List<AdapterViewHandler>> handlersByAdapter;
    private ApptimizeContext context;

    /**
     * Entries are used by fixed index below, both as reflective method names and as log texts, so
     * reordering them changes which methods get hooked.
     */
    private static final String[] messages = {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    static final String logTag = AdapterViewTracker.class.getSimpleName();

    // Messages are stored masked; each char is XORed with a repeating five-value mask.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The mask is picked by position modulo 5, for example index 7 gives 7 % 5 = 2 and so
            // mask 125, and index 9 falls to the default mask 1.
            switch (index % 5) {
                case 0:
                    mask = 123;
                    break;
                case 1:
                    mask = 74;
                    break;
                case 2:
                    mask = 125;
                    break;
                case 3:
                    mask = 57;
                    break;
                default:
                    mask = 1;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    public AdapterViewTracker(ViewHandlerRegistry host, ApptimizeContext context) {
        this.handlersByAdapter = new WeakHashMap();
        this.host = host;
        this.viewTracker = host.getViewFactory();
        this.context = context;
        // The ListAdapterHooks classes are hooked only from Honeycomb on, while ListView, GridView
        // and AbsSpinner are hooked at every API level.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.hookAdapterSetter(ListAdapterHooks.listAdapterViewClass, ListAdapter.class);
        }

        this.hookAdapterSetter(ListView.class, ListAdapter.class);
        this.hookAdapterSetter(GridView.class, ListAdapter.class);
        this.hookAdapterSetter(AbsSpinner.class, SpinnerAdapter.class);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.hookAdapterSetter(ListAdapterHooks.adapterViewClass, Adapter.class);
        }

        // Runs after the setter hooks, so a failed scroll-hook lookup cannot prevent the adapter
        // setters from being hooked.
        this.registerHooks();
    }

    private void registerHooks() {
        // One try covers all nine lookups, so the first missing method stops every registration
        // after it, while the ones before it stay installed.
        try {
            MethodHooker.addCallbackOnce(ListView.class.getDeclaredMethod(messages[2], new Class[]{Integer.TYPE, Integer.TYPE}), new ScrollHook(this, null));
            MethodHooker.addCallbackOnce(ListView.class.getDeclaredMethod(messages[4], new Class[]{Integer.TYPE, Integer.TYPE}), new ScrollHook(this, null));
            MethodHooker.addCallbackOnce(ListView.class.getDeclaredMethod(messages[10], new Class[]{Integer.TYPE, Integer.TYPE}), new ScrollHook(this, null));
            MethodHooker.addCallbackOnce(ListView.class.getDeclaredMethod(messages[8], new Class[]{Integer.TYPE, Integer.TYPE}), new ScrollHook(this, null));
            MethodHooker.addCallbackOnce(GridView.class.getDeclaredMethod(messages[5], new Class[]{Integer.TYPE, Integer.TYPE}), new ScrollHook(this, null));
            MethodHooker.addCallbackOnce(GridView.class.getDeclaredMethod(messages[3], new Class[]{Integer.TYPE, Integer.TYPE}), new ScrollHook(this, null));
            MethodHooker.addCallbackOnce(GridView.class.getDeclaredMethod(messages[7], new Class[]{Integer.TYPE, Integer.TYPE}), new ScrollHook(this, null));
            MethodHooker.addCallbackOnce(Gallery.class.getDeclaredMethod(messages[9], new Class[0]), new ScrollHook(this, null));
            MethodHooker.addCallbackOnce(Gallery.class.getDeclaredMethod(messages[11], new Class[0]), new ScrollHook(this, null));
        } catch (NoSuchMethodException e) {
            this.context.getErrorReporter().report(ErrorCode.HOOK_FAILED, e);
            Log.critical(logTag, messages[6], e);
        }

    }

    /**
     * The type bound ties the hooked view class to its adapter parameter type, so that getMethod
     * looks up the overload taking exactly that adapter type.
     */
    public <T extends Adapter> void hookAdapterSetter(Class<? extends AdapterView<T>> clazz, Class<T> paramClazz) {
        try {
            // getMethod finds only public methods, including inherited ones, which lets a subclass
            // such as ListView resolve a setter declared in a superclass.
            MethodHooker.addCallbackOnce(clazz.getMethod(messages[1], paramClazz), new AdapterSetterHook(this));
        } catch (NoSuchMethodException e) {
            // Unlike a registerHooks failure, a missing setter is only logged and is not sent to
            // the error reporter.
            Log.critical(logTag, messages[0], e);
        }

    }

    /**
     * Handlers are grouped by adapter rather than by view, so views sharing one adapter share one
     * list.
     */
    public synchronized void addItemListener(AdapterView view, AdapterViewHandler handler) {
        Adapter adapter = view.getAdapter();
        // A view with no adapter yet is skipped and its handler is not kept for later.
        if(adapter == null) {
            return;
        } else {
            List handlers = this.handlersByAdapter.get(adapter);
            if(handlers == null) {
                handlers = new ArrayList();
                this.handlersByAdapter.put(adapter, handlers);
            }

            // No duplicate check is made: adding the same handler twice puts it in the list twice.
            handlers.add(handler);
        }
    }
}

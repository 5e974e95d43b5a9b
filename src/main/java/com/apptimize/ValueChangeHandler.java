/*
 * Callback that, when an intercepted call returns a non-null result, stores that result in the
 * outer helper's values map against the call's Integer second argument and reports the pair to the
 * helper's listeners.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Iterator;

class ValueChangeHandler extends Callback {
    final AttachHelper outer;

    ValueChangeHandler(AttachHelper outer) {
        this.outer = outer;
    }

    @Override // com.apptimize.Callback
    public void invoke(Method method, Object target, Object[] args, Object result) {
        boolean loopGuard = LoopGuard.enabled;
        // Calls with fewer than two arguments, a null result or a second argument that is not an
        // Integer are ignored; when LoopGuard.enabled is false, every listener is notified.
        if (result != null && args.length >= 2 && args[1] != null && (args[1] instanceof Integer)) {
            this.outer.values.put(result, (Integer) args[1]);
            Iterator<ValueListener> it = this.outer.listeners.iterator();
            while (it.hasNext()) {
                it.next().onEvent(result, (Integer) args[1]);
                if (loopGuard) {
                    break;
                }
            }
        }
    }
}

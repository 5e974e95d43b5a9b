/*
 * Applies an offline or online switch while holding the global Apptimize lock, so it cannot
 * interleave with other code that holds that lock. Unless the state checker vetoes it, it logs the
 * new mode. It then passes the mode to the runtime when one exists, or else stores it in the
 * static offline flag. Finally it forwards the mode to the manager's change observer when both are
 * present.
 */
package com.apptimize;

final class OfflineStateUpdater implements Runnable {
    final boolean offline;

    OfflineStateUpdater(final boolean offline) {
        this.offline = offline;
    }

    @Override
    public void run() {
        boolean debugEnabled = Apptimize.debugEnabled;
        synchronized (Apptimize.lock) {

            // A true result from the state checker's log call aborts the switch before anything is
            // logged or changed.
            if (Apptimize.stateChecker != null && Apptimize.stateChecker.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, strings[1])) {
                return;
            }

            if (this.offline) {
                Log.info(Apptimize.logTag, strings[0]);

                if (debugEnabled) {
                    Log.info(Apptimize.logTag, strings[2]);
                }
            } else {
                Log.info(Apptimize.logTag, strings[2]);
            }

            // Without a runtime, the static offlineMode field is the only place the value is
            // stored.
            if (Apptimize.runtime != null) {
                Apptimize.runtime.setOffline(this.offline);

                if (debugEnabled) {
                    Apptimize.offlineMode = this.offline;
                }
            } else {
                Apptimize.offlineMode = this.offline;
            }

            // Both the manager and its observer may be absent; the observer is updated only when
            // both exist.
            if (Apptimize.manager != null) {
                ChangeObserver changeObserver = Apptimize.manager.getChangeObserver();
                if(changeObserver != null) {
                    changeObserver.setOffline(this.offline);
                }
            }
        }
    }


    private static final String[] strings = {
    /*0*/decode(""),
    /*1*/decode(""),
    /*2*/decode(""),
    };

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(final String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 55;
                    break;
                case 1:
                    mask = 79;
                    break;
                case 2:
                    mask = 29;
                    break;
                case 3:
                    mask = 67;
                    break;
                default:
                    mask = 94;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}

/*
 * Stores a user id under the default setting key while holding Apptimize.lock. Nothing is stored
 * if the state checker exists and its log call returns true. With a data store, the id is set as
 * an attribute in the namespace. Without one, it goes into pendingValues. When debugEnabled is
 * set, the id is written to both places.
 */
package com.apptimize;

final class UserIdUpdateTask implements Runnable {

    private static final String TAG;
    final String id;

    UserIdUpdateTask(String id) {
        this.id = id;
    }

    @Override
    public void run() {
        // The null checks and writes happen under the shared lock, so dataStore cannot change
        // between its check and its use by any other code that takes this lock.
        synchronized (Apptimize.lock) {
            if (Apptimize.stateChecker != null && Apptimize.stateChecker.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, TAG)) {
                // A true result from the checker ends the task before anything is stored.
                return;
            }
            if (Apptimize.dataStore != null) {
                Apptimize.dataStore.setAttributeFor(ExperimentController.namespace, SettingKeys.defaultSetting, this.id);
                if (!Apptimize.debugEnabled) {
                    return;
                }
            }
            // Reached when there is no data store, or after the data store write when debugEnabled
            // is set.
            Apptimize.pendingValues.put(SettingKeys.defaultSetting, this.id);
            return;
        }
    }

    static {
        // XOR-decodes the string with a repeating five-value key
        char[] charArray = "".toCharArray();
        // Decodes TAG once when the class loads, with the same repeating five-key XOR.
        int counter = 0;
        if (charArray.length > 0)
        do {
            int keyOffset;
            switch (counter % 5) {
                case 0:
                    keyOffset = 2;
                    break;
                case 1:
                    keyOffset = 52;
                    break;
                case 2:
                    keyOffset = 98;
                    break;
                case 3:
                    keyOffset = 2;
                    break;
                default:
                    keyOffset = 90;
                    break;
            }
            charArray[counter] = (char) (charArray[counter] ^ keyOffset);
            counter++;
        } while (counter < charArray.length);
        TAG = new String(charArray).intern();
    }

}

/*
 * Receives sync results: events, rules, messages and key/value pairs, on top of the
 * StorageTransaction methods.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface SyncListener extends StorageTransaction {

	public void writeEvents(List<Flags> events);

	public void onRules(List<Flags> flags);

	public void onMessage(String message);

	public void onPair(String key, String val);

}

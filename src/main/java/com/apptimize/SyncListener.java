package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface SyncListener extends BaseListener {

	public void onEvents(List<JSONObject> events);

	public void onRules(List<Flags> flags);

	public void onMessage(String message);

	public void onPair(String key, String val);

}

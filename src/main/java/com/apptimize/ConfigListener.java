/*
 * Callbacks for a configuration sync; every method except onComplete receives a JSON diff.
 */
package com.apptimize;

import org.json.JSONObject;

public interface ConfigListener {
	public void onSuccess(JSONObject diff);

	public void onFailure(JSONObject diff);
	
	public void onUpdate(JSONObject diff);
	
	public void onDelete(JSONObject diff);
	
	public void onCreate(JSONObject diff);

    public void onRefresh(JSONObject diff);
	
	public void onComplete();
}

package com.apptimize;

import org.json.JSONObject;

class DefaultJsonObject extends JSONObject {
}

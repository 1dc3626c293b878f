package com.temenosconnect.rule.impl.json;

import com.garraren.custom.integration.rules.DictionaryAccessor;
import com.temenosconnect.rule.impl.CustomRESTEngine;

import java.util.Map;

import javax.naming.NameNotFoundException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * REST engine that sends and reads JSON.
 */
public class CustomRESTWithJSONEngine extends CustomRESTEngine {

	public String getName() {
		return "REST with JSON";
	}

	protected String getMediaType() {
		return "application/json";
	}

	protected String toBody(Map<String, Object> data) {
		return new JSONObject(data).toString();
	}

	protected void fromBody(String body, DictionaryAccessor output) throws NameNotFoundException {
		if (body.trim().length() > 0) {
			write(new JSONObject(body), output, "");
		}
	}

	/**
	 * A member object is written as the first instance of its group, an array's objects as the
	 * instances in order, numbers and booleans as their text.
	 */
	private void write(JSONObject object, DictionaryAccessor output, String path) throws NameNotFoundException {
		for (String name : object.keySet()) {
			Object value = object.get(name);
			if (value instanceof JSONObject) {
				write((JSONObject) value, output, path + "." + name + "[1]");
			} else if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				for (int i = 0; i < array.length(); i++) {
					if (array.get(i) instanceof JSONObject) {
						write(array.getJSONObject(i), output, path + "." + name + "[" + (i + 1) + "]");
					}
				}
			} else {
				setValue(output, path + "." + name, value == JSONObject.NULL ? null : value.toString());
			}
		}
	}
}

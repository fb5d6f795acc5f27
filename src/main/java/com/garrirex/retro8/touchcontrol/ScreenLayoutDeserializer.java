/*
 * Implements Gson's JsonDeserializer for a map from String names to ScreenLayoutPackage values.
 */
package com.garrirex.retro8.touchcontrol;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.HashMap;

public class ScreenLayoutDeserializer implements JsonDeserializer<HashMap<String, ScreenLayoutPackage>>{
	@Override
	public HashMap<String, ScreenLayoutPackage> deserialize(JsonElement json,
			Type typeOfT, JsonDeserializationContext context) {
		HashMap<String, ScreenLayoutPackage> layoutPackages = new HashMap<String, ScreenLayoutPackage>();
		
		return null;
	}	
}

package com.b.a;

import com.google.gson.Gson;

/** Stand-in for an obfuscated JSON class that can't be had: hands on to Gson. */
public class e {

	public <T> T a(String json, Class<T> cls) {
		return new Gson().fromJson(json, cls);
	}

}

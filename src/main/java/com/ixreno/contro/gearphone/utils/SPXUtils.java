/*
 * A single shared instance writes values as Gson JSON into the private preferences file
 * share_data_x, and reads them back as a given class.
 */
package com.ixreno.contro.gearphone.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

/**
 * Stores objects as JSON under a key; putting "" clears the value, and get then returns null.
 */
public class SPXUtils {

    private static final SPXUtils INSTANCE = new SPXUtils();
    private final Gson mGson = new Gson();

    public static SPXUtils getInstance() {
        return INSTANCE;
    }

    /**
     * The preferences are looked up on every call, so AppTrace.getContext() must return a context
     * before the first put or get.
     */
    private SharedPreferences sp() {
        return AppTrace.getContext().getSharedPreferences("share_data_x", Context.MODE_PRIVATE);
    }

    public void put(String key, Object value) {
        // The check for "" comes first, so "" is stored as an empty string and not as JSON text;
        // every other value goes through Gson.
        String json = "".equals(value) ? "" : mGson.toJson(value);
        sp().edit().putString(key, json).apply();
    }

    public Object get(String key, Class<?> cls) {
        String json = sp().getString(key, "");
        // A missing key reads as the default "", so both absent and cleared keys give null.
        // Otherwise the result is an instance of cls, which the caller casts.
        return TextUtils.isEmpty(json) ? null : mGson.fromJson(json, cls);
    }
}

/*
 * Stand-in for the Play services wearable data layer, which only talks to Google Play services
 * and a paired watch; neither exists here. See README.md, "stubs/".
 */
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DataMap {
    private final Map<String, ArrayList<String>> stringArrayLists = new HashMap<>();

    public void putStringArrayList(String key, ArrayList<String> value) {
        stringArrayLists.put(key, new ArrayList<>(value));
    }

    public ArrayList<String> getStringArrayList(String key) {
        return stringArrayLists.get(key);
    }
}

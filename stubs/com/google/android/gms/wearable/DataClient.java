/*
 * Stand-in for the Play services wearable data layer, which only talks to Google Play services
 * and a paired watch; neither exists here. See README.md, "stubs/".
 */
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/** Keeps the latest data item put under each path, as the data layer syncs it to the watch. */
public class DataClient {
    private final Map<String, DataItem> dataItems = new HashMap<>();

    DataClient() {
    }

    public synchronized Task<DataItem> putDataItem(PutDataRequest request) {
        DataItem dataItem = new DataItem(request.getUri(), request.getDataMap());
        dataItems.put(request.getUri().getPath(), dataItem);
        return Tasks.forResult(dataItem);
    }

    /** The item last put under the uri's path, or null when none was. */
    public synchronized Task<DataItem> getDataItem(Uri uri) {
        return Tasks.forResult(dataItems.get(uri.getPath()));
    }
}

/*
 * Stand-in for the Play services wearable data layer, which only talks to Google Play services
 * and a paired watch; neither exists here. See README.md, "stubs/".
 */
package com.google.android.gms.wearable;

import android.content.Context;

public class Wearable {
    private static final DataClient dataClient = new DataClient();

    /** One data layer for the whole device, whatever the context. */
    public static DataClient getDataClient(Context context) {
        return dataClient;
    }
}

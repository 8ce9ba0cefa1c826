/*
 * Stand-in for the Play services wearable data layer, which only talks to Google Play services
 * and a paired watch; neither exists here. See README.md, "stubs/".
 */
package com.google.android.gms.wearable;

/** A change to one data item, as Play services hands it to a WearableListenerService. */
public class DataEvent {
    private final DataItem dataItem;

    public DataEvent(DataItem dataItem) {
        this.dataItem = dataItem;
    }

    public DataItem getDataItem() {
        return dataItem;
    }
}

/*
 * Stand-in for the Play services wearable data layer, which only talks to Google Play services
 * and a paired watch; neither exists here. See README.md, "stubs/".
 */
package com.google.android.gms.wearable;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/** The events of one delivery, in the order they were made with. */
public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> events;

    public DataEventBuffer(DataEvent... events) {
        this.events = Arrays.asList(events);
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }
}

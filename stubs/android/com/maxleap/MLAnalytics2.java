// Stand-in for the MaxLeap analytics SDK, which no registry serves here: written from our callers
// (not from the SDK). Instead of uploading, it records each event in memory for a run to read.
package com.maxleap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The analytics service: {@link #logEvent} records events; {@link #getRecordedEvents()} reads them. */
public final class MLAnalytics2 {

    /** One logged event: its name and a copy of its parameters (empty when none were given). */
    public static final class Event {
        private final String name;
        private final Map<String, Object> params;

        Event(String name, Map<String, ?> params) {
            this.name = name;
            this.params = params == null ? Collections.<String, Object>emptyMap()
                    : Collections.unmodifiableMap(new LinkedHashMap<String, Object>(params));
        }

        public String getName() {
            return name;
        }

        public Map<String, Object> getParams() {
            return params;
        }

        @Override
        public String toString() {
            return name + params;
        }
    }

    private static final List<Event> EVENTS = new ArrayList<>();

    private MLAnalytics2() {
    }

    public static void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public static void logEvent(String eventName, Map<String, ?> params) {
        synchronized (EVENTS) {
            EVENTS.add(new Event(eventName, params));
        }
    }

    /** The events logged so far in this process, oldest first. */
    public static List<Event> getRecordedEvents() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }

    /** Forgets the recorded events. */
    public static void clear() {
        synchronized (EVENTS) {
            EVENTS.clear();
        }
    }
}

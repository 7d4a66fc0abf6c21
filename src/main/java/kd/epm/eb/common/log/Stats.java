/*
 * Collects timing for one piece of work: the whole is timed from construction, and each step
 * created through createStatItem is timed from its own creation until it is closed. Messages
 * gather on the whole and on each step, and toString renders everything as one line, reading the
 * clock again at render time.
 */
package kd.epm.eb.common.log;

import java.util.ArrayList;
import java.util.List;

/**
 * Times a piece of work and its steps, with messages, for one log line.
 */
public class Stats {

    private final String name;
    private final long begin = System.currentTimeMillis();
    private final List<StatItem> items = new ArrayList<>();
    private final StringBuilder messages = new StringBuilder();

    public Stats(String name) {
        this.name = name;
    }

    /**
     * The step is registered before it is returned, so it is printed even if it is never closed.
     */
    public StatItem createStatItem(String itemName) {
        StatItem item = new StatItem(itemName);
        items.add(item);
        return item;
    }

    public void appendMessage(String message) {
        // Each message ends with ';', e.g. "a" then "b" reads "a;b;".
        messages.append(message).append(';');
    }

    /**
     * Milliseconds since this Stats was created.
     */
    public long cost() {
        return System.currentTimeMillis() - begin;
    }

    public String toString(String prefix) {
        StringBuilder sb = new StringBuilder(prefix).append(name).append(" cost:").append(cost()).append("ms");
        for (StatItem item : items) {
            sb.append(", ").append(item);
        }
        // The trailing separator is added even when there are no messages, e.g. name load with one
        // silent step renders "load cost:12ms, read[5ms ], ".
        return sb.append(", ").append(messages).toString();
    }

    @Override
    public String toString() {
        return toString("");
    }

    public static class StatItem {

        private final String name;
        private final long begin = System.currentTimeMillis();
        /**
         * -1 marks a running step; close replaces it only once.
         */
        private long end = -1;
        private final StringBuilder messages = new StringBuilder();

        StatItem(String name) {
            this.name = name;
        }

        public void append(String message) {
            messages.append(message).append(';');
        }

        public void appendAndClose(String message) {
            append(message);
            close();
        }

        /**
         * Stops the clock of this step; a later close keeps the first end time.
         */
        public void close() {
            if (end < 0) {
                end = System.currentTimeMillis();
            }
        }

        @Override
        public String toString() {
            return name + "[" + ((end < 0 ? System.currentTimeMillis() : end) - begin) + "ms " + messages + "]";
        }
    }
}

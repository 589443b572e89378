/*
 * Collects the error messages of one connector run; toString gives them one per line.
 */
package com.quavonia.mid.probe;

import java.util.ArrayList;
import java.util.List;

public class MessageAggregator {
    private final List<String> fMessages = new ArrayList<>();

    public synchronized void addMessage(String message) {
        fMessages.add(message);
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        for (String m : fMessages)
            sb.append(sb.length() > 0 ? "\n" : "").append(m);
        return sb.toString();
    }
}

/*
 * press returns the length of the current streak; reset clears the last time, so the next press
 * counts as one.
 */
package com.fennenor.ebook;

/** Counts back presses made within three seconds of each other. */
final class BackSequence {
    private long last = -1;
    private int count = 0;

    int press(long now) {
        // A gap of exactly 3000 ms still continues the streak.
        if (last < 0 || now - last > 3000L) count = 0;
        last = now;
        return ++count;
    }

    void reset() { last = -1; count = 0; }
}

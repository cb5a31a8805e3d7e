/*
 * Checks Site's address rules and BackSequence's press counting by calling them directly, without
 * starting an activity.
 */
package com.fennenor.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void siteTrustsOnlyHttpsOnItsOwnHostAndPort() {
        assertTrue(Site.trusted("https://READER.example:443/a"));
        assertFalse(Site.trusted("http://reader.example/"));
        assertFalse(Site.trusted("https://reader.example:8443/"));
        assertFalse(Site.trusted("https://user@reader.example/"));
        assertFalse(Site.trusted("https://reader.example.evil/"));
        assertFalse(Site.trusted(null));
        assertTrue(Site.bookFile("https://reader.example/read/12/file"));
        assertFalse(Site.bookFile("https://reader.example/read/12/file/x"));
        assertFalse(Site.bookFile("https://reader.example/read/ab/file"));
    }

    @Test
    public void backPressesCountWithinThreeSeconds() {
        var backs = new BackSequence();
        // 4000 is 3000 ms after the press before it and still counts as 2; 7001 is 3001 ms after
        // it and restarts at 1. After reset, even a press 1 ms later is 1.
        assertEquals(1, backs.press(1000));
        assertEquals(2, backs.press(4000));
        assertEquals(1, backs.press(7001));
        backs.reset();
        assertEquals(1, backs.press(7002));
    }
}

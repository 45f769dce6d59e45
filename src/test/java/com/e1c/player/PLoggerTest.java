/*
 * Checks PLogger's two outputs: a log file that gets one line per message, and forwarding to a
 * positive handle as "log: <tag>: <message>", which setting the object to zero stops.
 */
package com.e1c.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.e1c.nativehost.NativeSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PLoggerTest {
    @Test
    public void logFileGetsEachMessageAsLine() throws Exception {
        File log = File.createTempFile("plogger", ".log");
        PLogger.setLogFile(log.getPath());
        PLogger.write("one");
        PLogger.write("two");
        // Switching to an empty path ends file logging before the file is read.
        PLogger.setLogFile("");

        assertEquals(Arrays.asList("one", "two"), Files.readAllLines(log.toPath()));
        log.delete();
    }

    @Test
    public void positiveObjectForwardsTaggedMessagesAndZeroStops() {
        PLogger.setTag("host");
        PLogger.setObject(34);
        PLogger.write("first");
        // After the object is set to zero, "second" must not be forwarded.
        PLogger.setObject(0);
        PLogger.write("second");
        PLogger.setTag("");

        assertTrue(NativeSide.arrivals(34).contains("log: host: first"));
        assertFalse(NativeSide.arrivals(34).stream().anyMatch(s -> s.contains("second")));
    }
}

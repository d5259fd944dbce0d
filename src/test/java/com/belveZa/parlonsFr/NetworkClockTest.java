/*
 * Drives the app's single network clock through its whole life on Robolectric's main looper, whose
 * time advance() moves. With no SNTP server it falls back to unsynced device time. Once a local
 * SntpResponder answers and a back-off of about 30 seconds has run out, it syncs by NTP. After
 * eight hours it resyncs, and a later GPS fix replaces NTP as the source. The steps share the one
 * clock's state, so they must run in this order.
 */
package com.belveZa.parlonsFr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.startapp.networkTest.NetworkTester;
import com.startapp.networkTest.data.TimeInfo;
import com.startapp.networkTest.enums.TimeSources;
import com.startapp.networkTest.threads.ThreadPoolManager;
import com.startapp.networkTest.time.NetworkClock;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;

import standin.SntpResponder;

/** The clock is one per app, so its life runs in one test: no server, then NTP, then GPS. */
public class NetworkClockTest extends AppTest {
    private static void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void deviceTimeWithBackOffWithoutTheServerThenNtpResyncedAfterEightHoursThenANewerGpsFix() throws Exception {
        // Getting the clock starts its first sync attempt on the thread pool, and with no
        // responder yet that attempt cannot succeed.
        NetworkTester.getClock();
        TimeInfo info = NetworkClock.getTimeInfo();
        assertEquals(TimeSources.Device, info.TimeSource);
        assertFalse(info.IsSynced);
        // Waits until that first attempt has finished, so the back-off below is counted from a
        // failed try.
        idleUntil(() -> ((ThreadPoolExecutor) ThreadPoolManager.getInstance().getExecutor()).getCompletedTaskCount() > 0);

        try (SntpResponder responder = new SntpResponder(123)) {
            NetworkClock.getCurrentTime();
            // Real time, not looper time, so that any query this read started has time to finish
            // before the source is checked.
            Thread.sleep(500);
            // At 29 seconds after the failure the back-off still holds, so the source stays
            // Device.
            advance(Duration.ofSeconds(29));
            assertEquals(TimeSources.Device, NetworkClock.getTimeInfo().TimeSource);

            // At 31 seconds in total the back-off has passed, and the next read starts an NTP
            // query.
            advance(Duration.ofSeconds(2));
            NetworkClock.getCurrentTime();
            idleUntil(() -> NetworkClock.getTimeInfo().TimeSource == TimeSources.NTP);
            info = NetworkClock.getTimeInfo();
            assertTrue(info.IsSynced);
            // The responder answers with this machine's clock, so the drift stays near zero.
            assertTrue(Math.abs(info.DeviceDriftMillis) < 1000);
            // The broken-down fields must match TimestampMillis in the system's default zone.
            ZonedDateTime at = Instant.ofEpochMilli(info.TimestampMillis).atZone(ZoneId.systemDefault());
            assertEquals(at.getYear(), info.year);
            assertEquals(at.getMonthValue(), info.month);
            assertEquals(at.getDayOfMonth(), info.day);
            assertEquals(at.getHour(), info.hour);
            assertEquals(at.getMinute(), info.minute);
            assertEquals(at.getSecond(), info.second);
            assertEquals(at.getNano() / 1000000, info.millisecond);

            // Eight hours plus one second makes the NTP sync stale.
            advance(Duration.ofHours(8).plusSeconds(1));
            // The stale read starts the resync before it reads the time, so its age can already be new.
            assertEquals(TimeSources.NTP, NetworkClock.getTimeInfo().TimeSource);
            // A fresh sync shows as a sync age under one second.
            idleUntil(() -> NetworkClock.getTimeInfo().MillisSinceLastSync < 1000);
            assertTrue(Math.abs(NetworkClock.getTimeInfo().DeviceDriftMillis) < 1000);
        }

        advance(Duration.ofSeconds(1));
        Location fix = new Location("gps");
        fix.setTime(1_900_000_000_000L);
        NetworkTester.getClock().updateFromLocation(fix);
        advance(Duration.ofSeconds(5));
        info = NetworkClock.getTimeInfo();
        assertEquals(TimeSources.GPS, info.TimeSource);
        // The clock counts on from the fix: 1_900_000_000_000 plus the 5 seconds advanced gives
        // 1_900_000_005_000, and the sync age is 5000.
        assertEquals(1_900_000_005_000L, info.TimestampMillis);
        assertEquals(5000, info.MillisSinceLastSync);
        assertEquals(1_900_000_005_000L, NetworkClock.getCurrentTime());
    }
}

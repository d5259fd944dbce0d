/*
 * Keeps an estimate of wall-clock time from NTP or from GPS location fixes and falls back to the
 * device clock. A background SyncTask asks an NTP server for the time, and updateFromLocation
 * takes GPS fixes; each stores the time it got together with elapsedRealtime at that moment. The
 * static getTimeInfo and getCurrentTime read the shared instance from NetworkTester, choose GPS if
 * its sample is newer than the NTP one and NTP otherwise, and extrapolate by adding the realtime
 * elapsed since that sample. They also ask for a resync when NTP is unsynced or older than eight
 * hours; the in-progress flag and a failure backoff limit how often one starts.
 */
package com.startapp.networkTest.time;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;

import com.iab.omid.library.startapp.TimeFormatter;
import com.startapp.networkTest.NetworkTester;
import com.startapp.networkTest.data.TimeInfo;
import com.startapp.networkTest.enums.TimeSources;
import com.startapp.networkTest.threads.ThreadPoolManager;
import com.startapp.sdk.common.time.DateTimeParts;

import java.util.TimeZone;

public class NetworkClock {
    private static final String TAG = NetworkClock.class.getSimpleName();
    /**
     * Set in onPreExecute and cleared in onPostExecute, so resyncIfStale never starts a second
     * task while one is running.
     */
    private boolean isSyncing = false;
    /** Volatile and set after ntpTime and ntpSyncElapsed, so a reader that sees it true sees them. */
    private volatile boolean ntpSynced = false;
    private boolean gpsSynced = false;
    /**
     * Zero at first, so the backoff test passes once the device has been up for more than 30
     * seconds. It is set only when the server request returns false.
     */
    private long lastFailedAttempt;
    /**
     * -1 means no sample yet; a time sampled as 1,000,000 at elapsed 5,000 reads as 1,003,000 at
     * elapsed 8,000.
     */
    private long ntpSyncElapsed = -1;
    private long ntpTime = -1;
    private long gpsSyncElapsed = -1;
    private long gpsTime = -1;
    private NtpClient ntpClient = new NtpClient();
    public NetworkClock() {
        if (NetworkTester.getConfig().isTimeSyncEnabled()) {
            startSync();
        }
    }
    private void startSync() {
        // Before Honeycomb, execute is used; later versions run the task on the shared thread
        // pool's executor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            new SyncTask().execute();
        } else {
            new SyncTask().executeOnExecutor(ThreadPoolManager.getInstance().getExecutor());
        }

    }
    // Starts a new sync unless one is running or the last failure was less than 30 seconds ago
    private void resyncIfStale() {
        if (NetworkTester.getConfig().isTimeSyncEnabled() && !isSyncing && SystemClock.elapsedRealtime() - lastFailedAttempt > 30000) {
            startSync();
        }
    }
    public final void updateFromLocation(Location location) {
        // The fix's timestamp is paired with elapsedRealtime at this call.
        gpsTime = location.getTime();
        gpsSyncElapsed = SystemClock.elapsedRealtime();
        gpsSynced = true;
    }
    final class SyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected final void onPreExecute() {
            isSyncing = true;
        }

        @Override
        protected final Void doInBackground(Void... voids) {
            // Runs on a worker thread and writes the NTP fields there.
            return queryNtpTime();
        }

        @Override
        protected final void onPostExecute(Void aVoid) {
            isSyncing = false;
        }

        private Void queryNtpTime() {
            try {
                if (ntpClient.requestFromServer("0.de.pool.ntp.org")) {
                    long time = ntpClient.getNtpTime();
                    // accept only timestamps within a plausible range
                    if (time > 1458564533202L && time < 3468524400000L) {
                        ntpSyncElapsed = SystemClock.elapsedRealtime();
                        ntpTime = time;
                        ntpSynced = true;
                    }
                } else {
                    // Records the failure time so that resyncIfStale waits 30 seconds before
                    // trying again.
                    lastFailedAttempt = SystemClock.elapsedRealtime();
                }
            } catch (Exception ignored) { }

            return null;
        }
    }

    /**
     * Builds a TimeInfo from the chosen source. IsSynced is true if either source has ever synced,
     * DeviceDriftMillis is positive when the device clock runs ahead, and MillisSinceLastSync is
     * the realtime elapsed since the sample.
     */
    public static TimeInfo getTimeInfo() {
        NetworkClock networkClock = NetworkTester.getClock();
        long time = 0L;
        TimeInfo timeInfo = new TimeInfo();
        timeInfo.IsSynced = networkClock.ntpSynced || networkClock.gpsSynced;
        // With NTP never synced, ntpSyncElapsed is -1, so any GPS sample wins, and the eight-hour
        // test then triggers a resync once uptime exceeds eight hours.
        if (networkClock.gpsSynced && networkClock.gpsSyncElapsed > networkClock.ntpSyncElapsed) {
            time = networkClock.gpsTime + (SystemClock.elapsedRealtime() - networkClock.gpsSyncElapsed);
            timeInfo.DeviceDriftMillis = System.currentTimeMillis() - time;
            timeInfo.MillisSinceLastSync = time - networkClock.gpsTime;
            timeInfo.TimeSource = TimeSources.GPS;
            // NTP sync older than 8 hours
            if (SystemClock.elapsedRealtime() - networkClock.ntpSyncElapsed > 28800000L) {
                networkClock.resyncIfStale();
            }
        } else if (networkClock.ntpSynced) {
            if (SystemClock.elapsedRealtime() - networkClock.ntpSyncElapsed > 28800000L) {
                networkClock.resyncIfStale();
            }
            time = networkClock.ntpTime + (SystemClock.elapsedRealtime() - networkClock.ntpSyncElapsed);
            timeInfo.DeviceDriftMillis = System.currentTimeMillis() - time;
            timeInfo.MillisSinceLastSync = time - networkClock.ntpTime;
            timeInfo.TimeSource = TimeSources.NTP;
        } else {
            // In the device branch, drift and MillisSinceLastSync keep their defaults.
            networkClock.resyncIfStale();
            time = System.currentTimeMillis();
            timeInfo.TimeSource = TimeSources.Device;
        }

        timeInfo.TimestampTableau = TimeFormatter.formatTableau(time);
        timeInfo.TimestampDateTime = TimeFormatter.formatDateTime(time);
        // The zone offset is converted from milliseconds to hours; 3,600,000 ms gives 1.0, and a
        // half-hour zone gives a fractional value.
        timeInfo.TimestampOffset = TimeZone.getDefault().getOffset(time) / 1000.0F / 60.0F / 60.0F;
        timeInfo.TimestampMillis = time;
        DateTimeParts dateParts = TimeFormatter.toDateTimeParts(time);
        timeInfo.year = dateParts.year;
        timeInfo.month = dateParts.month;
        timeInfo.day = dateParts.day;
        timeInfo.hour = dateParts.hour;
        timeInfo.minute = dateParts.minute;
        timeInfo.second = dateParts.second;
        timeInfo.millisecond = dateParts.millisecond;
        return timeInfo;
    }
    /**
     * Chooses the source and triggers a resync by the same rules as getTimeInfo, but returns only
     * the millisecond time.
     */
    public static long getCurrentTime() {
        NetworkClock networkClock = NetworkTester.getClock();
        if (networkClock.gpsSynced && networkClock.gpsSyncElapsed > networkClock.ntpSyncElapsed) {
            if (SystemClock.elapsedRealtime() - networkClock.ntpSyncElapsed > 28800000L) {
                networkClock.resyncIfStale();
            }
            return networkClock.gpsTime + (SystemClock.elapsedRealtime() - networkClock.gpsSyncElapsed);
        } else if (networkClock.ntpSynced) {
            if (SystemClock.elapsedRealtime() - networkClock.ntpSyncElapsed > 28800000L) {
                networkClock.resyncIfStale();
            }
            return networkClock.ntpTime + (SystemClock.elapsedRealtime() - networkClock.ntpSyncElapsed);
        } else {
            networkClock.resyncIfStale();
            return System.currentTimeMillis();
        }
    }
}

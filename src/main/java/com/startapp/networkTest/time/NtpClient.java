package com.startapp.networkTest.time;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;

/**
 * An SNTP client (UDP port 123) through commons-net's NTPUDPClient.
 */
public class NtpClient {
    private static final int TIMEOUT_MILLIS = 3000;
    private long ntpTime;

    /** Asks the server for its time; false when it does not answer in time or can't be found. */
    public boolean requestFromServer(String host) {
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(TIMEOUT_MILLIS);
        try {
            TimeInfo info = client.getTime(InetAddress.getByName(host));
            info.computeDetails();
            if (info.getOffset() == null) return false;
            // The local time at the reply, corrected by the offset computed over the round trip
            ntpTime = info.getReturnTime() + info.getOffset();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            client.close();
        }
    }

    /** The server's time at the reply of the last successful request. */
    public long getNtpTime() {
        return ntpTime;
    }
}

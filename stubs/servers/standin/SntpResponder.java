// Stand-in for the public NTP server that NetworkClock names, which can't be had here: an SNTP
// responder on UDP that answers each request with this machine's clock. The server's name is
// pointed at this machine by the JVM hosts file (stubs/jvm-hosts); tests and the start run it.
package standin;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public final class SntpResponder implements AutoCloseable {
    private final DatagramSocket socket;

    public SntpResponder(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        Thread thread = new Thread(this::serve, "sntp-responder");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try {
                NtpV3Impl request = new NtpV3Impl();
                DatagramPacket packet = request.getDatagramPacket();
                socket.receive(packet);
                TimeStamp received = TimeStamp.getCurrentTime();
                NtpV3Impl reply = new NtpV3Impl();
                reply.setMode(NtpV3Packet.MODE_SERVER);
                reply.setVersion(request.getVersion());
                reply.setStratum(1);
                reply.setReferenceTime(received);
                reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                reply.setReceiveTimeStamp(received);
                reply.setTransmitTime(TimeStamp.getCurrentTime());
                DatagramPacket answer = reply.getDatagramPacket();
                answer.setSocketAddress(packet.getSocketAddress());
                socket.send(answer);
            } catch (IOException e) {
                // closed, or a malformed request: go on until closed
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}

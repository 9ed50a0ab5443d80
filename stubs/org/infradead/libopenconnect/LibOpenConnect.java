// Stand-in for the Java binding of libopenconnect (org.infradead.libopenconnect), which Debian's
// libopenconnect does not ship; the native libraries themselves are loaded for real by Application.
// A plain client of the gateway with the calls OpenVpnService makes: it refuses an empty user
// name or password, opens a TCP connection to the gateway ("host:port"), sends the tunnel request
// and counts the bytes exchanged until cancel(). The tunnel network it reports is the one this stand-in assigns
// (a real gateway sends it in its reply); no packets are carried.
package org.infradead.libopenconnect;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class LibOpenConnect {

    public static class VPNStats {
        public long rxBytes, txBytes;
    }

    public static class IPInfo {
        public String addr, netmask;
        public List<String> DNS = new ArrayList<>();
    }

    private String host;
    private int port;
    private String userName, password, cookie;
    private volatile Socket socket;
    private volatile long rxBytes, txBytes;
    private final CountDownLatch cancelled = new CountDownLatch(1);

    /** "host:port"; 0 when it parses, -1 otherwise. */
    public int parseURL(String url) {
        int colon = url.lastIndexOf(':');
        try {
            port = Integer.parseInt(url.substring(colon + 1));
        } catch (NumberFormatException e) {
            return -1;
        }
        host = url.substring(0, Math.max(colon, 0));
        return host.isEmpty() ? -1 : 0;
    }

    public void setCredentials(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    /** Without a user name and a password there is no session cookie. */
    public int obtainCookie() {
        if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
            return -1;
        }
        cookie = UUID.randomUUID().toString();
        return 0;
    }

    /** Connects to the gateway and asks for the tunnel; -1 when the gateway can't be reached. */
    public int makeCSTPConnection() {
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port), 10000);
            socket = s;
            byte[] request = ("CONNECT /CSCOSSLC/tunnel HTTP/1.1\r\nHost: " + host
                    + "\r\nCookie: webvpn=" + cookie + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            s.getOutputStream().write(request);
            txBytes += request.length;
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public IPInfo getIPInfo() {
        IPInfo info = new IPInfo();
        info.addr = "10.10.0.2";
        info.netmask = "255.255.255.0";
        info.DNS.add("10.10.0.1");
        return info;
    }

    /** Counts what the gateway sends and blocks until cancel(); 0 when cancelled. */
    public int mainloop() {
        try {
            InputStream in = socket.getInputStream();
            byte[] buf = new byte[4096];
            for (int n; cancelled.getCount() > 0 && (n = in.read(buf)) > 0; ) {
                rxBytes += n;
            }
        } catch (IOException e) {
            // closed by cancel()
        }
        try {
            cancelled.await();
        } catch (InterruptedException e) {
            return -1;
        }
        return 0;
    }

    public VPNStats getStats() {
        VPNStats stats = new VPNStats();
        stats.rxBytes = rxBytes;
        stats.txBytes = txBytes;
        return stats;
    }

    /** Ends mainloop(). */
    public void cancel() {
        cancelled.countDown();
        disconnect();
    }

    public void disconnect() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}

// Stand-in for the V2Ray core library (libv2ray, not served here). It reads the JSON config as the core needs it
// (the first inbound's listen address and port, the first outbound's tag and its first server's address and
// port) and, on its own thread until stopped, relays each TCP connection made to the inbound as it is to that
// server (no protocol of its own: no SOCKS handshake, no Shadowsocks cipher), counting the bytes each way.
package libv2ray;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class V2RayPoint {
    private final String listen;
    private final int inboundPort;
    private final String outboundTag;
    private final String serverAddress;
    private final int serverPort;
    private final AtomicLong uplink = new AtomicLong();
    private final AtomicLong downlink = new AtomicLong();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private ServerSocket serverSocket;
    private volatile boolean running;

    public V2RayPoint(String configJson) throws JSONException {
        JSONObject config = new JSONObject(configJson);
        JSONObject inbound = config.getJSONArray("inbounds").getJSONObject(0);
        JSONObject outbound = config.getJSONArray("outbounds").getJSONObject(0);
        JSONObject server = outbound.getJSONObject("settings").getJSONArray("servers").getJSONObject(0);
        listen = inbound.getString("listen");
        inboundPort = inbound.getInt("port");
        outboundTag = outbound.getString("tag");
        serverAddress = server.getString("address");
        serverPort = server.getInt("port");
        if (serverAddress.isEmpty() || serverPort <= 0 || serverPort > 65535) {
            throw new JSONException("outbound server needs an address and a port: " + server);
        }
    }

    public void runLoop() throws IOException {
        serverSocket = new ServerSocket(inboundPort, 50, InetAddress.getByName(listen));
        running = true;
        new Thread(this::serve, "V2RayPoint").start();
    }

    public void stopLoop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        for (Socket socket : sockets) {
            close(socket);
        }
    }

    /**
     * Bytes relayed through the outbound with this tag in "uplink" or "downlink" direction since
     * the last query.
     */
    public long queryStats(String tag, String direction) {
        if (!tag.equals(outboundTag)) {
            return 0;
        }
        return ("uplink".equals(direction) ? uplink : downlink).getAndSet(0);
    }

    private void serve() {
        while (running) {
            try {
                Socket client = serverSocket.accept();
                sockets.add(client);
                try {
                    Socket server = new Socket(serverAddress, serverPort);
                    sockets.add(server);
                    relay(client, server, uplink);
                    relay(server, client, downlink);
                } catch (IOException e) {
                    close(client);
                }
            } catch (IOException e) {
                // the server socket was closed by stopLoop
            }
        }
    }

    private void relay(Socket from, Socket to, AtomicLong counter) {
        new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                for (int n; (n = in.read(buffer)) > 0; ) {
                    counter.addAndGet(n);
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // one side closed
            }
            close(from);
            close(to);
        }).start();
    }

    private void close(Socket socket) {
        sockets.remove(socket);
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}

// Stand-in (stubs/): the CryptoCompare streamer of the local stand-in server (StandInServer): a socket.io server
// (netty-socketio, Engine.IO v4 as socket.io-client 2.x speaks it) on 127.0.0.1. A client emits SubAdd/SubRemove
// {"subs":["5~CCCAGG~FROM~TO"]}; every second it gets event "m" for each of its subscriptions:
// "5~CCCAGG~FROM~TO~FLAGS~<fields whose bits are in the mask>~<MASKHEX>", prices computed by StandInServer.coinValues.
// Not part of the app.
package org.drarivan.standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Serves price subscriptions over socket.io: start picks a free port when port is 0, keeps a
 * subscription set per session, answers SubAdd at once and then sends every subscription each
 * second from a daemon ticker until stop. Each message carries all FIELDS values and the full mask
 * 78529 (hex), taken from StandInServer.coinValues; a subscription that is not of type 5 or names
 * an unknown pair sends nothing.
 */
public class CryptoStreamer {

    /** The fields sent after the five fixed ones, in the streamer's order, with their mask bits. */
    static final Object[][] FIELDS = {
            {"PRICE", 1}, {"LASTUPDATE", 8}, {"LASTVOLUME", 32}, {"VOLUMEHOUR", 256}, {"VOLUME24HOUR", 1024},
            {"OPEN24HOUR", 32768}, {"HIGH24HOUR", 65536}, {"LOW24HOUR", 131072}, {"LASTMARKET", 262144}};

    private final StandInServer prices;
    private final String host;
    private int port;
    private SocketIOServer server;
    private ScheduledExecutorService ticker;
    private final Map<UUID, Set<String>> subscriptions = new ConcurrentHashMap<>();

    CryptoStreamer(StandInServer prices, String host, int port) {
        this.prices = prices;
        this.host = host;
        this.port = port;
    }

    int port() {
        return port;
    }

    void start() throws IOException {
        if (port == 0) {
            try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName(host))) {
                port = probe.getLocalPort();
            }
        }
        Configuration config = new Configuration();
        config.setHostname(host);
        config.setPort(port);
        server = new SocketIOServer(config);
        server.addConnectListener(client -> subscriptions.put(client.getSessionId(), ConcurrentHashMap.newKeySet()));
        server.addDisconnectListener(client -> subscriptions.remove(client.getSessionId()));
        server.addEventListener("SubAdd", Map.class, (client, data, ack) -> {
            for (String sub : subs(data)) {
                subscriptions.computeIfAbsent(client.getSessionId(), k -> ConcurrentHashMap.newKeySet()).add(sub);
                send(client, sub, Instant.now().getEpochSecond());
            }
        });
        server.addEventListener("SubRemove", Map.class, (client, data, ack) -> {
            Set<String> subs = subscriptions.get(client.getSessionId());
            if (subs != null) subs.removeAll(subs(data));
        });
        server.start();
        ticker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stand-in-socket.io");
            t.setDaemon(true);
            return t;
        });
        ticker.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
    }

    void stop() {
        if (ticker != null) ticker.shutdownNow();
        if (server != null) server.stop();
    }

    @SuppressWarnings("unchecked")
    static List<String> subs(Map data) {
        Object subs = data == null ? null : data.get("subs");
        return subs instanceof List ? (List<String>) subs : List.of();
    }

    private void tick() {
        long now = Instant.now().getEpochSecond();
        for (SocketIOClient client : server.getAllClients()) {
            Set<String> subs = subscriptions.get(client.getSessionId());
            if (subs == null) continue;
            for (String sub : subs) send(client, sub, now);
        }
    }

    /** Sends the current message of a subscription "5~CCCAGG~FROM~TO"; other types and unknown pairs get nothing. */
    private void send(SocketIOClient client, String sub, long now) {
        String[] s = sub.split("~");
        if (s.length < 4 || !s[0].equals("5")) return;
        Map<String, Object> v = prices.coinValues(s[2], s[3], now);
        if (v == null) return;
        StringBuilder m = new StringBuilder();
        for (String fixed : new String[]{"TYPE", "MARKET", "FROMSYMBOL", "TOSYMBOL", "FLAGS"}) {
            m.append(v.get(fixed)).append('~');
        }
        int mask = 0;
        for (Object[] f : FIELDS) {
            m.append(v.get((String) f[0])).append('~');
            mask |= (Integer) f[1];
        }
        client.sendEvent("m", m.append(Integer.toHexString(mask)).toString());
    }
}

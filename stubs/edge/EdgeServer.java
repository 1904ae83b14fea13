/*
 * Stand-in for the media service's edge (sign-in) server, which cannot be had here. It listens on
 * loopback and speaks the signalling protocol that SignallingClient writes and ServerPacketHandler
 * reads: it registers accounts, checks logins, hands out activation codes, sessions, device ids,
 * user info and sharing networks, all kept in memory while it runs. With a newer client version
 * given, it offers that update when a session starts.
 *
 * Start: mvn -q test-compile exec:java -Dexec.args="11628 [LATEST_VERSION]"
 */
package edge;

import static com.obnetra.android.nwsignalling.SignallingProtocol.*;

import com.obnetra.android.network.MsgLocalizer;
import com.obnetra.android.network.NetworkReader;
import com.obnetra.android.nwprotocols.Element;
import com.obnetra.android.nwprotocols.MapElement;
import com.obnetra.android.nwprotocols.Packet;
import com.obnetra.android.nwprotocols.StringElement;
import com.obnetra.android.nwprotocols.UuidElement;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class EdgeServer {
    private static final int PROTOCOL_MOBILE_SIGNALLING = 5;
    private static final int ERROR_WRONG_PASSWORD = 3;
    private static final String[] NETWORKS = {"twitter", "facebook", "youtube"};

    private static class Account {
        String password;
        String deviceId = UUID.randomUUID().toString().replace("-", "");
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> activationCodes = new ConcurrentHashMap<>();
    private final AtomicInteger openConnections = new AtomicInteger();
    private final String latestVersion;
    private final ServerSocket serverSocket;

    /** Port 0 takes a free port; latestVersion may be null. */
    public EdgeServer(int port, String latestVersion) throws IOException {
        this.latestVersion = latestVersion;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public int getOpenConnections() {
        return openConnections.get();
    }

    public EdgeServer start() {
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket), "edge-connection").start();
                }
            } catch (IOException e) {
                // closed
            }
        }, "edge-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) {
        openConnections.incrementAndGet();
        try (Socket s = socket) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            String[] login = new String[1];
            new NetworkReader(s.getInputStream(), packet -> {
                try {
                    Packet reply = answer(packet, login);
                    synchronized (out) {
                        reply.write(out);
                        out.flush();
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }).readAll();
        } catch (IOException | RuntimeException e) {
            // the client went away
        } finally {
            openConnections.decrementAndGet();
        }
    }

    /** login[0] holds the account that this connection has activated. */
    private Packet answer(Packet request, String[] login) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (Element e : request.getElements()) {
            if (e instanceof MapElement) {
                MapElement m = (MapElement) e;
                params.put(((StringElement) m.getKey()).getValue(), ((StringElement) m.getValue()).getValue());
            }
        }
        if (request.getApplicationProtocol() != PROTOCOL_MOBILE_SIGNALLING) {
            return request.createResponse(OPCODE_RES_INVALID_PROTOCOL);
        }
        switch (request.getOpcode()) {
            case OPCODE_ANONYMOUS_GENERIC_MESSAGE:
                return register(request, params);
            case OPCODE_ACTIVATE:
                return activate(request, login);
            case OPCODE_GENERIC_MESSAGE:
                if (login[0] == null) {
                    return request.createResponse(OPCODE_RES_AUTH_FAILED);
                }
                return generic(request, params.get("method"), login[0]);
            case OPCODE_SESSION_END:
                login[0] = null;
                return request.createResponse(OPCODE_RES_OK);
            default:
                return request.createResponse(OPCODE_RES_INVALID_OPCODE);
        }
    }

    private Packet register(Packet request, Map<String, String> params) {
        String login = params.get("login");
        String password = params.get("password");
        if ("register_new_user".equals(params.get("method"))) {
            if (login == null || !login.matches("[a-zA-Z0-9_-]+")) {
                return failure(request, MsgLocalizer.ERROR_INVALID_USERNAME, "Invalid user name");
            }
            Account account = new Account();
            account.password = password;
            if (accounts.putIfAbsent(login, account) != null) {
                return failure(request, MsgLocalizer.ERROR_ALREADY_EXISTS, "User " + login + " exists");
            }
        } else {
            Account account = login == null ? null : accounts.get(login);
            if (account == null || !account.password.equals(password)) {
                return failure(request, ERROR_WRONG_PASSWORD, "Wrong user name or password");
            }
        }
        String code = UUID.randomUUID().toString();
        activationCodes.put(code, login);
        return request.createResponse(OPCODE_RES_OK, new Element[] {
            new MapElement(ELEMENT_GENERIC_PARAM, "result", "success"), new MapElement(ELEMENT_GENERIC_PARAM, "code", code)});
    }

    private Packet failure(Packet request, int errorCode, String message) {
        return request.createResponse(OPCODE_RES_OK, new Element[] {
            new MapElement(ELEMENT_GENERIC_PARAM, "result", "failure"), new MapElement(ELEMENT_GENERIC_PARAM, "errorcode", "" + errorCode),
            new MapElement(ELEMENT_GENERIC_PARAM, "message", message)});
    }

    private Packet activate(Packet request, String[] login) {
        Element code = request.getElement(ELEMENT_USER_CODE);
        String user = code == null ? null : activationCodes.remove(((StringElement) code).getValue());
        if (user == null) {
            return request.createResponse(OPCODE_RES_AUTH_FAILED);
        }
        login[0] = user;
        ArrayList<Element> elements = new ArrayList<>();
        UUID session = UUID.randomUUID();
        elements.add(new UuidElement(ELEMENT_SESSION_UUID, session.getMostSignificantBits(), session.getLeastSignificantBits()));
        elements.add(new StringElement(ELEMENT_DEVICE_ID, accounts.get(user).deviceId));
        if (latestVersion != null) {
            elements.add(new StringElement(ELEMENT_CLIENT_SW_VERSION, latestVersion));
            elements.add(new StringElement(ELEMENT_DOWNLOAD_URL, "market://details?id=com.obnetra.android"));
        }
        return request.createResponse(OPCODE_RES_OK, elements);
    }

    private Packet generic(Packet request, String method, String login) throws IOException {
        ArrayList<Element> elements = new ArrayList<>();
        if ("get_user_info".equals(method)) {
            String profile = "http://localhost/m/u/" + login;
            elements.add(new MapElement(ELEMENT_GENERIC_PARAM, "user_profile_url", profile));
            elements.add(new MapElement(ELEMENT_GENERIC_PARAM, "user_has_verified_phone", "false"));
            elements.add(new MapElement(ELEMENT_GENERIC_PARAM, "user_phone_verification_url",
                URLEncoder.encode(profile + "/verify", "UTF-8")));
        } else if ("get_all_networks".equals(method)) {
            elements.add(new MapElement(ELEMENT_GENERIC_PARAM, "response", "ok"));
            for (String network : NETWORKS) {
                elements.add(new MapElement(ELEMENT_GENERIC_PARAM, network, "0"));
            }
        } else {
            return request.createResponse(OPCODE_RES_INVALID_OPCODE);
        }
        return request.createResponse(OPCODE_RES_OK, elements);
    }

    public static void main(String[] args) throws IOException {
        EdgeServer server = new EdgeServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("Edge stand-in listening on localhost:" + server.getPort());
        server.start();
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            server.close();
        }
    }
}

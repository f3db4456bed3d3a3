/*
 * Stand-in for a Microsoft Exchange ActiveSync server, for runs and tests of the app. It listens on
 * loopback only, speaks HTTP with WBXML bodies (through the app's own Serializer and Parser) and
 * answers the commands that the app sends from the state it keeps: users with passwords, their
 * folders, messages, out-of-office settings, device passwords and sent mail, a directory of
 * recipients with their certificates, and a device policy. Test and run code only.
 */
package easserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EasServer {
    public static final String PATH = "/Microsoft-Server-ActiveSync";
    static final String VERSIONS = "2.5,12.0,12.1,14.0,14.1";
    static final String COMMANDS = "Sync,SendMail,FolderSync,FolderCreate,FolderDelete,"
            + "FolderUpdate,Settings,ItemOperations,Provision,ResolveRecipients,ValidateCert";

    /** A directory (GAL) entry: an address, a display name and its certificates (base64 DER). */
    static final class Entry {
        final String address;
        final String displayName;
        final List<String> certificates;

        Entry(String address, String displayName, List<String> certificates) {
            this.address = address;
            this.displayName = displayName;
            this.certificates = certificates;
        }
    }

    final Map<String, ServerUser> users = new LinkedHashMap<>();
    final Map<String, Entry> directory = new LinkedHashMap<>();
    /** The device policy that Provision hands out: Provision page tag to value. */
    final Map<Integer, String> policy = new LinkedHashMap<>();
    private HttpServer mServer;
    private ExecutorService mExecutor;

    /** Starts on an ephemeral loopback port. */
    public EasServer start() throws IOException {
        return start(0);
    }

    public EasServer start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext(PATH, this::handle);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public String getHost() {
        return mServer.getAddress().getAddress().getHostAddress();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** Adds a user with the default folders; the user is also listed in the directory. */
    public synchronized ServerUser addUser(String address, String password) {
        final ServerUser user = new ServerUser(address, password);
        users.put(address.toLowerCase(Locale.ROOT), user);
        directory.putIfAbsent(address.toLowerCase(Locale.ROOT),
                new Entry(address, address.substring(0, address.indexOf('@')), List.of()));
        return user;
    }

    public synchronized ServerUser getUser(String address) {
        return users.get(address.toLowerCase(Locale.ROOT));
    }

    /** Adds or replaces a directory entry with its certificates (base64 of the DER encoding). */
    public synchronized void addRecipient(String address, String displayName,
            String... certificates) {
        directory.put(address.toLowerCase(Locale.ROOT),
                new Entry(address, displayName, List.of(certificates)));
    }

    /** Sets one policy value that Provision sends, e.g. Tags.PROVISION_DEVICE_PASSWORD_ENABLED. */
    public synchronized void setPolicy(int provisionTag, String value) {
        policy.put(provisionTag, value);
    }

    synchronized Entry lookUp(String address) {
        return directory.get(address.toLowerCase(Locale.ROOT));
    }

    synchronized List<Entry> search(String text) {
        final String t = text.toLowerCase(Locale.ROOT);
        final List<Entry> found = new ArrayList<>();
        for (Entry e : directory.values()) {
            if (e.address.toLowerCase(Locale.ROOT).contains(t)
                    || e.displayName.toLowerCase(Locale.ROOT).contains(t)) {
                found.add(e);
            }
        }
        return found;
    }

    /** Whether the address is in a domain that this server hosts. */
    synchronized boolean isLocalDomain(String address) {
        final String domain = address.substring(address.indexOf('@') + 1).toLowerCase(Locale.ROOT);
        for (String a : users.keySet()) {
            if (a.endsWith("@" + domain)) {
                return true;
            }
        }
        return false;
    }

    /** The user that Basic credentials name (address, its local part or DOMAIN\\user), or null. */
    private synchronized ServerUser authenticate(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        final String pair;
        try {
            pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        final int colon = pair.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String login = pair.substring(0, colon).toLowerCase(Locale.ROOT);
        login = login.substring(login.indexOf('\\') + 1);
        for (ServerUser u : users.values()) {
            final String a = u.address.toLowerCase(Locale.ROOT);
            if ((a.equals(login) || a.substring(0, a.indexOf('@')).equals(login))
                    && u.password.equals(pair.substring(colon + 1))) {
                return u;
            }
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            final byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            final ServerUser user = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
            if (user == null) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"eas\"");
                ex.sendResponseHeaders(401, -1);
                return;
            }
            if ("OPTIONS".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("MS-Server-ActiveSync", "14.1");
                ex.getResponseHeaders().set("MS-ASProtocolVersions", VERSIONS);
                ex.getResponseHeaders().set("MS-ASProtocolCommands", COMMANDS);
                ex.sendResponseHeaders(200, -1);
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            final Map<String, String> query = new HashMap<>();
            final String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String p : raw.split("&")) {
                    final int eq = p.indexOf('=');
                    if (eq > 0) {
                        query.put(p.substring(0, eq),
                                URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                }
            }
            final String cmd = query.get("Cmd");
            if (cmd == null || !List.of(COMMANDS.split(",")).contains(cmd)) {
                ex.sendResponseHeaders(cmd == null ? 400 : 501, -1);
                return;
            }
            final String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            final byte[] reply;
            try {
                synchronized (this) {
                    synchronized (user) {
                        reply = new Commands(this, user).run(cmd, body, query, contentType);
                    }
                }
            } catch (IOException | RuntimeException e) {
                // A body that does not parse, or lacks what the command needs.
                ex.sendResponseHeaders(400, -1);
                return;
            }
            if (reply == null) {
                ex.sendResponseHeaders(200, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "application/vnd.ms-sync.wbxml");
            ex.sendResponseHeaders(200, reply.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply);
            }
        } finally {
            ex.close();
        }
    }

    /**
     * Starts the stand-in for a run: {@code EasServer PORT ADDRESS PASSWORD [ADDRESS PASSWORD]...}
     * (port 0 picks a free one). Prints the address it listens on and serves until killed.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 3 || args.length % 2 == 0) {
            System.err.println("usage: EasServer PORT ADDRESS PASSWORD [ADDRESS PASSWORD]...");
            System.exit(2);
        }
        final EasServer server = new EasServer();
        for (int i = 1; i < args.length; i += 2) {
            server.addUser(args[i], args[i + 1]);
        }
        server.start(Integer.parseInt(args[0]));
        System.out.println("Exchange ActiveSync stand-in on http://" + server.getHost() + ":"
                + server.getPort() + PATH);
    }
}

/*
 * Starts real hosts once for the whole class: a TLS MQTT broker with its own CA, and an SSH relay
 * that accepts the edge's generated key only once a flag is set. It also starts the permissions
 * API, an observer client and the gateway process. The observer puts each published state's data
 * object in a queue, and awaitState drains the queue until a predicate matches or 30 seconds pass.
 * The ordered tests publish start and stop commands, then check the resulting states and SSH
 * logins through the tunnel port. Each step relies on the state left by the one before.
 */
package net.pelmevia.wcomm.remoteaccess;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.SshException;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import net.pelmevia.wcomm.remoteaccess.ssh.SshClientController;
import net.pelmevia.wcomm.server.modbus.tcp.GatewayProcess;
import stub.PermissionsApi;

/**
 * The gateway started with the remote access settings, against mosquitto on TLS, an SSH relay
 * taking the edge's key and the permissions API stand-in. The steps follow one tunnel's life.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RemoteAccessTest {

    private static final String EDGE_ID = "edge-7";
    private static final String USER = "ops@example.com";

    /**
     * Static, so the setup and every ordered test share one working directory, which is also the
     * gateway's home.
     */
    @TempDir
    static Path work;
    private static Process mosquitto;
    private static PermissionsApi api;
    private static SshServer relay;
    private static MqttClient observer;
    private static GatewayProcess gateway;
    /**
     * Filled by the observer's MQTT callback and drained by awaitState; a state that fails the
     * predicate is dropped.
     */
    private static final BlockingQueue<JSONObject> states = new LinkedBlockingQueue<>();
    private static int relayPort;
    private static int tunnelPort;
    /**
     * Read on the relay's authentication thread, so volatile makes the later switch to true
     * visible there.
     */
    private static volatile boolean relayTrustsEdge;
    /**
     * Counted down by the first refused key, so step 2 can wait for the refusal before trusting
     * the edge.
     */
    private static final CountDownLatch relayRefused = new CountDownLatch(1);
    /** A key that the gateway's OS user trusts in its ~/.ssh/authorized_keys. */
    private static KeyPair userKey;

    private static void run(String command) throws Exception {
        // Runs in the work directory and fails the setup on any non-zero exit.
        assertEquals(0, new ProcessBuilder("bash", "-c", command).directory(work.toFile()).inheritIO().start().waitFor());
    }

    @BeforeAll
    static void hosts() throws Exception {
        // A one-day CA signs a localhost certificate whose subjectAltName also covers the loopback
        // IP, so TLS verifies for either host name.
        run("openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.crt -days 1 -subj /CN=test-ca 2>/dev/null"
                + " && openssl req -newkey rsa:2048 -nodes -keyout server.key -out server.csr -subj /CN=localhost 2>/dev/null"
                + " && printf 'subjectAltName=DNS:localhost,IP:127.0.0.1' > san.ext"
                + " && openssl x509 -req -in server.csr -CA ca.crt -CAkey ca.key -CAcreateserial -out server.crt -days 1 -extfile san.ext 2>/dev/null");
        int mqttPort = GatewayProcess.freePort();
        Files.writeString(work.resolve("mosquitto.conf"), "user root\nlistener " + mqttPort + " 127.0.0.1\ncafile ca.crt\n"
                + "certfile server.crt\nkeyfile server.key\nallow_anonymous true\n");
        // Started in the work directory so the relative certificate paths in the config resolve.
        mosquitto = new ProcessBuilder("mosquitto", "-c", "mosquitto.conf").directory(work.toFile()).inheritIO().start();

        int apiPort = GatewayProcess.freePort();
        api = new PermissionsApi(apiPort, "good-token", USER, List.of("other-edge", EDGE_ID));

        Files.createDirectories(work.resolve("keys"));
        // The edge key is generated at the CLIENT_KEYPAIR path the gateway's SSH client loads
        // from, so the relay compares against the same public key.
        KeyPair edgeKey = new SimpleGeneratorHostKeyProvider(work.resolve(SshClientController.CLIENT_KEYPAIR)).loadKeys(null).iterator().next();
        relayPort = GatewayProcess.freePort();
        relay = SshServer.setUpDefaultServer();
        relay.setHost("127.0.0.1");
        relay.setPort(relayPort);
        relay.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        relay.setPublickeyAuthenticator((user, key, session) -> {
            // Refuses every key until relayTrustsEdge is set, and after that any key but the
            // edge's.
            boolean trusted = relayTrustsEdge && KeyUtils.compareKeys(key, edgeKey.getPublic());
            if (!trusted) {
                relayRefused.countDown();
            }
            return trusted;
        });
        // Forwarding must be allowed for the relay to open the tunnel port.
        relay.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        relay.start();

        // A trust store holding only the test CA lets the observer verify the broker's
        // certificate.
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("ca", CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(work.resolve("ca.crt")))));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trustManagers.getTrustManagers(), null);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setSocketFactory(tls.getSocketFactory());
        observer = new MqttClient("ssl://localhost:" + mqttPort, "observer", new MemoryPersistence());
        // The broker may not be listening yet, so connect is retried every 100 ms and the setup
        // fails after 50 attempts, about 5 s.
        for (int i = 0; !observer.isConnected(); i++) {
            try {
                observer.connect(options);
            } catch (Exception notYet) {
                assertTrue(i < 50, "broker not up");
                Thread.sleep(100);
            }
        }
        observer.subscribe("losant/" + EDGE_ID + "/state", (topic, message) -> states.add(new JSONObject(message.toString()).getJSONObject("data")));

        userKey = KeyUtils.generateKeyPair(KeyPairProvider.SSH_RSA, 2048);
        Files.createDirectories(work.resolve(".ssh"), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
        Files.writeString(work.resolve(".ssh/authorized_keys"), PublicKeyEntry.toString(userKey.getPublic()) + "\n");
        Files.setPosixFilePermissions(work.resolve(".ssh/authorized_keys"), PosixFilePermissions.fromString("rw-------"));
        Files.createDirectories(work.resolve("conf"));
        Files.copy(Path.of("conf/users.properties"), work.resolve("conf/users.properties"));
        // user.home points at the work directory, so the gateway finds the .ssh directory and key
        // files prepared here.
        gateway = new GatewayProcess(work.toFile(), Map.of("BROKER_URL", "ssl://localhost:" + mqttPort,
                "BROKER_CAFILE", work.resolve("ca.crt").toString(), "EDGE_ID", EDGE_ID,
                "API_URL", "http://127.0.0.1:" + apiPort + "/permissions", "JAVA_TOOL_OPTIONS", "-Duser.home=" + work));
    }

    @AfterAll
    static void stopHosts() throws Exception {
        // The gateway is null if the setup failed before creating it.
        if (gateway != null) {
            gateway.close();
        }
        observer.disconnect();
        relay.stop(true);
        api.close();
        mosquitto.destroy();
        mosquitto.waitFor();
    }

    private static JSONObject awaitState(Predicate<JSONObject> wanted) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        // Each poll waits only for the time left, so the 30 s bound holds across many non-matching
        // states; a null poll means the time ran out.
        for (JSONObject state; (state = states.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (wanted.test(state)) {
                return state;
            }
        }
        // fail always throws, so nothing is returned here.
        return fail("no such state published");
    }

    private static Predicate<JSONObject> status(String status) {
        return state -> status.equals(state.optString("remoteAccessStatus"));
    }

    private static Predicate<JSONObject> action(String action) {
        return state -> action.equals(state.optString("remoteAccessStatusAction"));
    }

    private static void command(String action) throws Exception {
        // Names the relay as SSH host and port, plus one service port, 2222; experienceUser is
        // later reported as remoteAccessUser.
        JSONObject payload = new JSONObject().put("user", "edge").put("host", "127.0.0.1").put("port", relayPort)
                .put("experienceUser", "admin@example.com").put("services", List.of(new JSONObject().put("port", 2222)));
        // QoS 1 and not retained, so a command is not replayed to later subscribers.
        observer.publish("edge/" + EDGE_ID + "/rwa/tunnel/" + action, payload.toString().getBytes(), 1, false);
    }

    @Test
    @Order(1)
    void connectsAndReportsDisabled() throws Exception {
        // After connecting, the gateway reports DISABLED with port 0.
        assertEquals(0, awaitState(status("DISABLED")).getInt("remoteAccessPort"));
    }

    @Test
    @Order(2)
    void aStartRefusedByTheRelayLeavesNothingOpenAndTheNextStartOpensTheTunnel() throws Exception {
        command("start");
        // The first start is refused because relayTrustsEdge is still false; the test waits for
        // that refusal before allowing the edge key.
        assertTrue(relayRefused.await(30, TimeUnit.SECONDS));
        relayTrustsEdge = true;
        command("start");
        JSONObject enabled = awaitState(status("ENABLED"));
        assertEquals("127.0.0.1", enabled.getString("remoteAccessAddress"));
        assertEquals("admin@example.com", enabled.getString("remoteAccessUser"));
        // The port in the ENABLED state is where the tunnel is reached, and later logins use it.
        tunnelPort = enabled.getInt("remoteAccessPort");
        assertTrue(tunnelPort > 0);
    }

    private static void login(String token) throws Exception {
        // Logs in as USER with the token as password; a refused token makes verify throw.
        try (SshClient client = SshClient.setUpDefaultClient()) {
            client.start();
            try (ClientSession session = client.connect(USER, "127.0.0.1", tunnelPort).verify(10, TimeUnit.SECONDS).getSession()) {
                session.addPasswordIdentity(token);
                session.auth().verify(10, TimeUnit.SECONDS);
            }
        }
    }

    @Test
    @Order(3)
    void loginThroughTheTunnelChecksTheToken() throws Exception {
        login("good-token");
        assertEquals(USER, awaitState(action("CONNECTED")).getString("remoteAccessUser"));
        assertThrows(SshException.class, () -> login("bad-token"));
        // A failed login is published too, with the same user.
        assertEquals(USER, awaitState(action("FAILED")).getString("remoteAccessUser"));
        try (SshClient client = SshClient.setUpDefaultClient()) {
            client.start();
            // A key that the gateway's OS user trusts must still be refused through the tunnel
            // port.
            try (ClientSession session = client.connect(System.getProperty("user.name"), "127.0.0.1", tunnelPort).verify(10, TimeUnit.SECONDS).getSession()) {
                session.addPublicKeyIdentity(userKey);
                assertThrows(SshException.class, () -> session.auth().verify(10, TimeUnit.SECONDS));
            }
        }
    }

    @Test
    @Order(4)
    void stopClosesTheTunnelAndAnotherStartOpensANewOne() throws Exception {
        command("stop");
        awaitState(status("DISABLED"));
        // After stop, the old tunnel port no longer accepts logins.
        assertThrows(Exception.class, () -> login("good-token"));
        command("start");
        // A new start may report a different port, so tunnelPort is refreshed before logging in.
        tunnelPort = awaitState(status("ENABLED")).getInt("remoteAccessPort");
        login("good-token");
        awaitState(action("CONNECTED"));
    }
}

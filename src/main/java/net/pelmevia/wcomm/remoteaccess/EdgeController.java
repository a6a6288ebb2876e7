/*
 * Lets a remote user reach this edge device over SSH through a reverse tunnel, driven by MQTT
 * commands. The constructor connects to the broker and reports the service as DISABLED. A "start"
 * message brings up a local SSH server. Its password check asks the remote API what the login
 * token may access. The method then opens a key-authenticated SSH client session to the tunnel
 * host and requests one remote port forward per listed service, publishing each bound port on the
 * state topic. A "stop" message, or the tunnel session closing, tears this down. messageArrived
 * and the tunnel session's close handler share serverController, clientController, listTunnel and
 * map under the object's lock.
 */
package net.pelmevia.wcomm.remoteaccess;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelmevia.wcomm.remoteaccess.auth.RemoteAccessAuthController;
import net.pelmevia.wcomm.remoteaccess.ssh.SshClientController;
import net.pelmevia.wcomm.remoteaccess.ssh.SshServerController;

import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.client.session.forward.ExplicitPortForwardingTracker;
import org.apache.sshd.common.forward.PortForwardingEventListener;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EdgeController implements IMqttMessageListener {

    private final static String SYSTEM_EMAIL = "system@remoteaccess.example";

    private final static String LOCAL_SERVER_SSH_KEYPAIR = "keys/sshserverkey.ser";

    /**
     * Loopback address: the local SSH server binds here, and each remote forward delivers its
     * connections here.
     */
    private final static String LOCALHOST = "127.0.0.1";

    private final static int LOCAL_SSH_SERVER_PORT = 2222;

    /**
     * Passed to MqttClientEdgeController.start, which sleeps 5 s before each attempt, so 24
     * attempts spend at least 120 s before the constructor gives up.
     */
    private final static int MAX_CONNECTION_ATTEMPS = 24;

    private final int mqttBrokerQoS;

    private final String stateTopic;

    private final String wnologyUrlApi;

    private final String edgeId;

    private final List<String> topics = new ArrayList<>();

    /**
     * Addresses the tunnel server actually bound, one per forwarded service, kept so each forward
     * can be cancelled when the tunnel session closes.
     */
    private final List<SshdSocketAddress> listTunnel = new ArrayList<>();

    // Authenticated SSH sessions mapped to the user e-mail
    private final ConcurrentHashMap<Session, String> map = new ConcurrentHashMap<>();

    private final MqttClientEdgeController mqttClient;

    /**
     * Null whenever no tunnel is up; set on start and cleared by stop, by a failed start, or by
     * the tunnel session closing.
     */
    private SshServerController serverController;

    /**
     * A non-null value marks a tunnel as open, and while it is set any further start message does
     * nothing.
     */
    private SshClientController clientController;

    /**
     * User named in the last start or stop message; publisherServiceStatus resets it to
     * SYSTEM_EMAIL after every publish.
     */
    private String adminUserEmail;

    public EdgeController() throws Exception {

        // Security.addProvider installs Bouncy Castle for the whole JVM and ignores the call if
        // the provider is already installed.
        Security.addProvider(new BouncyCastleProvider());

        map.clear();

        wnologyUrlApi = System.getenv("API_URL");
        edgeId = System.getenv("EDGE_ID");
        String mqttBrokerUrl = System.getenv("BROKER_URL");
        String mqttBrokerUser = System.getenv("BROKER_USER");
        String mqttBrokerPwd = System.getenv("BROKER_PASS");
        String mqttBrokerCertPath = System.getenv("BROKER_CAFILE");
        // QoS defaults to 1 when BROKER_QOS is unset; a non-numeric value makes the constructor
        // throw NumberFormatException.
        mqttBrokerQoS = (System.getenv("BROKER_QOS") == null) ? 1 : Integer.parseInt(System.getenv("BROKER_QOS"));
        stateTopic = "losant/" + edgeId + "/state";
        // The trailing '#' matches every subtopic, so for example edge/E1/rwa/tunnel/start and
        // edge/E1/rwa/tunnel/stop both reach messageArrived.
        String tunnelTopic = "edge/" + edgeId + "/rwa/tunnel/#";
        topics.add(tunnelTopic);
        // This object is the listener for every subscribed topic; the topics list is resubscribed
        // on each broker connect, and true turns on TLS hostname verification.
        this.mqttClient = new MqttClientEdgeController(mqttBrokerUrl, mqttBrokerUser, mqttBrokerPwd, mqttBrokerCertPath, true,
                this, mqttBrokerQoS, topics);

        // start blocks until the broker connects or the attempts run out; the initial DISABLED
        // report tells the backend that no tunnel is open yet.
        if(this.mqttClient.start(MAX_CONNECTION_ATTEMPS, edgeId)) {
            this.publisherServiceStatus(null,0,"DISABLED",SYSTEM_EMAIL);
        }
        else {
            throw new IOException("Erro para se conectar no broker MQTT");
        }
    }

    /**
     * Accepts a login when the token belongs to the given user and that user
     * has permission for this edge device.
     */
    private PasswordAuthenticator getCustomizedPasswordAuthenticator() {

        // The lambda receives the SSH login name, the password (used as an API token) and the
        // server session. Access is granted only if the token is non-empty, the API reply has no
        // "error" key, its experienceUser equals the login name, and one of its gateways has
        // deviceId equal to edgeId.
        PasswordAuthenticator passwordAuthenticator = (email, token, session) -> {

            boolean allowedAccess = false;

            try{

                if ( !token.isEmpty() ) {

                    // get() blocks this authentication until the API call completes; a failed call
                    // surfaces as ExecutionException and is caught below.
                    JSONObject getTokenPermissions = RemoteAccessAuthController.userPermissions(wnologyUrlApi, token).get();

                    if ( !getTokenPermissions.has("error") &&
                        getTokenPermissions.getString("experienceUser").equals( email )) {

                        email = getTokenPermissions.getString("experienceUser");
                        JSONArray getPermissionsList = getTokenPermissions.getJSONArray("gateways");

                        for (int i = 0 ; i < getPermissionsList.length() ; i++ ) {

                            try {

                                if ( edgeId.equals(getPermissionsList.getJSONObject(i).getString("deviceId")) ) {

                                    // The e-mail is stored before true is returned, so the
                                    // Authenticated event and sessionClosed can look up the user
                                    // for their status reports.
                                    map.put(session, email);

                                    allowedAccess = true;
                                    break;
                                }
                            }
                            catch (NullPointerException | JSONException ex) {
                                Logger.getLogger(EdgeController.class.getName()).log(Level.WARNING, null, ex);
                            }
                        }
                    }
                }
            }
            catch (IOException | InterruptedException | URISyntaxException | ExecutionException ex) {
                Logger.getLogger(EdgeController.class.getName()).log(Level.WARNING, null, ex);
            }

            // Every rejection publishes FAILED with the login name as given, including rejections
            // caused by API or network errors.
            if(!allowedAccess){
                Logger.getLogger(EdgeController.class.getName()).log(Level.WARNING, "USER CONNECT FAILED {0}",email);
                this.publisherUserStatus(email, "FAILED");
            }

            return allowedAccess;

        };

        return passwordAuthenticator;
    }

    /**
     * The synchronized method handles start and stop messages one at a time, and the tunnel
     * session's close handler takes the same lock.
     */
    @Override
    public synchronized void messageArrived(String topic, MqttMessage mm) throws Exception {

        Logger.getLogger(EdgeController.class.getName()).log(Level.INFO,
                "Mensagem recebida - Topic: {0} Payload: {1}",  new Object[]{topic, new String(mm.getPayload())});

        String[] splittedTopic = topic.split("/");
        JSONObject receivedJsonPayload;
        JSONArray receivedJsonArray;

        // The action is the last topic segment; for example, ".../rwa/tunnel/start" gives "start",
        // and any other segment falls to default.
        switch (splittedTopic[splittedTopic.length - 1]) {
            case "start":

                try {
                    // For MqttMessage, toString returns the payload as a string. The payload must
                    // carry services, user, host and port; a missing key throws JSONException,
                    // which is logged.
                    receivedJsonPayload = new JSONObject( mm.toString() );
                    receivedJsonArray = receivedJsonPayload.getJSONArray("services");

                    String tunnelServerUser = receivedJsonPayload.getString("user");
                    String tunnelServerHost = receivedJsonPayload.getString("host");
                    int tunnelServerPort = receivedJsonPayload.getInt("port");

                    // Only one tunnel at a time: a start that arrives while a client exists is
                    // ignored.
                    if(this.clientController == null) {

                        this.serverController = SshServerController.createServer(LOCALHOST, LOCAL_SSH_SERVER_PORT,
                                LOCAL_SERVER_SSH_KEYPAIR,
                                this.getCustomizedPasswordAuthenticator());

                        this.serverController.addSessionListener(new SessionListener() {

                            @Override
                            public void sessionClosed(Session session) {
                                // For a session that never authenticated, map.get returns null,
                                // and publisherUserStatus then omits the user field from the
                                // DISCONNECTED report.
                                String email = map.get(session);
                                map.remove(session);
                                publisherUserStatus(email, "DISCONNECTED");
                                Logger.getLogger(EdgeController.class.getName()).log(Level.WARNING, "sessionClosed - {0}:{1}", new Object[]{session,email});
                            }

                            @Override
                            public void sessionEvent(Session session, Event event) {
                                // By the time this event fires, the password authenticator has
                                // already stored the session's e-mail in map.
                                if ( event.equals(Event.Authenticated) ) {
                                    String email = map.get(session);
                                    Logger.getLogger(EdgeController.class.getName()).log(Level.WARNING, "USER CONNECTED {0}",email);
                                    publisherUserStatus(email, "CONNECTED");
                                }
                            }
                        });

                        Logger.getLogger(EdgeController.class.getName()).log(Level.WARNING, "SSH server started on port {0}", LOCAL_SSH_SERVER_PORT);

                        this.clientController = SshClientController.createClient();
                        // Opens a public-key session to the tunnel host as tunnelServerUser; an
                        // IOException here goes to the cleanup catch below.
                        ClientSession clientSession = this.clientController.createPublicKeySession(tunnelServerUser, tunnelServerHost, tunnelServerPort, 10);

                        clientSession.addPortForwardingEventListener(new PortForwardingEventListener() {

                            @Override
                            public void tornDownExplicitTunnel(Session ses, SshdSocketAddress localAddress,
                                                               boolean localForwarding, SshdSocketAddress remoteAddress,
                                                               Throwable reason) {
                                // Reports DISABLED for any torn-down forward, using the current
                                // adminUserEmail, which this publish then resets to the system
                                // address.
                                publisherServiceStatus(null,0,"DISABLED", adminUserEmail);
                                Logger.getLogger(EdgeController.class.getName()).log(Level.WARNING, "tornDownExplicitTunnel");
                            }

                        });

                        // When the tunnel session closes, drop the forwardings and the local SSH server
                        clientSession.addSessionListener(new SessionListener() {

                            @Override
                            public void sessionClosed(Session ses) {
                              // Under the controller's lock, like the start and stop messages.
                              synchronized (EdgeController.this) {

                                Logger.getLogger(EdgeController.class.getName()).log(Level.WARNING, "sessionClosed");

                                try {

                                    // Asks the tunnel server to cancel each forward by the bound
                                    // address that was recorded when it was created.
                                    for (SshdSocketAddress sshdSocketAddress : listTunnel) {
                                        clientSession.stopRemotePortForwarding( sshdSocketAddress );
                                    }
                                }
                                catch (IOException ex) {
                                    // The session is already closing, so the request cancelling a
                                    // forwarding may not be sent; the cleanup below goes on anyway.
                                    Logger.getLogger(EdgeController.class.getName()).log(Level.WARNING, null, ex);
                                }

                                try {

                                    listTunnel.clear();

                                    // Clearing clientController is what allows the next start
                                    // message to build a new tunnel.
                                    if (clientController != null){
                                        clientController = null;
                                    }
                                    if (serverController != null) {
                                        serverController.stop();
                                        serverController = null;
                                    }
                                }
                                catch (IOException ex) {
                                    Logger.getLogger(EdgeController.class.getName()).log(Level.SEVERE, null, ex);
                                }
                              }
                            }
                        });

                        // Opens one remote forward per entry in the services array.
                        for (int i = 0; i < receivedJsonArray.length(); i++) {

                            // Re-read on every pass because each publisherServiceStatus call below
                            // resets adminUserEmail to SYSTEM_EMAIL.
                            adminUserEmail = receivedJsonPayload.getString("experienceUser");
                            int gwServicePort = receivedJsonArray.getJSONObject(i).getInt("port");

                            ExplicitPortForwardingTracker clientTracker = clientSession.createRemotePortForwardingTracker(new SshdSocketAddress(LOCALHOST, 0), new SshdSocketAddress(LOCALHOST, gwServicePort));
                            // The bound address carries the port the server actually chose, which
                            // is needed both for the status report and for cancelling the forward.
                            listTunnel.add(clientTracker.getBoundAddress());

                            this.publisherServiceStatus(tunnelServerHost, clientTracker.getBoundAddress().getPort(), "ENABLED", adminUserEmail);
                            Logger.getLogger(EdgeController.class.getName()).log(Level.INFO, "TUNNEL ENABLED {0}:{1}", new Object[]{tunnelServerHost, Integer.toString(clientTracker.getBoundAddress().getPort())});
                        }
                    }
                }
                catch (JSONException ex) {
                    Logger.getLogger(EdgeController.class.getName()).log(Level.WARNING, null, ex);
                }
                catch (IOException ex) {
                    // A start that fails leaves no half-open tunnel, so the next start opens one.
                    Logger.getLogger(EdgeController.class.getName()).log(Level.SEVERE, "Tunnel not opened", ex);
                    if (this.serverController != null) {
                        serverController.stop();
                        serverController = null;
                    }
                    if (this.clientController != null) {
                        clientController.close(true);
                        clientController = null;
                    }
                }

                break;

            case "stop":

                try {
                    // A stop payload without experienceUser throws JSONException before anything
                    // is shut down, so the tunnel stays up.
                    receivedJsonPayload = new JSONObject( mm.toString() );
                    adminUserEmail = receivedJsonPayload.getString("experienceUser");

                    if(this.serverController != null) {
                        serverController.stop();
                        serverController = null;
                    }

                    if(this.clientController != null) {
                        clientController.close(true);
                    }
                }
                catch (JSONException ex) {
                    Logger.getLogger(EdgeController.class.getName()).log(Level.WARNING, null, ex);
                }

                break;

            // For example, a message on .../rwa/tunnel/status is only logged.
            default:
                Logger.getLogger(EdgeController.class.getName()).log(Level.WARNING, "Received invalid mqtt topic -> {0}", topic);
                break;
        }
    }

    /**
     * Publishes {"data":{"remoteAccessUser":..., "remoteAccessStatusAction":...},"time":millis} to
     * the state topic without the retained flag; null arguments leave their key out.
     */
    private void publisherUserStatus(String email, String remoteAccessStatus) {

        JSONObject answerJsonPayload = new JSONObject();

        if(email != null) answerJsonPayload.put("remoteAccessUser", email);
        if(remoteAccessStatus != null) answerJsonPayload.put("remoteAccessStatusAction", remoteAccessStatus);

        JSONObject jsonPayload = new JSONObject();
        // accumulate on a fresh object stores the first value as-is, which here is the same as
        // put.
        jsonPayload.accumulate("data",answerJsonPayload);
        jsonPayload.put("time", System.currentTimeMillis() );

        mqttClient.publish(this.stateTopic, jsonPayload.toString().getBytes(), this.mqttBrokerQoS);
    }

    /**
     * Sends the tunnel state with defaults for missing values. For example, (null, 0, "DISABLED",
     * u) gives remoteAccessAddress "-" and remoteAccessPort 0, while ("h", 40123, "ENABLED", u)
     * gives h and 40123.
     */
    private void publisherServiceStatus(String host, int port, String gatewayStatus, String email) {

        JSONObject answerJsonPayload = new JSONObject();

        if(host != null) {
            answerJsonPayload.put("remoteAccessAddress", host);
        }
        else{
            answerJsonPayload.put("remoteAccessAddress", "-");
        }

        if(port > 0) {
            answerJsonPayload.put("remoteAccessPort", port);
        }
        else {
            answerJsonPayload.put("remoteAccessPort", 0);
        }

        if(gatewayStatus != null) {
            answerJsonPayload.put("remoteAccessStatus", gatewayStatus);
        }
        if(email != null) {
            answerJsonPayload.put("remoteAccessUser", email);
        }

        JSONObject jsonPayload = new JSONObject();
        jsonPayload.accumulate("data",answerJsonPayload);
        jsonPayload.put("time", System.currentTimeMillis() );

        mqttClient.publish(this.stateTopic, jsonPayload.toString().getBytes(), this.mqttBrokerQoS);
        // Resetting here means later teardown reports name the system address unless a new start
        // or stop sets a user first.
        adminUserEmail = SYSTEM_EMAIL;
    }

}

/*
 * Wraps a Paho MQTT client for the edge controller. The constructor builds connect options: a TLS
 * socket factory trusting a given CA or the default store, automatic reconnect, and optional
 * credentials. start creates the client and retries the connection. On every connect or reconnect,
 * connectComplete subscribes each configured topic with the single listener supplied at
 * construction, so incoming messages go to that listener rather than to this class. publish sends
 * only while connected, and finish disconnects and closes the client.
 */
package net.pelmevia.wcomm.remoteaccess;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

public class MqttClientEdgeController implements MqttCallbackExtended {

    private final String serverURI;

    /**
     * Null until start runs; each connection attempt replaces it with a new client.
     */
    private MqttClient mqttClient;

    private final MqttConnectOptions mqttOptions;

    private final IMqttMessageListener messageListener;

    /**
     * Caller's list, read again on every connect, so subscriptions follow its contents at that
     * moment.
     */
    private final List<String> topics;

    private final int qos;

    public MqttClientEdgeController(String serverURI, String user, String password, String caPath, boolean hostnameVerification, IMqttMessageListener messageListener, int qos, List<String> topics) throws Exception {

        this.serverURI = serverURI;
        this.topics = topics;
        this.messageListener = messageListener;
        this.qos = qos;

        mqttOptions = new MqttConnectOptions();

        // With automatic reconnect and a clean session, the broker forgets subscriptions on each
        // connect, which is why connectComplete subscribes again.
        mqttOptions.setAutomaticReconnect(true);
        mqttOptions.setCleanSession(true);
        // Paho's connection timeout is in seconds, so each attempt waits at most 10 s for the
        // broker.
        mqttOptions.setConnectionTimeout(10);

        mqttOptions.setSocketFactory(this.getSocketFactory(caPath));
        mqttOptions.setHttpsHostnameVerificationEnabled(hostnameVerification);

        // Credentials are set only when both user and password are non-null.
        if(user != null && password != null) {
            mqttOptions.setUserName(user);
            mqttOptions.setPassword(password.toCharArray());
        }
    }

    public MqttClient getMqttClient() {
        return mqttClient;
    }

    /**
     * Builds a TLS socket factory that trusts the given CA certificate, or the
     * default trust store when no path is given.
     */
    private SSLSocketFactory getSocketFactory(String pathname) throws Exception
    {
        KeyStore caKs = KeyStore.getInstance( KeyStore.getDefaultType());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm());

        if(pathname != null) {

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate caCert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(Files.readAllBytes(Paths.get(pathname))));

            // load(null, null) creates an empty keystore, which must happen before a certificate
            // entry can be added.
            caKs.load(null, null);
            caKs.setCertificateEntry("ca-certificate", caCert);

            // Trusts only the one CA read from the file, not the JVM's default authorities.
            tmf.init(caKs);
        }
        else{
            // A null keystore makes the factory use the JVM's default trust store.
            tmf.init((KeyStore) null);
        }

        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is presented during the TLS
        // handshake.
        context.init(null, tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    /**
     * Returns null when the client is not created, no topic is given, or the broker rejects the
     * subscription. Every topic gets the same QoS and listener; for example, two topics give qoss
     * {qos, qos}.
     */
    public IMqttToken subscribe(int qos, IMqttMessageListener messageListener, String... topics) {

        if(this.mqttClient == null || topics.length == 0)
            return null;

        int tamanho = topics.length;
        int[] qoss = new int[tamanho];
        IMqttMessageListener[] listners = new IMqttMessageListener[tamanho];

        for (int i = 0; i < tamanho; i++) {
            qoss[i] = qos;
            listners[i] = messageListener;
        }

        try {
            return this.mqttClient.subscribeWithResponse(topics, qoss, listners);

        } catch (MqttException ex) {
            Logger.getLogger(EdgeController.class.getName()).log(Level.WARNING,
                    String.format("Erro ao se inscrever nos tópicos %s - %s", Arrays.asList(topics), ex));
        }

        return null;
    }

    public void unsubscribe(String... topics) {

        // Does nothing unless a connected client exists and at least one topic is given.
        if(this.mqttClient == null || !this.mqttClient.isConnected() || topics.length == 0)
            return;

        try {
            this.mqttClient.unsubscribe(topics);
        } catch (MqttException ex) {
            Logger.getLogger(EdgeController.class.getName()).log(Level.WARNING,
                    String.format("Erro ao se desinscrever no tópico %s - %s", Arrays.asList(topics), ex));
        }
    }

    /**
     * Tries to connect to the broker up to the given number of attempts,
     * waiting before each one.
     */
    public boolean start(int attempts, String clientId) {

        // Every attempt, including the first, sleeps 5000 ms before connecting.
        final int sleepTimeOut = 5000;

        try {

            for (int i = 1; i <= attempts; i++) {

                try {
                    // A fresh client per attempt, with file persistence in the system temporary
                    // directory keyed by clientId.
                    this.mqttClient = new MqttClient(this.serverURI, clientId, new MqttDefaultFilePersistence(System.getProperty("java.io.tmpdir")));
                    // The callback is set before connect so that connectComplete fires on this
                    // connection and subscribes the topics.
                    this.mqttClient.setCallback(this);

                    Thread.sleep(sleepTimeOut);

                    Logger.getLogger(EdgeController.class.getName()).log(Level.WARNING, "Tentativa de conexão {0}/{1} com o broker MQTT - {2} ...", new Object[]{i, attempts, this.serverURI});
                    this.mqttClient.connect(this.mqttOptions);

                    Logger.getLogger(EdgeController.class.getName()).log(Level.WARNING, "Conectado ao broker MQTT - {0}", this.serverURI);
                    return true;

                } catch (MqttException ex) {
                    Logger.getLogger(EdgeController.class.getName()).log(Level.WARNING, "Falha para se conectar ao broker mqtt {0} - {1}",new Object[]{this.serverURI, ex});
                }
            }
        } catch (InterruptedException ex) {
            Logger.getLogger(MqttClientEdgeController.class.getName()).log(Level.SEVERE, null, ex);
        }

        return false;
    }

    public void finish() {

        if(this.mqttClient == null)
            return;

        try {
            // A disconnect that fails still closes the client.
            try {
                // Disconnects only a connected client, but close always runs, even when disconnect
                // throws.
                if(this.mqttClient.isConnected())
                    this.mqttClient.disconnect();
            }
            finally {
                this.mqttClient.close();
            }
        }
        catch (MqttException ex) {
            Logger.getLogger(EdgeController.class.getName()).log(Level.WARNING,
                    "Erro ao desconectar do broker mqtt - {0}", ex);
        }
    }

    public void publish(String topic, byte[] payload, int qos) {
        this.publish(topic, payload, qos, false);
    }

    /**
     * Synchronized so publishes from MQTT callback threads and SSH listener threads do not
     * interleave.
     */
    public synchronized void publish(String topic, byte[] payload, int qos, boolean retained) {

        try {

            // While disconnected, the message is dropped and a warning is logged; nothing is
            // queued for later.
            if(this.mqttClient.isConnected()) {

                this.mqttClient.publish(topic, payload, qos, retained);

                Logger.getLogger(EdgeController.class.getName()).log(Level.INFO,
                        String.format("Tópico %s publicado. %dB", topic, payload.length));

            } else {
                Logger.getLogger(EdgeController.class.getName()).log(Level.WARNING,
                        "Cliente desconectado, não foi possível publicar o tópico {0}", topic);
            }
        }
        catch (MqttException ex) {
            Logger.getLogger(EdgeController.class.getName()).log(Level.WARNING, "Erro ao publicar {0} - {1}", new Object[]{topic,ex});
        }
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {

        // Runs after the first connect and after every automatic reconnect, and subscribes each
        // topic again.
        this.topics.forEach(topic -> this.subscribe(qos, messageListener, topic));
        Logger.getLogger(EdgeController.class.getName()).log(Level.WARNING,
                "Cliente MQTT {0} com o broker {1}", new Object[]{ (reconnect ? "reconectado" : "conectado"),
                    serverURI });
    }

    @Override
    public void connectionLost(Throwable cause) {
        Logger.getLogger(EdgeController.class.getName()).log(Level.WARNING, "Conexão com o broker perdida - ", cause);
    }

    @Override
    public void messageArrived(String topic, MqttMessage msg) throws Exception {}

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {}
}

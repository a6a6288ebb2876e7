package net.pelmevia.wcomm.remoteaccess.ssh;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * The edge's SSH client to the relay: it logs in with the edge's key pair, kept in
 * {@value #CLIENT_KEYPAIR} (made on first use; its public key is logged for the relay's
 * authorized keys), and lets the connections of its remote forwardings through.
 */
public class SshClientController {

    public static final String CLIENT_KEYPAIR = "keys/sshclientkey.ser";

    private final SshClient client;

    private SshClientController(SshClient client) {
        this.client = client;
    }

    public static SshClientController createClient() throws IOException, GeneralSecurityException {
        Path keyFile = Paths.get(CLIENT_KEYPAIR).toAbsolutePath();
        // The key provider writes the generated pair to this file, so its directory must exist.
        Files.createDirectories(keyFile.getParent());
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(keyFile);
        // loadKeys creates and saves the pair when the file is missing. Only the first pair is
        // used.
        KeyPair keyPair = keys.loadKeys(null).iterator().next();
        Logger.getLogger(SshClientController.class.getName()).log(Level.INFO, "Edge public key: {0}", PublicKeyEntry.toString(keyPair.getPublic()));

        SshClient client = SshClient.setUpDefaultClient();
        client.addPublicKeyIdentity(keyPair);
        // Accepting all forwarding here lets the relay open connections back through this client's
        // remote forwardings.
        client.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        // The client is started before it is returned, so sessions can be created at once.
        client.start();
        return new SshClientController(client);
    }

    /**
     * @param timeout seconds to wait for the connection and for the authentication
     * @return the authenticated session
     */
    public ClientSession createPublicKeySession(String user, String host, int port, int timeout) throws IOException {
        // The timeout applies separately to connecting and to authenticating, so one call can take
        // up to twice the timeout.
        ClientSession session = client.connect(user, host, port).verify(timeout, TimeUnit.SECONDS).getSession();
        session.auth().verify(timeout, TimeUnit.SECONDS);
        return session;
    }

    public void close(boolean immediately) {
        client.close(immediately);
    }
}

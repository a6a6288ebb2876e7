package net.pelmevia.wcomm.remoteaccess.ssh;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.auth.pubkey.RejectAllPublickeyAuthenticator;
import org.apache.sshd.server.forward.StaticDecisionForwardingFilter;
import org.apache.sshd.server.forward.TcpForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * The edge's local SSH server: users log in with the given password authenticator only (key
 * logins are refused) and may then forward connections to services on this machine's loopback
 * address, nothing else.
 */
public class SshServerController {

    private final SshServer server;

    private SshServerController(SshServer server) {
        this.server = server;
    }

    /**
     * Starts listening on host:port; the host key is kept in hostKeyFile, made on first use.
     */
    public static SshServerController createServer(String host, int port, String hostKeyFile, PasswordAuthenticator authenticator) throws IOException {
        Path hostKey = Paths.get(hostKeyFile).toAbsolutePath();
        // The host key provider writes the generated key into this directory.
        Files.createDirectories(hostKey.getParent());
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost(host);
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(hostKey));
        server.setPasswordAuthenticator(authenticator);
        server.setPublickeyAuthenticator(RejectAllPublickeyAuthenticator.INSTANCE);
        // The default decision false refuses every forwarding type not handled in canConnect.
        server.setForwardingFilter(new StaticDecisionForwardingFilter(false) {
            @Override
            public boolean canConnect(TcpForwardingFilter.Type type, SshdSocketAddress address, Session session) {
                // Only direct TCP forwarding is allowed, and only to a loopback host name. Any
                // other target address is refused.
                return type == TcpForwardingFilter.Type.Direct && SshdSocketAddress.isLoopback(address.getHostName());
            }
        });
        // Binds before returning, so a port already in use fails here with an IOException.
        server.start();
        return new SshServerController(server);
    }

    public void addSessionListener(SessionListener listener) {
        server.addSessionListener(listener);
    }

    public void stop() throws IOException {
        // Stops immediately, closing open sessions rather than waiting for them.
        server.stop(true);
    }
}

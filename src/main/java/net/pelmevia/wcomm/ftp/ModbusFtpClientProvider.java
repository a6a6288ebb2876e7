/*
 * Runs an embedded Apache FTP server whose users and file system are backed by the subclass's
 * device connection. The server and the user manager are each built lazily once and cached in
 * fields. getServer wires connection limits, the listener, the user manager read from
 * conf/users.properties with salted passwords, and a file system factory that receives this
 * provider. Stopping discards the cached server but keeps the user manager.
 */
package net.pelmevia.wcomm.ftp;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelmevia.wcomm.ftp.impl.DeviceUserManagerFactory;
import net.pelmevia.wcomm.ftp.impl.DeviceUserManagerImpl;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerConfigurationException;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.SaltedPasswordEncryptor;

/**
 * Main entry point to manage a filesystem views for a target device application flash partition or user files.
 *
 */
public abstract class ModbusFtpClientProvider extends ConnectionProvider {

    public static final int FTP_PORT = 2221;
    public static final int FTP_IDLE_TIMEOUT = 30;
    public static String FTP_CONNECTION = "";
    /**
     * Applied below to both the total and the anonymous login limits, so at most two sessions of
     * either kind.
     */
    public static final int FTP_MAX_LOGIN = 2;
    private DeviceUserManagerImpl um;
    private FtpServer server;

    /**
     * Created on first call and reused afterwards, including by servers rebuilt after
     * stopFtpServer.
     */
    public DeviceUserManagerImpl getUserManager(){
        if(um == null){
            DeviceUserManagerFactory userManagerFactory = new DeviceUserManagerFactory(this);
            userManagerFactory.setFile(new File("conf/users.properties"));
            userManagerFactory.setPasswordEncryptor(new SaltedPasswordEncryptor());            

            um = userManagerFactory.createUserManager();
        }
        return um;
    }
    
    private FtpServer getServer() throws FtpException{
        if(server == null){
            
            FtpServerFactory serverFactory = new FtpServerFactory();
            ListenerFactory factory = new ListenerFactory();
            ConnectionConfigFactory connectionConfig = new ConnectionConfigFactory();
            connectionConfig.setMaxLogins(FTP_MAX_LOGIN);
            
            connectionConfig.setMaxAnonymousLogins(FTP_MAX_LOGIN);
            
            connectionConfig.setMaxThreads(1);
            
            serverFactory.setConnectionConfig(connectionConfig.createConnectionConfig());
            
            factory.setPort(FTP_PORT);
            //timeout do usuário caso nada seja feito em "n" segundos
            factory.setIdleTimeout(FTP_IDLE_TIMEOUT);
            
            serverFactory.addListener("default", factory.createListener());
            DeviceUserManagerImpl userManager = getUserManager();
            serverFactory.setUserManager(userManager);
            
            // Fills an empty subclass connection from the user manager. getFtpConnection must not
            // return null here, or isEmpty throws.
            if(getFtpConnection().isEmpty()){
                setFtpConnection(userManager.getConnection());
            }
            
            serverFactory.setFileSystem(new DeviceFileSystemFactory(this));
            
            server = serverFactory.createServer();
        }
        return server;
    }

    public boolean isFtpServerOn() {        
        try {
            // Builds the server if none is cached but does not start it, so a fresh instance
            // reports off; a failure while building also yields false.
            return !getServer().isStopped();
        } catch (FtpException ex) {
            Logger.getLogger(ModbusFtpClientProvider.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    public void startFtpServer() throws IOException {
        try {
            if (this.server == null) {
                server = getServer();
            }

            // Only starts a stopped server, so repeated calls do not start it twice.
            if (server.isStopped()) {
                server.start();
            }
        } catch (FtpException | FtpServerConfigurationException ex) {
            Logger.getLogger(ModbusFtpClientProvider.class.getName()).log(Level.SEVERE, ex.getMessage());
        }
    }

    public void stopFtpServer() throws IOException {
        try {
            // With no cached server this builds a stopped one and does nothing else. Clearing the
            // field after stop makes the next start build a new server.
            if (!getServer().isStopped()) {
                server.stop();
                server = null;
            }
        } catch (FtpException ex) {
            Logger.getLogger(ModbusFtpClientProvider.class.getName()).log(Level.SEVERE, ex.getMessage());
        }
    }


}

package net.pelmevia.wcomm.ftp.impl;

import java.io.File;

import net.pelmevia.wcomm.ftp.ConnectionProvider;

import org.apache.ftpserver.usermanager.PasswordEncryptor;
import org.apache.ftpserver.usermanager.SaltedPasswordEncryptor;
import org.apache.ftpserver.usermanager.UserManagerFactory;

/**
 * Factory class to create a device user manager
 *
 */
public class DeviceUserManagerFactory implements UserManagerFactory {

    private final String adminName = AbstractDeviceUserManager.ADMIN_USER;
    private File userDataFile;
    /**
     * Salted hashes are the default unless setPasswordEncryptor is called before createUserManager.
     */
    private PasswordEncryptor passwordEncryptor = new SaltedPasswordEncryptor();
    private final ConnectionProvider connectionProvider;

    public DeviceUserManagerFactory(ConnectionProvider clientProvider) {
        this.connectionProvider = clientProvider;
    }

    /**
     * Get the admin login name
     *
     * @return The admin user name
     */
    public String getAdminName() {
        return adminName;
    }

    /**
     * Get the file that is used by the created user manager.
     *
     * @return the file which contains the user information
     */
    public File getFile() {
        return userDataFile;
    }

    /**
     * Sets the file to be used by the created user manager.
     *
     * @param propFile the file which contains the user information
     */
    public void setFile(File propFile) {
        this.userDataFile = propFile;
    }

    /**
     * @return the passwordEncryptor
     */
    public PasswordEncryptor getPasswordEncryptor() {
        return passwordEncryptor;
    }

    /**
     * Sets the password encryptor to use.
     *
     * @param passwordEncryptor the passwordEncryptor to set
     */
    public void setPasswordEncryptor(PasswordEncryptor passwordEncryptor) {
        this.passwordEncryptor = passwordEncryptor;
    }

    /**
     * Create the user manager.
     */
    @Override
    public DeviceUserManagerImpl createUserManager() {
        // Each call returns a new manager using the current file and encryptor; later setter calls
        // do not affect managers already built, and a null file is passed through unchanged.
        return new DeviceUserManagerImpl(connectionProvider, passwordEncryptor, userDataFile, adminName);
    }
}

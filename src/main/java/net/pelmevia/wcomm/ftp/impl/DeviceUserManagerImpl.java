package net.pelmevia.wcomm.ftp.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelmevia.wcomm.ftp.ConnectionProvider;

import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.usermanager.PasswordEncryptor;
import org.apache.ftpserver.usermanager.impl.PropertiesUserManager;

/**
 * Device user manager reading its users from a properties file, as FtpServer's properties user
 * manager does (<code>ftpserver.user.NAME.userpassword</code> and so on), plus each user's
 * <code>ftpserver.user.NAME.connection</code>: the device whose SD card the FTP server shows.
 * The connection provider reaches the device itself; this manager only names it.
 */
public class DeviceUserManagerImpl extends AbstractDeviceUserManager {

    /**
     * The same encryptor is given to the PropertiesUserManager below.
     */
    private final PasswordEncryptor passwordEncryptor;
    private final String adminName;
    private final PropertiesUserManager users;
    /**
     * This is a second, separate read of the user file, used only by getConnection.
     */
    private final Properties userData = new Properties();

    public DeviceUserManagerImpl(ConnectionProvider connectionProvider, PasswordEncryptor passwordEncryptor, File userDataFile, String adminName) {
        this.passwordEncryptor = passwordEncryptor;
        this.adminName = adminName;
        this.users = new PropertiesUserManager(passwordEncryptor, userDataFile, adminName);
        // A null or missing file leaves userData empty, so getConnection returns "". A read error
        // is logged and the manager is still built.
        if (userDataFile != null && userDataFile.exists()) {
            try (InputStream input = new FileInputStream(userDataFile)) {
                userData.load(input);
            } catch (IOException ex) {
                Logger.getLogger(DeviceUserManagerImpl.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * @return the connection of the admin user, or an empty string when it has none
     */
    public String getConnection() {
        // Only the admin user's entry is read. The connection of the user who logs in is not
        // consulted here.
        return userData.getProperty("ftpserver.user." + adminName + "." + ATTR_CONNECTION, "");
    }

    @Override
    public String getAdminName() {
        return adminName;
    }

    @Override
    public boolean isAdmin(String login) {
        // This is an exact, case-sensitive match, and a null login gives false.
        return adminName.equals(login);
    }

    @Override
    public PasswordEncryptor getPasswordEncryptor() {
        return passwordEncryptor;
    }

    @Override
    public User getUserByName(String username) {
        return users.getUserByName(username);
    }

    @Override
    public String[] getAllUserNames() {
        return users.getAllUserNames();
    }

    @Override
    public void delete(String username) throws FtpException {
        // delete and save do not update userData, so getConnection keeps the value read at
        // construction.
        users.delete(username);
    }

    @Override
    public void save(User user) throws FtpException {
        users.save(user);
    }

    @Override
    public boolean doesExist(String username) {
        return users.doesExist(username);
    }

    @Override
    public User authenticate(Authentication authentication) throws AuthenticationFailedException {
        return users.authenticate(authentication);
    }
}

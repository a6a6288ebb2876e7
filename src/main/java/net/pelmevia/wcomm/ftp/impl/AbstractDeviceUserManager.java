package net.pelmevia.wcomm.ftp.impl;

import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.usermanager.impl.AbstractUserManager;

/**
 * An abstract implementation of a device user manager
 *
 */
public abstract class AbstractDeviceUserManager extends AbstractUserManager implements UserManager {

    /**
     * Attribute key for a user's connection and the login name reserved for the administrator.
     */
    public static final String ATTR_CONNECTION = "connection";
    public static final String ADMIN_USER= "admin";
}

/*
 * Captures NotificationsManager's credentials, device token, user name, activation and
 * registration flags, and its location and flag maps, so they can be written back later with
 * restoreTo. The constructor reads these fields from source, and restoreTo assigns them to
 * whichever manager is passed, which need not be the one given to the constructor. Plain fields
 * are assigned directly, while the access key secret goes through setSharedAccessKeySecret. The
 * two maps are held by reference, so changes made to them after the snapshot is taken also show up
 * after a restore.
 */
package com.sybemex.bsalerts.bsalerts;

import java.io.Serializable;
import java.util.HashMap;

final class NotificationsSnapshot implements Serializable
{
    final NotificationsManager manager;

    private String savedAppKey;
    private String savedSharedSecret;
    private String savedGcmProjectNumber;
    private boolean savedActivated;
    private String savedDeviceToken;
    private String savedUserName;
    private String savedAccessKeySecret;
    private String savedAccessKey;
    private boolean savedRegistered;
    private HashMap<String, StnLocation> locationsById;
    private HashMap<String, Boolean> flagsById;

    public NotificationsSnapshot(NotificationsManager manager, NotificationsManager source)
    {
        this.manager = manager;
        savedAppKey = source.appKey;
        savedSharedSecret = source.sharedSecret;
        savedGcmProjectNumber = source.gcmProjectNumber;
        savedActivated = source.activated;
        savedDeviceToken = source.deviceToken;
        savedUserName = source.userName;
        savedAccessKeySecret = source.sharedAccessKeySecret;
        savedAccessKey = source.accessKey;
        savedRegistered = source.registered;
        locationsById = source.locationsById;
        flagsById = source.flagsById;
    }

    public final void restoreTo(NotificationsManager manager)
    {
        manager.activated = savedActivated;
        manager.appKey = savedAppKey;
        manager.sharedSecret = savedSharedSecret;
        manager.gcmProjectNumber = savedGcmProjectNumber;
        manager.deviceToken = savedDeviceToken;
        manager.userName = savedUserName;
        manager.setSharedAccessKeySecret(savedAccessKeySecret);
        manager.accessKey = savedAccessKey;
        manager.registered = savedRegistered;
        manager.locationsById = locationsById;
        manager.flagsById = flagsById;
    }
}

package com.talvario.sdk.types;

/**
 * Fluent configuration: every setter returns this so calls can chain. Defaults are add friends on,
 * Facebook auto-friending on, initial location off, and listener and service class null.
 */
public class ModelConfiguration {
    private boolean enableAddFriends = true;
    private boolean sharingWithFbAutoFriends = true;
    private boolean sendUsersInitialLocation;

    /**
     * A raw Class with no bound, so any class is accepted; nothing here checks it.
     */
    private Class serviceClass;
    private TelematicsServiceListener listener = null;

    public TelematicsServiceListener getListener() {
        return listener;
    }

    public Class getServiceClass() {
        return serviceClass;
    }

    /**
     * Returns the value set by setIsFacebookAutoFriendingEnabled; the getter and setter names do
     * not match.
     */
    public boolean getSharingWithFbAutoFriendsDefault() {
        return this.sharingWithFbAutoFriends;
    }

    public boolean isAddFriendsEnabled() {
        return enableAddFriends;
    }

    public boolean isSendUsersInitialLocation() {
        return sendUsersInitialLocation;
    }

    /**
     * To enable / disable the add friends option.
     *
     * Default: true
     */
    public ModelConfiguration setEnableAddFriends(boolean enableAddFriends) {
        this.enableAddFriends = enableAddFriends;
        return this;
    }

    /**
     * FB AUTO FRIENDING - To keep AutoFriending on or off by default.
     *
     * Default: true
     */
    public ModelConfiguration setIsFacebookAutoFriendingEnabled(boolean sharingWithFbAutoFriends) {
        this.sharingWithFbAutoFriends = sharingWithFbAutoFriends;
        return this;
    }

    /**
     * Sets the telematics service listener.
     *
     * Default: null
     *
     * @param listener The listener to set
     */
    public ModelConfiguration setListener(TelematicsServiceListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Whether to send the user's initial location.
     *
     * default: false
     */
    public ModelConfiguration setSendUsersInitialLocation(boolean sendUsersInitialLocation) {
        this.sendUsersInitialLocation = sendUsersInitialLocation;
        return this;
    }

    /**
     * Sets the service class.
     *
     * @param serviceClass the service class
     */
    public ModelConfiguration setServiceClass(Class serviceClass) {
        this.serviceClass = serviceClass;
        return this;
    }
}

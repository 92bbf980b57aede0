package com.moengage.core;

/**
 * Interface fields are implicitly public static final, so these are fixed defaults shared by every
 * implementer.
 */
public interface ConfigDefault {

    /*
     ** push notification opt out value
     * @return whether push notification are opted out or not. true means opted out, false means
     * enabled. <br>
     * Default: false
     */
    boolean IS_PUSH_NOTIFICATION_OPTED_OUT = false;

    boolean PUSH_KIT_TOKEN_SENT_STATE = false;

    /*
     ** whether device is registered or not
     * @return whether device is registered or not. true means device is registered, false means
     * device is not registered. <br>
     * Default: false
     */
    boolean IS_DEVICE_REGISTERED = false;
}

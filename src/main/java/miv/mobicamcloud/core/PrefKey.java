package miv.mobicamcloud.core;

/**
 * Constant names are used as stored preference keys, so renaming one loses the values already
 * saved.
 */
public enum  PrefKey {
    TOKEN, 
    LINK_FLAG, 
    DEVICE_ID, 
    DEBUG_MENU, 
    DEBUG_DEV_SERVER, 
    BOOT_START_FLAG, 
    FIRST_SLL_CONNECT, 
    LINK_SIGN, 
    FIRST_ACTIVITY_START2, 
    SAVE_GOOD_IP, 
    SAVE_GOOD_IP_FLAG
}

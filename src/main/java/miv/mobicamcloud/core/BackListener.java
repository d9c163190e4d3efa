package miv.mobicamcloud.core;

/**
 * Has a single method, so it can be given as a lambda.
 */
public interface BackListener {
    /**
     * Takes no arguments and returns nothing.
     */
    void back();
}

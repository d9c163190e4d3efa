/*
 * Receives each message that ModuleRunner delivers; an exception thrown from it is reported back
 * as ERROR or FATAL.
 */
package miv.mobicamcloud.app;

public interface ModuleCallback {
    void onMessage(String sourceTag, MessageType msg, Object... values) throws Exception;
}

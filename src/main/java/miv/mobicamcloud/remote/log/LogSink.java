/*
 * Fire-and-forget send; whether a message gets delivered is up to the implementation.
 */
package miv.mobicamcloud.remote.log;

/**
 * A channel to the server: each call sends one message of the given type, its values given as
 * alternating keys and values.
 */
public interface LogSink {
    void send(String type, Object... values);
}

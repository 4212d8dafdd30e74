/*
 * Receives text messages tagged with one of seven types, declared from TRACE to FATAL.
 */
package org.pelviria.roastingintelligence.listener;

public interface MessageListener
{
    public enum MessageType
    {
        TRACE,
        INFO,
        SUCCESS,
        WARN,
        ERROR,
        CRITICAL,
        FATAL;

    }

    void publishMessage(MessageType type, String message);
}

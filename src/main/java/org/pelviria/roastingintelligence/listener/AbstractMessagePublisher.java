/*
 * Holds a copy-on-write list of message listeners and forwards each published message type and
 * text to every listener in list order.
 */
package org.pelviria.roastingintelligence.listener;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractMessagePublisher
{
    private final List<MessageListener> _messageListeners = new CopyOnWriteArrayList<>();


    public Collection<MessageListener> listeners()
    {
        // Returns the live list itself, so callers add or remove listeners on it directly.
        return _messageListeners;
    }

    protected void publishMessage(MessageListener.MessageType type, String message)
    {
        for (MessageListener listener : _messageListeners) {
            listener.publishMessage(type, message);
        }
    }
}

/*
 * Callback told of a channel whose settings have changed.
 */
package org.pelviria.roastingintelligence.listener;

import org.pelviria.roastingintelligence.model.Channel;

public interface ChannelConfigurationListener
{
    void settingsChanged(Channel channel);
}

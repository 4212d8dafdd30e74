/*
 * Access to a live measurement: its start date, its channels, the curve and rate-of-rise model of
 * each channel, and put for adding a value.
 */
package org.pelviria.roastingintelligence.model;

import java.util.Collection;
import java.util.Date;

public interface MeasurementModel {

	Date getStartDate();

	Collection<Channel> getChannels();

	/**
	 * Linear scan returning the first channel with that name, or null if none matches.
	 */
	default Channel getChannel(String channelName) {
		return getChannels().stream().filter(c -> c.getName().equals(channelName)).findFirst().orElse(null);
	}

	CurveModel getCurveModel(Channel channel);

	CurveModel getRorModel(Channel channel);

	void put(Channel channel, Date date, Double value);

	default Roast getCurrentReference() {
		return null;
	}
}

/*
 * Orders channels by where their names appear in a fixed name list; listed names sort by position
 * ahead of all unlisted ones, which compare equal to each other.
 */
package com.pelviria.roastingintelligence.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.pelviria.roastingintelligence.model.Channel;

public class ChannelComparator implements Comparator<Channel> {

	private List<String> channelOrder;
	
	public ChannelComparator(String[] channelOrder) {
		this.channelOrder = Arrays.asList(channelOrder);
	}
	
	public int compare(Channel o1, Channel o2) {
		int index1 = channelOrder.indexOf(o1.getName());
		int index2 = channelOrder.indexOf(o2.getName());
		if (index1 >= 0 && index2 >= 0) {
			// Both values are list positions, so the difference cannot overflow.
			return index1 - index2;
		} else if (index1 < 0 && index2 < 0) {
			return 0;
		} else if (index1 < 0) {
			return 1;
		} else {
			return -1;
		}
	}
}

// Stands in for the Phidget boards: one simulated board channel per channel class and channel (or hub port), which a run or test plugs in, sets and unplugs.
package com.phidget22;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Board {
	private static final Map<String, Board> BOARDS = new ConcurrentHashMap<>();

	private final List<Phidget> _phidgets = new CopyOnWriteArrayList<>();
	private volatile boolean _attached;
	private volatile Double _value;

	public static Board of(Class<? extends Phidget> type, int channel) {
		return of(type, -1, channel);
	}

	static Board of(Class<? extends Phidget> type, int hubPort, int channel) {
		return BOARDS.computeIfAbsent(type.getSimpleName() + "/" + hubPort + "/" + channel, k -> new Board());
	}

	public void attach() {
		_attached = true;
		_phidgets.forEach(p -> p.attached(_value));
	}

	public void detach() {
		_attached = false;
		_phidgets.forEach(Phidget::detached);
	}

	public void setValue(double value) {
		_value = value;
		if (_attached) {
			_phidgets.forEach(p -> p.changed(value));
		}
	}

	public void fail(ErrorCode code) {
		if (_attached) {
			_phidgets.forEach(p -> p.failed(code));
		}
	}

	void open(Phidget phidget) {
		_phidgets.add(phidget);
		if (_attached) {
			phidget.attached(_value);
		}
	}

	void close(Phidget phidget) {
		_phidgets.remove(phidget);
		phidget.detached();
	}
}

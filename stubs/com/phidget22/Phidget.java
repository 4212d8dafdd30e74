// Stands in for the Phidget22 library: a channel, attached while its simulated Board is plugged in.
package com.phidget22;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Phidget {
	private final List<AttachListener> _attachListeners = new CopyOnWriteArrayList<>();
	private final List<DetachListener> _detachListeners = new CopyOnWriteArrayList<>();
	private final List<ErrorListener> _errorListeners = new CopyOnWriteArrayList<>();
	private int _channel = -1;
	private int _hubPort = -1;
	private boolean _isHubPortDevice;
	private volatile boolean _attached;
	private volatile Board _board;

	public void open() throws PhidgetException {
		if (_board == null) {
			_board = Board.of(getClass(), _isHubPortDevice ? _hubPort : -1, _channel);
			_board.open(this);
		}
	}

	public void close() throws PhidgetException {
		if (_board != null) {
			_board.close(this);
			_board = null;
		}
	}

	public boolean getAttached() throws PhidgetException {
		return _attached;
	}

	public int getChannel() throws PhidgetException {
		return _channel;
	}

	public void setChannel(int channel) throws PhidgetException {
		_channel = channel;
	}

	public int getHubPort() throws PhidgetException {
		return _hubPort;
	}

	public void setHubPort(int hubPort) throws PhidgetException {
		_hubPort = hubPort;
	}

	public boolean getIsHubPortDevice() throws PhidgetException {
		return _isHubPortDevice;
	}

	public void setIsHubPortDevice(boolean isHubPortDevice) throws PhidgetException {
		_isHubPortDevice = isHubPortDevice;
	}

	/**
	 * Ignored in this stub, as is setIsRemote, so a channel attaches whatever the setting; in
	 * Phidget22 these limit it to local or network devices.
	 */
	public void setIsLocal(boolean isLocal) throws PhidgetException {
	}

	public void setIsRemote(boolean isRemote) throws PhidgetException {
	}

	public void addAttachListener(AttachListener listener) {
		_attachListeners.add(listener);
	}

	public void addDetachListener(DetachListener listener) {
		_detachListeners.add(listener);
	}

	public void addErrorListener(ErrorListener listener) {
		_errorListeners.add(listener);
	}

	protected void checkAttached() throws PhidgetException {
		if (!_attached) {
			throw new PhidgetException(ErrorCode.NOT_ATTACHED);
		}
	}

	void attached(Double value) {
		if (!_attached) {
			_attached = true;
			_attachListeners.forEach(l -> l.onAttach(new AttachEvent()));
		}
		if (value != null) {
			changed(value);
		}
	}

	void detached() {
		if (_attached) {
			_attached = false;
			_detachListeners.forEach(l -> l.onDetach(new DetachEvent()));
		}
	}

	void failed(ErrorCode code) {
		_errorListeners.forEach(l -> l.onError(new ErrorEvent(this, code)));
	}

	abstract void changed(double value);
}

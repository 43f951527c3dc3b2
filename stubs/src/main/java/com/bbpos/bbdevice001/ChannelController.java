package com.bbpos.bbdevice001;

import android.content.Context;

import com.bbpos.bbdevice.TransportLayer;

import java.util.ArrayDeque;

/**
 * Stand-in for the terminal's barcode reader (a device): start/stop report it connected and
 * disconnected; getBarcode hands over the next code put in with scan(), false when none waits.
 */
public class ChannelController {

	private final TransportLayer sink;
	private final ArrayDeque<String> codes = new ArrayDeque<String>();
	private boolean started;

	public ChannelController(Context context, TransportLayer sink) {
		this.sink = sink;
	}

	public void start() {
		started = true;
		sink.onConnected();
	}

	public void stop() {
		started = false;
		sink.onDisconnected();
	}

	public boolean getBarcode() {
		if (!started || codes.isEmpty()) {
			return false;
		}
		sink.onBarcode(codes.poll());
		return true;
	}

	/** What the scanner reads next. */
	public void scan(String code) {
		codes.add(code);
	}
}

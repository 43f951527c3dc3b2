package com.bbpos.codec;

import java.util.ArrayList;
import java.util.List;

/**
 * The frames of the command the device is sending, in arrival order: a repeat of the same code
 * is one more part of it; the controller clears it when a new command starts.
 */
final class TransmitBuffer {

	private final EmvSwipeController controller;
	private final List<Command> parts = new ArrayList<Command>();

	protected TransmitBuffer(EmvSwipeController controller) {
		this.controller = controller;
	}

	protected synchronized void record(Command command) {
		parts.add(command);
	}

	protected synchronized void clear() {
		parts.clear();
	}

	protected synchronized byte getLastCode() {
		return parts.isEmpty() ? -1 : parts.get(parts.size() - 1).getCode();
	}
}

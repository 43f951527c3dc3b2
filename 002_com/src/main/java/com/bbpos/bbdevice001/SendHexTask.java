/*
 * Runnable that checks the link and controller state and then sends a caller-supplied hex string
 * to the device as a command. Each failed check reports through the controller's onError or
 * handleNotReady and stops. The audio channel is started on demand, and the built packet is stored
 * in CommandSender.pendingCommand before it is sent.
 */
package com.bbpos.bbdevice001;

final class SendHexTask implements Runnable {
	
	private final String hexData;
	
	/**
	 * The CommandSender argument is not stored; run uses CommandSender's static fields instead.
	 */
	SendHexTask(CommandSender commandSender, String hexData) {
		this.hexData = hexData;
	}
	
	@Override
	public final void run() {
		if (CommandSender.commLink == null) {
			CommandSender.controller.onError(DeviceController.ErrorCode2.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!CommandSender.controller.isReady()) {
			CommandSender.controller.handleNotReady();
			return;
		}
		// On the audio channel, tries to start it when it is not ready; if it is still not ready
		// and nothing is pending, the task returns without any callback.
		if (CommandSender.commLink.getChannelType() == DeviceController.ChannelType.AUDIO)
			if (!CommandSender.commLink.ready && DeviceController.pendingRequest == null) {
				CommandSender.commLink.startAudioChannel();
				if (!CommandSender.commLink.ready && DeviceController.pendingRequest == null) return;
			}
		// A pending request blocks sending and is reported as CMD_NOT_SUPPORT.
		if (DeviceController.pendingRequest != null) {
			CommandSender.controller.onError(DeviceController.ErrorCode2.CMD_NOT_SUPPORT, "");
			return;
		}
		if (!HexUtil.isHexString(hexData)) {
			CommandSender.controller.onError(DeviceController.ErrorCode2.INPUT_INVALID, "Invalid HEX string");
			return;
		} else {
			// Wrap the data as a DF0A tag with a one-byte length
			String hexStr = "";
			String custom = "DF0A";
			// The length counts bytes, not hex characters, so "0102" gives 2.
			String customLength = HexUtil.intToHex(hexData.length() / 2);
			hexStr += custom + customLength + hexData;
			CommandSender.incrementTag(0);
			CommandSender.pendingCommand = new CommandPacket(CommandCodes.command103, (byte)0, (byte)0, HexUtil.hexToBytes(hexStr));
			CommandSender.commLink.sendPacket(CommandSender.pendingCommand);
			return;
		}
	}
}

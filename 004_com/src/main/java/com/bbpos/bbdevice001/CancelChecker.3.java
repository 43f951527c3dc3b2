package com.bbpos.bbdevice001;

import static com.bbpos.bbdevice001.Device.delegate;

import com.bbpos.bbdevice001.Device.ConnectionType;
import com.bbpos.bbdevice001.Device.ErrorCode;

import java.util.Hashtable;
import java.util.List;

/**
 * Builds device commands as hex TLV strings and sends them, each on its own new thread, so every
 * method returns at once and reports problems only through controller.reportError. When a delegate
 * is set, the call is passed to it or rejected instead of being built here.
 */
class CancelChecker {

	private static Device controller;

	private static CommLink link;

	/**
	 * Static, like the other flags here, so the value is shared by every instance and every worker
	 * thread.
	 */
	protected static int currentStep = -1;

	protected static String commandText = "";

	private static Packet lastCommand;
	private static Packet pendingCommand;
	private static int retryCount2;

	protected static boolean amountSet = false;
	protected static boolean isReady = false;
	protected static boolean busy = false;

	/**
	 * Written only by setPinPending and clearPinPending, just before each sends its command.
	 */
	private static boolean pinPending = false;

	private static Object lockObject;
	private static Object sendLock;
	private static Object receiveLock;
	private static Object callbackLock;

	/**
	 * Set by sendUsbSetting to 1 over USB and to 0 otherwise.
	 */
	protected int retryCount = 0;
	protected List<ApplicationEntry> applicationList = null;

	/**
	 * Sends cmd8236 with whichever of pin, pan, randomNumber, encPinKey, encDataKey and encMacKey
	 * are present, in that order. Absent keys are skipped. A null table still sends the command,
	 * with an empty parameter list.
	 */
	protected void sendPinData(final Hashtable<String, Object> pinParam) {
		new Thread(new Runnable() {
			public void run() {
				// A missing link is reported as an error, but a dropped connection only triggers
				// disconnect, with no error reported from here.
				if (link == null) {
					controller.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (!controller.isConnected()) {
					controller.disconnect();
					return;
				}

				// Over audio the link is waited on once. If it is still not ready, the call ends
				// without reporting anything.
				if (link.getConnectionType() == ConnectionType.AUDIO) {
					if (!link.audioReady && delegate == null) {
						link.waitForAudio();
						if (!link.audioReady && delegate == null) {
							return;
						}
					}
				}

				// Once a delegate is set, it gets the raw parameters and nothing is built or sent
				// on the link.
				if (delegate != null) {
					delegate.sendPinData(pinParam);
					return;
				}

				// build the TLV parameter list
				String paramList = "";

				if (pinParam != null) {
					try {
						String pan = "DF03";
						String enc_pan = "CA";

						Object pin = pinParam.get("pin");
						if (pin != null) {
							String len_hex_pin = BytesToText.encodeTagged(pin, "DF28");
							// A value that encodeTagged cannot encode (null result) aborts the
							// whole command, so the device never gets a partial list.
							if (len_hex_pin == null) {
								controller.reportError(ErrorCode.INPUT_INVALID, "");
								return;
							}
							paramList += len_hex_pin;
						}

						Object pinValue = pinParam.get("pan");
						if (pinValue != null) {
							String lenPinValueHex = BytesToText.encodeTagged(pinValue, pan);
							if (lenPinValueHex == null) {
								controller.reportError(ErrorCode.INPUT_INVALID, "");
								return;
							}
							paramList += lenPinValueHex;
						}
						Object encPanValue = pinParam.get("randomNumber");
						if (encPanValue != null) {
							String lenEncPanValueHex = BytesToText.encodeTagged(encPanValue, enc_pan);
							if (lenEncPanValueHex == null) {
								controller.reportError(ErrorCode.INPUT_INVALID, "");
								return;
							}
							paramList += lenEncPanValueHex;
						}
						Object sessionKey = pinParam.get("encPinKey");
						if (sessionKey != null) {
							String lenSessionKeyHex = BytesToText.encodeTagged(sessionKey, "DF8254");
							if (lenSessionKeyHex == null) {
								controller.reportError(ErrorCode.INPUT_INVALID, "");
								return;
							}
							paramList += lenSessionKeyHex;
						}
						Object encDataKey = pinParam.get("encDataKey");
						if (encDataKey != null) {
							String lenEncDataKeyHex = BytesToText.encodeTagged(encDataKey, "DF8255");
							if (lenEncDataKeyHex == null) {
								controller.reportError(ErrorCode.INPUT_INVALID, "");
								return;
							}
							paramList += lenEncDataKeyHex;
						}
						Object encMacKey = pinParam.get("encMacKey");
						if (encMacKey != null) {
							String lenEncMacKeyHex = BytesToText.encodeTagged(encMacKey, "DF8256");
							if (lenEncMacKeyHex == null) {
								controller.reportError(ErrorCode.INPUT_INVALID, "");
								return;
							}
							paramList += lenEncMacKeyHex;
						}
					} catch (Exception e) {
						controller.reportError(ErrorCode.INPUT_INVALID, "");
						return;
					}
				}
				// The retry counter is reset before lastCommand is replaced, so the new packet
				// starts with zero retries.
				retryCount2 = 0;
				lastCommand = new Packet(CommandCodes.cmd8236, (byte) 0x00, (byte) 0x00, BytesToText.normalize(paramList));
				link.send(lastCommand);
			}
		}).start();
	}

	protected void sendRidIndex(final Hashtable<String, String> ridRecordDict) {
		new Thread(new Runnable() {

			public void run() {
				if (link == null) {
					controller.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (!controller.isConnected()) {
					controller.disconnect();
					return;
				}

				if (link.getConnectionType() == ConnectionType.AUDIO) {
					if (!link.audioReady && delegate == null) {
						link.waitForAudio();
						if (!link.audioReady && delegate == null) {
							return;
						}
					}
				}

				if (delegate != null) {
					delegate.sendRidIndex(ridRecordDict);
					return;
				}

				// Validation runs before the null check below, so the table is checked even when
				// it ends up producing no TLVs.
				if (!BytesToText.validateParams(ridRecordDict)) {
					controller.reportError(ErrorCode.INPUT_INVALID, "Invalid input");
					return;
				}

				String paramList = "";

				if (ridRecordDict != null) {
					try {
						String rid = "DF824B";
						String index = "9F22";

						Object ridValue = ridRecordDict.get("rid");
						if (ridValue != null) {
							String lenRidValueHex = BytesToText.encodeTagged(ridValue, rid);
							if (lenRidValueHex == null) {
								controller.reportError(ErrorCode.INPUT_INVALID, "");
								return;
							}
							paramList += lenRidValueHex;
						}

						Object indexValue = ridRecordDict.get("index");
						if (indexValue != null) {
							String lenIndexValueHex = BytesToText.encodeTagged(indexValue, index);
							if (lenIndexValueHex == null) {
								controller.reportError(ErrorCode.INPUT_INVALID, "");
								return;
							}
							paramList += lenIndexValueHex;
						}
					} catch (Exception e) {
						controller.reportError(ErrorCode.INPUT_INVALID, "");
						return;
					}
				}
				retryCount2 = 0;
				lastCommand = new Packet(CommandCodes.cmd8284, (byte) 0x00, (byte) 0x00, BytesToText.normalize(paramList));
				link.send(lastCommand);
			}
		}).start();
	}

	protected void sendCapkLocation(final String capkLocation) {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (!controller.isConnected()) {
					controller.disconnect();
					return;
				}

				if (link.getConnectionType() == ConnectionType.AUDIO) {
					if (!link.audioReady && delegate == null) {
						link.waitForAudio();
						if (!link.audioReady && delegate == null) {
							return;
						}
					}
				}

				if (delegate != null) {
					delegate.sendCapkLocation(capkLocation);
					return;
				}

				// The length byte below counts bytes as characters / 2, so the location must
				// already be a hex string. For example, 10 hex characters give length 5.
				if (!BytesToText.isHex(capkLocation)) {
					controller.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
					return;
				}

				Hashtable<String, String> capk = new Hashtable<String, String>();
				capk.put("location", capkLocation);

				if (!BytesToText.validateParams(capk)) {
					controller.reportError(ErrorCode.INPUT_INVALID, "Invalid CAPK location");
					return;
				}

				String paramList = "";
				String capkLocationTag = "DF824A";

				String len_hex_capkLocation = BytesToText.toHexByte((capkLocation.length() / 2));
				String capkLocationTLV = capkLocationTag + len_hex_capkLocation + capkLocation;
				paramList += capkLocationTLV;

				retryCount2 = 0;
				lastCommand = new Packet(CommandCodes.cmd8282, (byte) 0x00, (byte) 0x00, BytesToText.normalize(paramList));
				link.send(lastCommand);
			}
		}).start();
	}

	protected void sendUsbSetting() {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (!controller.isConnected()) {
					controller.disconnect();
					return;
				}

				if (link.getConnectionType() == ConnectionType.AUDIO) {
					if (!link.audioReady && delegate == null) {
						link.waitForAudio();
						if (!link.audioReady && delegate == null) {
							return;
						}
					}
				}

				if (delegate != null) {
					delegate.sendUsbSetting();
					return;
				}

				retryCount2 = 0;
				// Over USB the payload is a single DF824A TLV carrying one byte, 00, with length
				// 1. Over any other link cmd8280 goes out with no payload. applicationList is
				// cleared on both paths.
				if (getMode() == ConnectionType.USB) {
					retryCount = 1;
					applicationList = null;
					String paramList = "";
					String usbSettingTag = "DF824A";
					String usbSetting = "00";
					String len_hex_usbSetting = BytesToText.toHexByte((usbSetting.length() / 2));
					String usbSettingTLV = usbSettingTag + len_hex_usbSetting + usbSetting;
					paramList += usbSettingTLV;
					lastCommand = new Packet(CommandCodes.cmd8280, (byte) 0x00, (byte) 0x00, BytesToText.normalize(paramList));
				} else {
					retryCount = 0;
					applicationList = null;
					lastCommand = new Packet(CommandCodes.cmd8280, (byte) 0x00, (byte) 0x00, null);
				}
				link.send(lastCommand);
			}
		}).start();
	}

	protected void sendTermConfig() {
		new Thread(new Runnable() {

			public void run() {
				if (link == null) {
					controller.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (!controller.isConnected()) {
					controller.disconnect();
					return;
				}

				if (link.getConnectionType() == ConnectionType.AUDIO) {
					if (!link.audioReady && delegate == null) {
						link.waitForAudio();
						if (!link.audioReady && delegate == null) {
							return;
						}
					}
				}

				if (delegate != null) {
					delegate.sendTermConfig();
					return;
				}

				// Only tag numbers are listed here, with no values. Each tag is 1 to 3 bytes, and
				// the list is wrapped as DF0A, a length, then the tags.
				String configData = "";

				String termOptionsTag = "D3";
				String extSharedTransportTag = "DF12";
				String merchantCategoryCodeTag = "D7";
				String merchantCustomDataTag = "D6";
				String merchantIdentifierTag = "D8";
				String mobileTemplateTag = "D9";
				String ftpTextFileTemplateTag = "DF8239";
				String ftpReceiptGraphicsTemplateTag = "DA";
				String pinTimeoutTag = "DB";
				String displayMessageTimeoutTag = "DF05";
				String displayAdditionalMessageTimeoutTag = "DF06";
				String deviceModelNameTag = "DF07";
				String debugTag = "DF31";
				String mpoTag = "DF3F";
				String t2OnlyTag = "DF40";
				String transactionTimeoutTag = "D4";
				String tlvHeadTag = "DF5D";
				String tlvFooterTag = "DF5E";
				String externalPinNumberRetryTag = "DF25";
				String encKbPinTag = "DF10";
				String forceSRED = "DF0F";
				String ftpServerTag = "DF826E";
				String tamperTimeTag = "DF8328";
				String tamperDurationTag = "DF8237";
				String realTimeClockTag = "DF08";
				String applicationSelectionFlag = "DF8349";
				String nfcOptionsTag = "DF834A";
				String voiceOptionsTag = "DF834F";
				String displayOptionsTag = "DF8363";
				String flowControlTag = "DF5F";
				String extendedLengthTag = "DF8625";
				String fromRemovalTimeoutTag = "DF8626";

				// the tags are sent as a list wrapped in a DF0A TLV
				String tagList = termOptionsTag + extSharedTransportTag + merchantCategoryCodeTag + merchantCustomDataTag + merchantIdentifierTag
						+ mobileTemplateTag + ftpTextFileTemplateTag + ftpReceiptGraphicsTemplateTag + pinTimeoutTag + displayMessageTimeoutTag
						+ displayAdditionalMessageTimeoutTag + deviceModelNameTag + debugTag + mpoTag + t2OnlyTag + transactionTimeoutTag + tlvHeadTag
						+ tlvFooterTag + externalPinNumberRetryTag + encKbPinTag + forceSRED + ftpServerTag + tamperTimeTag + tamperDurationTag
						+ realTimeClockTag + applicationSelectionFlag + nfcOptionsTag + voiceOptionsTag + displayOptionsTag + flowControlTag
						+ extendedLengthTag + fromRemovalTimeoutTag;

				// The length is the byte count of the concatenated tags (hex characters / 2). The
				// list here is 66 bytes, 132 hex characters. It is written with toHexByte, so keep
				// the list within what one byte can count.
				configData += "DF0A" + BytesToText.toHexByte((tagList.length() / 2)) + tagList;
				retryCount2 = 0;
				lastCommand = new Packet(CommandCodes.cmd8000, (byte) 0x00, (byte) 0x00, BytesToText.normalize(configData));
				link.send(lastCommand);
				// Both flags are cleared after the send. The WithFlag variant instead sets isReady
				// to true before sending.
				amountSet = false;
				isReady = false;
			}
		}).start();
	}

	/**
	 * Same cmd8000 request with a shorter, reordered tag list ending in DF8629 (58 bytes). isReady
	 * becomes true instead of false.
	 */
	protected void sendTermConfigWithFlag() {
		new Thread(new Runnable() {
			public void run() {

				if (link == null) {
					controller.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (!controller.isConnected()) {
					controller.disconnect();
					return;
				}

				if (link.getConnectionType() == ConnectionType.AUDIO) {
					if (!link.audioReady && delegate == null) {
						link.waitForAudio();
						if (!link.audioReady && delegate == null) {
							return;
						}
					}
				}

				// The delegate gets the plain sendTermConfig call, so only this non-delegate path
				// sets isReady.
				if (delegate != null) {
					delegate.sendTermConfig();
					return;
				}

				String configData = "";
				String termOptionsTag = "D3";
				String extSharedTransportTag = "DF12";
				String merchantCategoryCodeTag = "D7";
				String merchantCustomDataTag = "D6";
				String merchantIdentifierTag = "D8";
				String mobileTemplateTag = "D9";
				String ftpTextFileTemplateTag = "DF8239";
				String ftpReceiptGraphicsTemplateTag = "DA";
				String pinTimeoutTag = "DB";
				String displayMessageTimeoutTag = "DF05";
				String displayAdditionalMessageTimeoutTag = "DF06";
				String deviceModelNameTag = "DF07";
				String debugTag = "DF31";
				String mpoTag = "DF3F";
				String t2OnlyTag = "DF40";
				String transactionTimeoutTag = "D4";
				String tlvHeadTag = "DF5D";
				String tlvFooterTag = "DF5E";
				String externalPinNumberRetryTag = "DF25";
				String encKbPinTag = "DF10";
				String forceSRED = "DF0F";
				String ftpServerTag = "DF826E";
				String tamperTimeTag = "DF8328";
				String tamperDurationTag = "DF8237";
				String realTimeClockTag = "DF08";
				String applicationSelectionFlag = "DF8349";
				String selectAppDataTag = "DF834A";
				String voiceOptionsTag = "DF834F";
				String enableL2AppSelectMenuFail = "DF8629";

				// the tags are sent as a list wrapped in a DF0A TLV
				String tagList = termOptionsTag + extSharedTransportTag + merchantCategoryCodeTag + merchantCustomDataTag + merchantIdentifierTag
						+ mobileTemplateTag + ftpTextFileTemplateTag + ftpReceiptGraphicsTemplateTag + pinTimeoutTag + displayMessageTimeoutTag
						+ displayAdditionalMessageTimeoutTag + deviceModelNameTag + debugTag + mpoTag + t2OnlyTag + transactionTimeoutTag + tlvHeadTag
						+ tlvFooterTag + externalPinNumberRetryTag + encKbPinTag + forceSRED + ftpServerTag + tamperTimeTag + tamperDurationTag
						+ applicationSelectionFlag + selectAppDataTag + realTimeClockTag + voiceOptionsTag + enableL2AppSelectMenuFail;

				configData += "DF0A" + BytesToText.toHexByte((tagList.length() / 2)) + tagList;
				retryCount2 = 0;
				// Set before the packet is sent, so the flag is already true when the command goes
				// out.
				isReady = true;
				lastCommand = new Packet(CommandCodes.cmd8000, (byte) 0x00, (byte) 0x00, BytesToText.normalize(configData));
				link.send(lastCommand);
				amountSet = false;
			}
		}).start();
	}

	/**
	 * Sends the same cmd822E with no payload as setPinPending. The only difference is the
	 * pinPending value set just before the send.
	 */
	protected void clearPinPending() {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (!controller.isConnected()) {
					controller.disconnect();
					return;
				}

				if (link.getConnectionType() == ConnectionType.AUDIO) {
					if (!link.audioReady && delegate == null) {
						link.waitForAudio();
						if (!link.audioReady && delegate == null) {
							return;
						}
					}
				}

				if (delegate != null) {
					delegate.clearPinPending();
					return;
				}

				pinPending = false;
				retryCount2 = 0;
				lastCommand = new Packet(CommandCodes.cmd822E, (byte) 0x00, (byte) 0x00, null);
				link.send(lastCommand);
			}
		}).start();
	}

	/**
	 * Mirror of clearPinPending: sets pinPending to true, then sends cmd822E.
	 */
	protected void setPinPending() {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (!controller.isConnected()) {
					controller.disconnect();
					return;
				}

				if (link.getConnectionType() == ConnectionType.AUDIO) {
					if (!link.audioReady && delegate == null) {
						link.waitForAudio();
						if (!link.audioReady && delegate == null) {
							return;
						}
					}
				}

				if (delegate != null) {
					delegate.setPinPending();
					return;
				}

				pinPending = true;
				retryCount2 = 0;
				lastCommand = new Packet(CommandCodes.cmd822E, (byte) 0x00, (byte) 0x00, null);
				link.send(lastCommand);
			}
		}).start();
	}

	/**
	 * Wraps the caller's hex string unchanged in one DF24 TLV for cmd828A. For example, "1234" is
	 * 2 bytes, so its length is 2.
	 */
	protected void sendHexField(final String data) {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (!controller.isConnected()) {
					controller.disconnect();
					return;
				}

				if (link.getConnectionType() == ConnectionType.AUDIO) {
					if (!link.audioReady && delegate == null) {
						link.waitForAudio();
						if (!link.audioReady && delegate == null) {
							return;
						}
					}
				}

				if (delegate != null) {
					delegate.sendHexField(data);
					return;
				}

				if (!BytesToText.isHex(data)) {
					controller.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
					return;
				}

				String paramList = "";
				String customDataTag = "DF24";

				String customData = data;

				String len_hex_customData = BytesToText.toHexByte((customData.length() / 2));
				String customDataTLV = customDataTag + len_hex_customData + customData;
				paramList += customDataTLV;

				retryCount2 = 0;
				lastCommand = new Packet(CommandCodes.cmd828A, (byte) 0x00, (byte) 0x00, BytesToText.normalize(paramList));
				link.send(lastCommand);
			}
		}).start();
	}

	protected void sendStatusRequest() {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (!controller.isConnected()) {
					controller.disconnect();
					return;
				}

				if (link.getConnectionType() == ConnectionType.AUDIO) {
					if (!link.audioReady && delegate == null) {
						link.waitForAudio();
						if (!link.audioReady && delegate == null) {
							return;
						}
					}
				}

				if (delegate != null) {
					delegate.sendStatusRequest();
					return;
				}

				retryCount2 = 0;
				lastCommand = new Packet(CommandCodes.cmd8288, (byte) 0x00, (byte) 0x00, null);
				link.send(lastCommand);
			}
		}).start();
	}

	protected void sendSummaryRequest() {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (!controller.isConnected()) {
					controller.disconnect();
					return;
				}

				if (link.getConnectionType() == ConnectionType.AUDIO) {
					if (!link.audioReady && delegate == null) {
						link.waitForAudio();
						if (!link.audioReady && delegate == null) {
							return;
						}
					}
				}

				if (delegate != null) {
					delegate.sendSummaryRequest();
					return;
				}

				// Requests five tags (DF05, DF06, DF07, D8, DF31), 9 bytes in all, wrapped in DF0A
				// like the terminal configuration list.
				String paramList = "";
				String applicationIdentifierTag = "DF05";
				String applicationLabelTag = "DF06";
				String applicationPreferredNameTag = "DF07";
				String certificateAuthorityPublicKeyIndexTag = "D8";
				String applicationVersionTag = "DF31";

				String allTlv = applicationIdentifierTag + applicationLabelTag + applicationPreferredNameTag + certificateAuthorityPublicKeyIndexTag +
						applicationVersionTag;

				String len_hex_allTlv = BytesToText.toHexByte((allTlv.length() / 2));
				String allTlvTLV = "DF0A" + len_hex_allTlv + allTlv;

				paramList += allTlvTLV;

				retryCount2 = 0;
				lastCommand = new Packet(CommandCodes.cmd8238, (byte) 0x00, (byte) 0x00, BytesToText.normalize(paramList));
				link.send(lastCommand);
			}
		}).start();
	}

	/**
	 * Unsupported when a delegate is set. Only the converted "tsk" value forms the payload. The
	 * tkek, tcmack and keyBundle values are kept in the static fields below and are not sent here.
	 */
	protected void sendKeyBundle(final Hashtable<String, Object> keyBundleHT) {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (!controller.isConnected()) {
					controller.disconnect();
					return;
				}

				if (link.getConnectionType() == ConnectionType.AUDIO) {
					if (!link.audioReady && delegate == null) {
						link.waitForAudio();
						if (!link.audioReady && delegate == null) {
							return;
						}
					}
				}

				if (delegate != null) {
					controller.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
					return;
				}

				String paramList = "";

				lockObject = keyBundleHT.get("tsk");
				String kbpk = BytesToText.toBytes(lockObject, byte[].class);
				// If the conversion gives null, the command still goes out, with an empty payload.
				if (kbpk == null) {
					kbpk = "";
				}

				sendLock = keyBundleHT.get("tkek");
				receiveLock = keyBundleHT.get("tcmack");
				callbackLock = keyBundleHT.get("keyBundle");

				paramList += kbpk;

				retryCount2 = 0;
				lastCommand = new Packet(CommandCodes.cmd8C32, (byte) 0x00, (byte) 0x00, BytesToText.normalize(paramList));
				link.send(lastCommand);
			}
		}).start();

	}

	/**
	 * With all three of index, encSK and kcv present, sends cmd8306 with DF47, DF4A and DF4B.
	 * Otherwise sends cmd8046 with whichever of encDataKey, encPinKey, encMacKey and data are
	 * present, in that order.
	 */
	protected void sendEncryptedKeys(final Hashtable<String, String> keys) {
		new Thread(new Runnable() {
			public void run() {
				if (link == null) {
					controller.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (!controller.isConnected()) {
					controller.disconnect();
					return;
				}

				if (link.getConnectionType() == ConnectionType.AUDIO) {
					if (!link.audioReady && delegate == null) {
						link.waitForAudio();
						if (!link.audioReady && delegate == null) {
							return;
						}
					}
				}

				if (delegate != null) {
					controller.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
					return;
				}

				String command = "";
				// The keys must all be present for this branch to be taken. A missing one routes
				// the call to the cmd8046 form rather than reporting an error.
				if (keys.containsKey("index") && keys.containsKey("encSK") && keys.containsKey("kcv")) {

					if (keys != null) {
						try {
							String index = "DF47";
							String encSK = "DF4A";
							String kcv = "DF4B";

							Object dukptKsnValue = keys.get("index");
							if (dukptKsnValue != null) {
								String lenDukptKsnValueHex = BytesToText.encodeTagged(dukptKsnValue, index);
								if (lenDukptKsnValueHex == null) {
									controller.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								command += lenDukptKsnValueHex;
							}

							Object dukptPekValue = keys.get("encSK");
							if (dukptPekValue != null) {
								String lenDukptPekValueHex = BytesToText.encodeTagged(dukptPekValue, encSK);
								if (lenDukptPekValueHex == null) {
									controller.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								command += lenDukptPekValueHex;
							}
							Object kcvValue = keys.get("kcv");
							if (kcvValue != null) {
								String lenKcvValueHex = BytesToText.encodeTagged(kcvValue, kcv);
								if (lenKcvValueHex == null) {
									controller.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								command += lenKcvValueHex;
							}
						} catch (Exception e) {
							controller.reportError(ErrorCode.INPUT_INVALID, "");
							return;
						}
					}
					retryCount2 = 0;
					lastCommand = new Packet(CommandCodes.cmd8306, (byte) 0x00, (byte) 0x00, BytesToText.normalize(command));
					link.send(lastCommand);

				} else {
					String encDataKeyTag = "DF8255";
					String encMacKeyTag = "DF8256";
					String encPinKeyTag = "DF8254";
					String dataTag = "DF827D";

					if (keys != null) {
						try {
							Object encDataKey = keys.get("encDataKey");
							if (encDataKey != null) {
								String lenEncDataKeyHex = BytesToText.encodeTagged(encDataKey, encDataKeyTag);
								if (lenEncDataKeyHex == null) {
									controller.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								command += lenEncDataKeyHex;
							}
							Object encPinKey = keys.get("encPinKey");
							if (encPinKey != null) {
								String lenEncPinKeyHex = BytesToText.encodeTagged(encPinKey, encPinKeyTag);
								if (lenEncPinKeyHex == null) {
									controller.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								command += lenEncPinKeyHex;
							}
							Object encMacKey = keys.get("encMacKey");
							if (encMacKey != null) {
								String lenEncMacKeyHex = BytesToText.encodeTagged(encMacKey, encMacKeyTag);
								if (lenEncMacKeyHex == null) {
									controller.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								command += lenEncMacKeyHex;
							}
							Object data = keys.get("data");
							if (data != null) {
								String lenDataHex = BytesToText.encodeTagged(data, dataTag);
								if (lenDataHex == null) {
									controller.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								command += lenDataHex;
							}
						} catch (Exception e) {
							controller.reportError(ErrorCode.INPUT_INVALID, "");
							return;
						}

					}
					retryCount2 = 0;
					lastCommand = new Packet(CommandCodes.cmd8046, (byte) 0x00, (byte) 0x00, BytesToText.normalize(command));
					link.send(lastCommand);
				}

			}
		}).start();
	}

	/**
	 * Sends the caller's hex string as it is, without a Packet or command code. Null, empty and
	 * non-hex input each get their own error message.
	 */
	protected void sendVendorToken(final String data) {
		new Thread(new Runnable() {
			public void run() {

				if (link == null) {
					controller.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (!controller.isConnected()) {
					controller.disconnect();
					return;
				}

				if (link.getConnectionType() == ConnectionType.AUDIO) {
					if (!link.audioReady && delegate == null) {
						link.waitForAudio();
						if (!link.audioReady && delegate == null) {
							return;
						}
					}
				}

				if (delegate != null) {
					controller.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
					return;
				}

				if (data == null) {
					controller.reportError(ErrorCode.INPUT_INVALID, "Vendor Token is null");
					return;
				}
				if (data.equalsIgnoreCase("")) {
					controller.reportError(ErrorCode.INPUT_INVALID, "Vendor Token is empty");
					return;
				}

				if (!BytesToText.isHex(data)) {
					controller.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
					return;
				}

				retryCount2 = 0;
				// Cleared rather than left holding the previous packet, since this send has no
				// Packet to keep.
				lastCommand = null;
				link.send(data);
			}
		}).start();

	}
}

package com.bbpos.bbdevice001;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.VASMerchantConfig;
import java.util.Hashtable;
import java.util.List;

// Senders for device commands. Most of them build a TLV payload from the given parameters
// before sending it over the comm link.
class CancelChecker {

	/**
	 * These are static and so shared by every instance. The senders read them from worker threads.
	 */
	private static CommLink link;
	private static Device controller;

	protected static int currentStep = -1;
	protected static String commandText = "";
	private static ApduCommand lastCommand;
	private static ApduCommand pendingCommand;

	private static int retryCount2;

	protected static boolean amountSet = false;

	private static String[] errorNames;
	private static int maxRetries;
	private static int timeoutMs;

	private static Hashtable<Integer, String> lastResult;

	protected int retryCount = 0;

	/**
	 * Validates and packs the NFC/VAS settings into one cmd8260 payload on a new thread. Any
	 * invalid field reports INPUT_INVALID and stops before anything is sent, so the device never
	 * gets a partial config. Keys absent from the table are left out of the payload.
	 */
	protected void setNfcVasConfig(final Hashtable<String, Object> vasConfig) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The checks run in a fixed order: comm link, controller readiness, audio startup,
				// then proxy. The same sequence opens every sender in this class.
				if (link == null) {
					controller.reportError(Device.ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.isReady()) {
					controller.reportNotReady();
					return;
				}
				boolean connectionReady = true;
				// Only the audio link needs starting; other connection types count as ready.
				// startAudio is tried once, and if audio still hasn't started the method ends
				// without sending.
				if (link.getConnectionType() == Device.ConnectionType.AUDIO) {
					connectionReady = false;
					if (link.audioStarted || Device.proxy != null) {
						connectionReady = true;
					} else {
						link.startAudio();
						if (link.audioStarted || Device.proxy != null) {
							connectionReady = true;
						}
					}
				}

				if (connectionReady) {
					// Commands built here aren't passed through a proxy. With one set, the call
					// reports CMD_NOT_SUPPORT instead.
					if (Device.proxy != null) {
						controller.reportError(Device.ErrorCode.CMD_NOT_SUPPORT, "");
						return;
					}

					// command parameters
					String commandTlvHex = "";

					try {
						Object obj = null;

						obj = vasConfig.get("nfcCardDetectionTimeout");
						if (obj != null) {
							Object objToAdd = obj;
							String hexFromTlv = null;
							hexFromTlv = HexUtil.toTlvHex(objToAdd, "DF60");
							if (hexFromTlv == null) {
								controller.reportError(Device.ErrorCode.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += hexFromTlv;
							}
						}
						// Holds the decoded nfcOperationMode TLV so the vasTerminalMode check
						// below can read it. It stays null when nfcOperationMode is absent.
						List<TreeNode> root = null;
						obj = vasConfig.get("nfcOperationMode");
						if (obj != null) {
							Object objToAdd = obj;
							String hexFromTlv = null;
							hexFromTlv = HexUtil.toTlvHex(objToAdd, "DF8361");
							if (hexFromTlv == null) {
								controller.reportError(Device.ErrorCode.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += hexFromTlv;
								root = TlvUtil.decodeTlvList(hexFromTlv);
							}
						}
						obj = vasConfig.get("vasTerminalMode");
						if (obj != null) {
							Object objToAdd = obj;
							String hexFromTlv = null;
							hexFromTlv = HexUtil.toTlvHex(objToAdd, "DF8610");
							if (hexFromTlv == null) {
								controller.reportError(Device.ErrorCode.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += hexFromTlv;
							}
							// If vasTerminalMode is given without nfcOperationMode, root is still
							// null and root.size() throws. The catch turns that, or a value that
							// isn't a VasTerminalMode, into INPUT_INVALID. The vasTerminalMode TLV
							// has already been appended by then, but nothing is sent.
							try {
								Device.VasTerminalMode mode = (Device.VasTerminalMode)obj;
								if (root.size() > 0) {
									// The first decoded node's path is read as a base-16 number.
									// Operation mode 0 rejects the DUAL, SINGLE and PAYMENT
									// terminal modes.
									int opMode = Integer.parseInt(root.get(0).path, 16);
									if (opMode == 0) {
										if (mode == Device.VasTerminalMode.DUAL || mode == Device.VasTerminalMode.SINGLE || mode == Device.VasTerminalMode.PAYMENT) {
											controller.reportError(Device.ErrorCode.INPUT_INVALID, "Invalid vasTerminalMode");
											return;
										}
									}
								}
							} catch (Exception e) {
								controller.reportError(Device.ErrorCode.INPUT_INVALID, "");
								return;
							}

						}

						obj = vasConfig.get("vasMerchantConfigs");
						if (obj != null) {
							// An element that isn't a VASMerchantConfig fails the cast at
							// configs.get and lands in the outer catch as INPUT_INVALID.
							List<VASMerchantConfig> configs = (List<VASMerchantConfig>)obj;
							int i = 0;
							// At most 200 merchant configs are encoded. Entries past index 199 are
							// left out without an error.
							while (i < configs.size() && i < 200) {
								String protocolModeTlv = "";
								String merchantTlv = "";
								String indexTlv = "";
								String urlTlv = "";
								String filterTlv = "";
								String contentTlvHex = "";

								VASMerchantConfig localVASMerchantConfig = configs.get(i);
								// Each entry needs a protocolMode and a non-empty merchantID, and
								// URL mode also needs a non-empty url. Otherwise url and filter
								// are optional.
								if (localVASMerchantConfig.protocolMode != null) {
									protocolModeTlv = HexUtil.toTlvHex(localVASMerchantConfig.protocolMode, "DF8620");
									if (protocolModeTlv == null) {
										controller.reportError(Device.ErrorCode.INPUT_INVALID, "Invalid protocolMode");
										return;
									} else {
										contentTlvHex += protocolModeTlv;
										if (localVASMerchantConfig.protocolMode == BBDeviceController.VASProtocolMode.URL && (localVASMerchantConfig.url == null || localVASMerchantConfig.url.equals(""))) {
											controller.reportError(Device.ErrorCode.INPUT_INVALID, "Missing url");
											return;
										}
									}
								} else {
									controller.reportError(Device.ErrorCode.INPUT_INVALID, "Missing protocolMode");
									return;
								}

								if (localVASMerchantConfig.merchantID != null && !localVASMerchantConfig.merchantID.equalsIgnoreCase("")) {
									merchantTlv = HexUtil.toTlvHex((Object) localVASMerchantConfig.merchantID, "DF8611");
									if (merchantTlv == null) {
										controller.reportError(Device.ErrorCode.INPUT_INVALID, "Invalid merchantID");
										return;
									} else {
										contentTlvHex += merchantTlv;
										// The index is 1-based and follows list position, so the
										// first entry gets 1.
										indexTlv = HexUtil.toTlvHex(Integer.valueOf(i + 1), "DF861A");
										if (indexTlv == null) {
											controller.reportError(Device.ErrorCode.INPUT_INVALID, "Invalid index");
											return;
										} else {
											contentTlvHex += indexTlv;
											if (localVASMerchantConfig.url != null && !localVASMerchantConfig.url.equalsIgnoreCase("")) {
												urlTlv = HexUtil.toTlvHex((Object) localVASMerchantConfig.url, "DF8612");
												if (urlTlv == null) {
													controller.reportError(Device.ErrorCode.INPUT_INVALID, "Invalid url");
													return;
												} else {
													contentTlvHex += urlTlv;
												}
											}

											if (localVASMerchantConfig.filter != null && !localVASMerchantConfig.filter.equalsIgnoreCase("")) {
												filterTlv = HexUtil.toTlvHex((Object) localVASMerchantConfig.filter, "DF8613");
												if (filterTlv == null) {
													controller.reportError(Device.ErrorCode.INPUT_INVALID, "Invalid filter");
													return;
												} else {
													contentTlvHex += filterTlv;
												}
											}

											// Each merchant is wrapped in its own E6 TLV. Its
											// length is in bytes, half the hex character count: 20
											// hex chars of content give a length of 10. Inside it
											// the order is protocol mode, merchant ID, index, url,
											// filter.
											if (!contentTlvHex.equalsIgnoreCase("")) {
												commandTlvHex += "E6";
												commandTlvHex += HexUtil.lengthToHex(contentTlvHex.length() / 2);
												commandTlvHex += contentTlvHex;
											}
										}
									}
								} else {
									controller.reportError(Device.ErrorCode.INPUT_INVALID, "Missing merchantID");
									return;
								}
								i++;
							}
						}
					} catch (Exception e) {
						controller.reportError(Device.ErrorCode.INPUT_INVALID, "");
						return;
					}

					// Every sender resets retryCount2 and stores the new command in lastCommand
					// just before sending, so each command starts with a fresh count.
					retryCount2 = 0;
					lastCommand = new ApduCommand(CommandCode.cmd8260, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(commandTlvHex));
					link.send(lastCommand);
					return;
				}
			}
		}).start();
	}

	/**
	 * All three keys are optional. With none set, the cmd8104 payload is empty hex.
	 */
	protected void setPinEntryConfig(final Hashtable<String, Object> pinEntryConfig) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (link == null) {
					controller.reportError(Device.ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.isReady()) {
					controller.reportNotReady();
					return;
				}
				boolean connectionReady = true;
				if (link.getConnectionType() == Device.ConnectionType.AUDIO) {
					connectionReady = false;
					if (link.audioStarted || Device.proxy != null) {
						connectionReady = true;
					} else {
						link.startAudio();
						if (link.audioStarted || Device.proxy != null) {
							connectionReady = true;
						}
					}
				}

				if (connectionReady) {
					if (Device.proxy != null) {
						controller.reportError(Device.ErrorCode.CMD_NOT_SUPPORT, "");
						return;
					}

					// command parameters
					String commandTlvHex = "";

					try {
						Object obj = null;

						obj = pinEntryConfig.get("pinEntryTimeout");
						if (obj != null) {
							Object objToAdd = obj;
							String hexFromTlv = null;
							hexFromTlv = HexUtil.toTlvHex(objToAdd, "DF61");
							if (hexFromTlv == null) {
								controller.reportError(Device.ErrorCode.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += hexFromTlv;
							}
						}
						obj = pinEntryConfig.get("randomNumber");
						if (obj != null) {
							Object objToAdd = obj;
							String hexFromTlv = null;
							hexFromTlv = HexUtil.toTlvHex(objToAdd, "CA");
							if (hexFromTlv == null) {
								controller.reportError(Device.ErrorCode.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += hexFromTlv;
							}
						}
						obj = pinEntryConfig.get("pan");
						if (obj != null) {
							Object objToAdd = obj;
							String hexFromTlv = null;
							hexFromTlv = HexUtil.toTlvHex(objToAdd, "DF03");
							if (hexFromTlv == null) {
								controller.reportError(Device.ErrorCode.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += hexFromTlv;
							}
						}
					} catch (Exception e) {
						controller.reportError(Device.ErrorCode.INPUT_INVALID, "");
						return;
					}

					retryCount2 = 0;
					lastCommand = new ApduCommand(CommandCode.cmd8104, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(commandTlvHex));
					link.send(lastCommand);
					return;
				}
			}
		}).start();
	}

	/**
	 * Both keys are optional. With neither set, the cmd8108 payload is empty hex.
	 */
	protected void setReceiptConfig(final Hashtable<String, Object> receiptConfig) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (link == null) {
					controller.reportError(Device.ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.isReady()) {
					controller.reportNotReady();
					return;
				}
				boolean connectionReady = true;
				if (link.getConnectionType() == Device.ConnectionType.AUDIO) {
					connectionReady = false;
					if (link.audioStarted || Device.proxy != null) {
						connectionReady = true;
					} else {
						link.startAudio();
						if (link.audioStarted || Device.proxy != null) {
							connectionReady = true;
						}
					}
				}

				if (connectionReady) {
					if (Device.proxy != null) {
						controller.reportError(Device.ErrorCode.CMD_NOT_SUPPORT, "");
						return;
					}

					// command parameters
					String commandTlvHex = "";

					try {
						Object obj = null;

						obj = receiptConfig.get("numOfReceipt");
						if (obj != null) {
							Object objToAdd = obj;
							String hexFromTlv = null;
							hexFromTlv = HexUtil.toTlvHex(objToAdd, "DF19");
							if (hexFromTlv == null) {
								controller.reportError(Device.ErrorCode.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += hexFromTlv;
							}
						}
						obj = receiptConfig.get("reprintTimeout");
						if (obj != null) {
							Object objToAdd = obj;
							String hexFromTlv = null;
							hexFromTlv = HexUtil.toTlvHex(objToAdd, "DF62");
							if (hexFromTlv == null) {
								controller.reportError(Device.ErrorCode.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += hexFromTlv;
							}
						}
					} catch (Exception e) {
						controller.reportError(Device.ErrorCode.INPUT_INVALID, "");
						return;
					}

					retryCount2 = 0;
					lastCommand = new ApduCommand(CommandCode.cmd8108, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(commandTlvHex));
					link.send(lastCommand);
					return;
				}
			}
		}).start();
	}

	protected void setNfcRemovalTimeout(final Hashtable<String, Object> config) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (link == null) {
					controller.reportError(Device.ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.isReady()) {
					controller.reportNotReady();
					return;
				}
				boolean connectionReady = true;
				if (link.getConnectionType() == Device.ConnectionType.AUDIO) {
					connectionReady = false;
					if (link.audioStarted || Device.proxy != null) {
						connectionReady = true;
					} else {
						link.startAudio();
						if (link.audioStarted || Device.proxy != null) {
							connectionReady = true;
						}
					}
				}

				if (connectionReady) {
					if (Device.proxy != null) {
						controller.reportError(Device.ErrorCode.CMD_NOT_SUPPORT, "");
						return;
					}

					// command parameters
					String commandTlvHex = "";

					try {
						Object obj = null;

						obj = config.get("nfcCardRemovalTimeout");
						if (obj != null) {
							Object objToAdd = obj;
							String hexFromTlv = null;
							// DF60 is the same tag setNfcVasConfig uses for
							// nfcCardDetectionTimeout. The command code, cmd8262 here and cmd8260
							// there, tells the two apart.
							hexFromTlv = HexUtil.toTlvHex(objToAdd, "DF60");
							if (hexFromTlv == null) {
								controller.reportError(Device.ErrorCode.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += hexFromTlv;
							}
						}
					} catch (Exception e) {
						controller.reportError(Device.ErrorCode.INPUT_INVALID, "");
						return;
					}

					retryCount2 = 0;
					lastCommand = new ApduCommand(CommandCode.cmd8262, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(commandTlvHex));
					link.send(lastCommand);
					return;
				}
			}
		}).start();
	}

	/**
	 * Sends cmd8004 with no data. It runs on its own thread, so the caller returns before the
	 * checks or the send happen, and any failure arrives through controller callbacks.
	 */
	protected void sendCancelOperation() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (link == null) {
					controller.reportError(Device.ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.isReady()) {
					controller.reportNotReady();
					return;
				}
				boolean connectionReady = true;
				if (link.getConnectionType() == Device.ConnectionType.AUDIO) {
					connectionReady = false;
					if (link.audioStarted || Device.proxy != null) {
						connectionReady = true;
					} else {
						link.startAudio();
						if (link.audioStarted || Device.proxy != null) {
							connectionReady = true;
						}
					}
				}

				if (connectionReady) {
					if (Device.proxy != null) {
						controller.reportError(Device.ErrorCode.CMD_NOT_SUPPORT, "");
						return;
					}

					retryCount2 = 0;
					lastCommand = new ApduCommand(CommandCode.cmd8004, (byte) 0x00, (byte) 0x00, null);
					link.send(lastCommand);
					return;
				}
			}
		}).start();
	}

	/**
	 * Sends cmd8312 with no data, on its own thread like sendCancelOperation.
	 */
	protected void sendStopPolling() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (link == null) {
					controller.reportError(Device.ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.isReady()) {
					controller.reportNotReady();
					return;
				}
				boolean connectionReady = true;
				if (link.getConnectionType() == Device.ConnectionType.AUDIO) {
					connectionReady = false;
					if (link.audioStarted || Device.proxy != null) {
						connectionReady = true;
					} else {
						link.startAudio();
						if (link.audioStarted || Device.proxy != null) {
							connectionReady = true;
						}
					}
				}

				if (connectionReady) {
					if (Device.proxy != null) {
						controller.reportError(Device.ErrorCode.CMD_NOT_SUPPORT, "");
						return;
					}

					retryCount2 = 0;
					lastCommand = new ApduCommand(CommandCode.cmd8312, (byte) 0x00, (byte) 0x00, null);
					link.send(lastCommand);
					return;
				}
			}
		}).start();
	}

	/**
	 * Unlike the other senders, this runs on the calling thread. The checks, any startAudio
	 * attempt and the send all happen before it returns.
	 */
	protected void sendEndSession() {
		if (link == null) {
			controller.reportError(Device.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!controller.isReady()) {
			controller.reportNotReady();
			return;
		}
		boolean connectionReady = true;
		if (link.getConnectionType() == Device.ConnectionType.AUDIO) {
			connectionReady = false;
			if (link.audioStarted || Device.proxy != null) {
				connectionReady = true;
			} else {
				link.startAudio();
				if (link.audioStarted || Device.proxy != null) {
					connectionReady = true;
				}
			}
		}

		if (connectionReady) {
			if (Device.proxy != null) {
				controller.reportError(Device.ErrorCode.CMD_NOT_SUPPORT, "");
				return;
			}

			retryCount2 = 0;
			lastCommand = new ApduCommand(CommandCode.cmd802A, (byte) 0x00, (byte) 0x00, null);
			link.send(lastCommand);
			return;
		}
	}

	protected void setCapkData(final CommandRequest capk) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (link == null) {
					controller.reportError(Device.ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.isReady()) {
					controller.reportNotReady();
					return;
				}
				boolean connectionReady = true;
				if (link.getConnectionType() == Device.ConnectionType.AUDIO) {
					connectionReady = false;
					if (link.audioStarted || Device.proxy != null) {
						connectionReady = true;
					} else {
						link.startAudio();
						if (link.audioStarted || Device.proxy != null) {
							connectionReady = true;
						}
					}
				}

				if (connectionReady) {
					if (Device.proxy != null) {
						// With a proxy set, the CAPK is forwarded as a raw string before the
						// format and checksum checks below. Those checks apply only to the direct
						// link.
						String raw = ParamConverter.toRawString(capk);
						Device.proxy.forward(raw);
						return;
					}

					if (!HexUtil.isValidCapk(capk)) {
						controller.reportError(Device.ErrorCode.INPUT_INVALID, "Invalid input. CAPK format error");
						return;
					}

					// The supplied checksum must match the one computed from the CAPK fields,
					// ignoring case. A mismatch stops before any TLV is built.
					if (!(HexUtil.computeChecksum(capk).equalsIgnoreCase(capk.checksum))) {
						controller.reportError(Device.ErrorCode.INPUT_INVALID, "Invalid input. CAPK checksum error");
						return;
					}

					// command parameters
					String commandTlvHex = "";

					// The TLV order is fixed: checksum, modulus, index, algorithm, exponent, hash
					// indicator, RID. Null fields are skipped here rather than rejected.
					try {
						String checksum = capk.checksum;
						if (checksum != null) {
							String hexFromTlv = null;
							hexFromTlv = HexUtil.toTlvHex((Object) checksum, "DF824F");
							checksum = hexFromTlv;
							if (checksum == null) {
								controller.reportError(Device.ErrorCode.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += checksum;
							}
						}

						String modulus = capk.modulus;
						if (modulus != null) {
							String hexFromTlv = null;
							hexFromTlv = HexUtil.toTlvHex((Object) modulus, "DF824D");
							modulus = hexFromTlv;
							if (modulus == null) {
								controller.reportError(Device.ErrorCode.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += modulus;
							}
						}

						String caPublicKeyIndex = capk.caPublicKeyIndex;
						if (caPublicKeyIndex != null) {
							String hexFromTlv = null;
							hexFromTlv = HexUtil.toTlvHex((Object) caPublicKeyIndex, "9F22");
							caPublicKeyIndex = hexFromTlv;
							if (caPublicKeyIndex == null) {
								controller.reportError(Device.ErrorCode.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += caPublicKeyIndex;
							}
						}

						String algorithmIndicator = capk.algorithmIndicator;
						if (algorithmIndicator != null) {
							String hexFromTlv = null;
							hexFromTlv = HexUtil.toTlvHex((Object) algorithmIndicator, "DF824A");
							algorithmIndicator = hexFromTlv;
							if (algorithmIndicator == null) {
								controller.reportError(Device.ErrorCode.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += algorithmIndicator;
							}
						}

						String exponent = capk.exponent;
						if (exponent != null) {
							String hexFromTlv = null;
							hexFromTlv = HexUtil.toTlvHex((Object) exponent, "DF824E");
							exponent = hexFromTlv;
							if (exponent == null) {
								controller.reportError(Device.ErrorCode.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += exponent;
							}
						}

						String hashIndicator = capk.hashIndicator;
						if (hashIndicator != null) {
							String hexFromTlv = null;
							hexFromTlv = HexUtil.toTlvHex((Object) hashIndicator, "DF824B");
							hashIndicator = hexFromTlv;
							if (hashIndicator == null) {
								controller.reportError(Device.ErrorCode.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += hashIndicator;
							}
						}

						String rid = capk.rid;
						if (rid != null) {
							String hexFromTlv = null;
							hexFromTlv = HexUtil.toTlvHex((Object) rid, "DF8250");
							rid = hexFromTlv;
							if (rid == null) {
								controller.reportError(Device.ErrorCode.INPUT_INVALID, "");
								return;
							} else {
								commandTlvHex += rid;
							}
						}
					} catch (Exception e) {
						controller.reportError(Device.ErrorCode.INPUT_INVALID, "");
						return;
					}

					retryCount2 = 0;
					lastCommand = new ApduCommand(CommandCode.cmd8286, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(commandTlvHex));
					link.send(lastCommand);
					return;
				}
			}
		}).start();
	}

	/**
	 * appIndex is required. Every other key is optional, but each one present must be hex. The
	 * payload goes out through sendTagsHex rather than a directly built ApduCommand.
	 */
	protected void setAidConfig(final Hashtable<String, String> aidConfig) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (link == null) {
					controller.reportError(Device.ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!controller.isReady()) {
					controller.reportNotReady();
					return;
				}
				boolean connectionReady = true;
				if (link.getConnectionType() == Device.ConnectionType.AUDIO) {
					connectionReady = false;
					if (link.audioStarted || Device.proxy != null) {
						connectionReady = true;
					} else {
						link.startAudio();
						if (link.audioStarted || Device.proxy != null) {
							connectionReady = true;
						}
					}
				}

				if (connectionReady) {
					if (Device.proxy != null) {
						controller.reportError(Device.ErrorCode.CMD_NOT_SUPPORT, "");
						return;
					}

					// command parameters
					String appIndexValue = "";
					if (aidConfig.containsKey("appIndex")) {
						appIndexValue = aidConfig.get("appIndex");
					} else {
						controller.reportError(Device.ErrorCode.INPUT_INVALID, "Missing appIndex");
						return;
					}
					// The hex check comes before padding, so the zeros added below never hide bad
					// input.
					if (!HexUtil.isHexString(appIndexValue)) {
						controller.reportError(Device.ErrorCode.INPUT_INVALID, "Invalid HEX string (appIndex)");
						return;
					}
					// the app index is sent as exactly 4 bytes
					if (appIndexValue.length() > 8) {
						// Longer values keep their last 8 hex chars: "123456789" becomes
						// "23456789".
						appIndexValue = appIndexValue.substring(appIndexValue.length() - 8);
					}
					// Shorter values are left-padded with zeros: "1A" becomes "0000001A".
					while (appIndexValue.length() < 8) {
						appIndexValue = "0" + appIndexValue;
					}
					// The length is always lengthToHex(4) because appIndexValue is now 8 chars.
					// This DF837C TLV always leads the payload.
					String commandTlvHex = "DF837C" + HexUtil.lengthToHex(appIndexValue.length()/2) + appIndexValue;
					if (aidConfig.containsKey("aid")) {
						String aidValue = aidConfig.get("aid");
						// A null or empty aid is replaced by 16 bytes of FF before the hex check.
						if (aidValue == null || aidValue.equalsIgnoreCase("")) {
							aidValue = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
						}
						if (!HexUtil.isHexString(aidValue)) {
							controller.reportError(Device.ErrorCode.INPUT_INVALID, "Invalid HEX string (aid)");
							return;
						}
						// Every tag here and below uses length = hex chars / 2. Tags are appended
						// in the order of these checks, not in the table's order.
						commandTlvHex += "9F06" + HexUtil.lengthToHex(aidValue.length()/2) + aidValue;
					}
					if (aidConfig.containsKey("appVersion")) {
						String appVersionValue = aidConfig.get("appVersion");
						if (!HexUtil.isHexString(appVersionValue)) {
							controller.reportError(Device.ErrorCode.INPUT_INVALID, "Invalid HEX string (appVersion)");
							return;
						}
						commandTlvHex += "9F09" + HexUtil.lengthToHex(appVersionValue.length()/2) + appVersionValue;
					}
					if (aidConfig.containsKey("terminalFloorLimit")) {
						String terminalFloorLimitValue = aidConfig.get("terminalFloorLimit");
						if (!HexUtil.isHexString(terminalFloorLimitValue)) {
							controller.reportError(Device.ErrorCode.INPUT_INVALID, "Invalid HEX string (terminalFloorLimit)");
							return;
						}
						commandTlvHex += "9F1B" + HexUtil.lengthToHex(terminalFloorLimitValue.length()/2) + terminalFloorLimitValue;
					}
					if (aidConfig.containsKey("contactTACDefault")) {
						String contactTACDefaultValue = aidConfig.get("contactTACDefault");
						if (!HexUtil.isHexString(contactTACDefaultValue)) {
							controller.reportError(Device.ErrorCode.INPUT_INVALID, "Invalid HEX string (contactTACDefault)");
							return;
						}
						commandTlvHex += "DF8120" + HexUtil.lengthToHex(contactTACDefaultValue.length()/2) + contactTACDefaultValue;
					}
					if (aidConfig.containsKey("contactTACDenial")) {
						String contactTACDenialValue = aidConfig.get("contactTACDenial");
						if (!HexUtil.isHexString(contactTACDenialValue)) {
							controller.reportError(Device.ErrorCode.INPUT_INVALID, "Invalid HEX string (contactTACDenial)");
							return;
						}
						commandTlvHex += "DF8121" + HexUtil.lengthToHex(contactTACDenialValue.length()/2) + contactTACDenialValue;
					}
					if (aidConfig.containsKey("contactTACOnline")) {
						String contactTACOnlineValue = aidConfig.get("contactTACOnline");
						if (!HexUtil.isHexString(contactTACOnlineValue)) {
							controller.reportError(Device.ErrorCode.INPUT_INVALID, "Invalid HEX string (contactTACOnline)");
							return;
						}
						commandTlvHex += "DF8122" + HexUtil.lengthToHex(contactTACOnlineValue.length()/2) + contactTACOnlineValue;
					}
					if (aidConfig.containsKey("defaultTDOL")) {
						String defaultTDOLValue = aidConfig.get("defaultTDOL");
						if (!HexUtil.isHexString(defaultTDOLValue)) {
							controller.reportError(Device.ErrorCode.INPUT_INVALID, "Invalid HEX string (defaultTDOL)");
							return;
						}
						commandTlvHex += "97" + HexUtil.lengthToHex(defaultTDOLValue.length()/2) + defaultTDOLValue;
					}
					if (aidConfig.containsKey("defaultDDOL")) {
						String defaultDDOLValue = aidConfig.get("defaultDDOL");
						if (!HexUtil.isHexString(defaultDDOLValue)) {
							controller.reportError(Device.ErrorCode.INPUT_INVALID, "Invalid HEX string (defaultDDOL)");
							return;
						}
						commandTlvHex += "9F49" + HexUtil.lengthToHex(defaultDDOLValue.length()/2) + defaultDDOLValue;
					}
					if (aidConfig.containsKey("contactlessTransactionLimit")) {
						String contactlessTransactionLimitValue = aidConfig.get("contactlessTransactionLimit");
						if (!HexUtil.isHexString(contactlessTransactionLimitValue)) {
							controller.reportError(Device.ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessTransactionLimit)");
							return;
						}
						commandTlvHex += "DF24" + HexUtil.lengthToHex(contactlessTransactionLimitValue.length()/2) + contactlessTransactionLimitValue;
					}
					if (aidConfig.containsKey("contactlessCVMRequiredLimit")) {
						String contactlessCVMRequiredLimitValue = aidConfig.get("contactlessCVMRequiredLimit");
						if (!HexUtil.isHexString(contactlessCVMRequiredLimitValue)) {
							controller.reportError(Device.ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessCVMRequiredLimit)");
							return;
						}
						commandTlvHex += "DF26" + HexUtil.lengthToHex(contactlessCVMRequiredLimitValue.length()/2) + contactlessCVMRequiredLimitValue;
					}
					if (aidConfig.containsKey("contactlessFloorLimit")) {
						String contactlessFloorLimitValue = aidConfig.get("contactlessFloorLimit");
						if (!HexUtil.isHexString(contactlessFloorLimitValue)) {
							controller.reportError(Device.ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessFloorLimit)");
							return;
						}
						commandTlvHex += "DF23" + HexUtil.lengthToHex(contactlessFloorLimitValue.length()/2) + contactlessFloorLimitValue;
					}
					if (aidConfig.containsKey("contactlessTACDefault")) {
						String contactlessTACDefaultValue = aidConfig.get("contactlessTACDefault");
						if (!HexUtil.isHexString((contactlessTACDefaultValue))) {
							controller.reportError(Device.ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessTACDefault)");
							return;
						}
						commandTlvHex += "DF20" + HexUtil.lengthToHex(contactlessTACDefaultValue.length()/2) + contactlessTACDefaultValue;
					}
					if (aidConfig.containsKey("contactlessTACDenial")) {
						String contactlessTACDenialValue = aidConfig.get("contactlessTACDenial");
						if (!HexUtil.isHexString(contactlessTACDenialValue)) {
							controller.reportError(Device.ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessTACDenial)");
							return;
						}
						commandTlvHex += "DF21" + HexUtil.lengthToHex(contactlessTACDenialValue.length()/2) + contactlessTACDenialValue;
					}
					if (aidConfig.containsKey("contactlessTACOnline")) {
						String contactlessTACOnlineValue = aidConfig.get("contactlessTACOnline");
						if (!HexUtil.isHexString(contactlessTACOnlineValue)) {
							controller.reportError(Device.ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessTACOnline)");
							return;
						}
						commandTlvHex += "DF22" + HexUtil.lengthToHex(contactlessTACOnlineValue.length()/2) + contactlessTACOnlineValue;
					}
					if (aidConfig.containsKey("contactlessTransactionLimitODCV")) {
						String contactlessTransactionLimitODCVValue = aidConfig.get("contactlessTransactionLimitODCV");
						if (!HexUtil.isHexString(contactlessTransactionLimitODCVValue)) {
							controller.reportError(Device.ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessTransactionLimitODCV)");
							return;
						}
						commandTlvHex += "DF25" + HexUtil.lengthToHex(contactlessTransactionLimitODCVValue.length()/2) + contactlessTransactionLimitODCVValue;
					}

					if (commandTlvHex.equalsIgnoreCase("")) {
						controller.reportError(Device.ErrorCode.INPUT_INVALID, "");
						return;
					}


					sendTagsHex(commandTlvHex);
				}
			}
		}).start();
	}

}

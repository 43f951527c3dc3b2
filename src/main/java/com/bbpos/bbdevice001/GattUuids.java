package com.bbpos.bbdevice001;

import java.util.UUID;

/**
 * The GATT characteristic the reader takes commands on. The code fixes no value: it is the one
 * found writable when the reader's service is discovered, set when a BLE session starts on it.
 */
class GattUuids {
	protected static UUID CHARACTERISTIC_UUID;
}

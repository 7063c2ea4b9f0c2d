package uts.sdk.modules.androidBle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * A discovered GATT service and its characteristics, as onScanService hands them on.
 */
open class BleServices(
	@JsonNotNull open var uuid: String,
	@JsonNotNull open var characteristics: UTSArray<BleCharacteristic>
) : UTSObject()

open class BleCharacteristic(
	@JsonNotNull open var uuid: String,
	@JsonNotNull open var properties: BleCharacteristicProperties
) : UTSObject()

open class BleCharacteristicProperties(
	@JsonNotNull open var NOTIFY: Boolean,
	@JsonNotNull open var WRITE: Boolean
) : UTSObject()

package uts.sdk.modules.androidBle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * What every BLE job reports: type 0 on success, a non-zero code otherwise.
 */
open class MyApiResult(
	@JsonNotNull open var type: Number,
	@JsonNotNull open var msg: String,
	open var data: Any? = null
) : UTSObject()

fun bleResult(type: Number, msg: String, data: Any?): MyApiResult {
	return MyApiResult(type = type, msg = msg, data = data)
}

/*
 * Holds one write request: the target service and characteristic IDs, a payload as numbers or hex
 * text, an optional writeType, and the fenbao flag.
 */
package uts.sdk.modules.androidBle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class WriteData(
	@JsonNotNull open var serviceId: String,
	@JsonNotNull open var characteristicId: String,
	open var writeType: Number? = null,
	open var data: UTSArray<Number>? = null,
	open var hexStrData: String? = null,
	@JsonNotNull open var fenbao: Boolean = false
) : UTSObject()

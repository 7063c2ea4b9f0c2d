/*
 * Carries the WriteData fields on a UTSJSONObject. The lateinit serviceId and characteristicId
 * throw if they are read before being assigned.
 */
package uts.sdk.modules.androidBle

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

open class WriteDataJSONObject : UTSJSONObject() {
	open lateinit var serviceId: String
	open lateinit var characteristicId: String
	open var writeType: Number? = null
	open var data: UTSArray<Number>? = null
	open var hexStrData: String? = null
	open var fenbao: Boolean = false
}

/*
 * Module entry points that route every call to the one shared bleLib, wrapping each plain callback
 * in a listener. writeDataByJs copies a WriteDataJSONObject into a WriteData and passes each
 * result to the UTSCallback as its only argument.
 */
package uts.sdk.modules.androidBle

import io.dcloud.uts.UTSCallback

val bleLib = BleLib()

fun scanServices(deviceId: String, callback: (res: MyApiResult) -> Unit) {
	bleLib.scanServices(deviceId, MyOnBleScanServicesListener(bleLib, callback))
}

fun writeData(data: WriteData, callback: (res: MyApiResult) -> Unit) {
	bleLib.writeData(data, MyOnBleWriteDataListener(false, data, null, callback))
}

fun writeDataByJs(data: WriteDataJSONObject, callback: UTSCallback) {
	writeData(WriteData(
		serviceId = data.serviceId,
		characteristicId = data.characteristicId,
		writeType = data.writeType,
		data = data.data,
		hexStrData = data.hexStrData,
		fenbao = data.fenbao
	), fun(res: MyApiResult) {
		callback(res)
	})
}

fun notity(callback: (res: MyApiResult) -> Unit) {
	bleLib.notity(MyOnBleNotityListener(callback))
}

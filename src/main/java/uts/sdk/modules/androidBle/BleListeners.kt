/*
 * Callbacks through which BleLib hands the MyApiResult of each scan, write and notification.
 */
package uts.sdk.modules.androidBle

interface OnBleScanServicesListener {
	fun onScanService(res: MyApiResult)
}

interface OnBleWriteDataListener {
	fun onWriteData(res: MyApiResult)
}

interface OnBleNotityListener {
	fun onNotityData(res: MyApiResult)
	fun onNotityDatas(res: MyApiResult)
}

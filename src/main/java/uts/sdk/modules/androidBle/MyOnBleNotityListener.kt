/*
 * Wraps a Kotlin callback as an OnBleNotityListener: onNotityDatas results go to the callback, and
 * onNotityData results are not passed on.
 */
package uts.sdk.modules.androidBle

class MyOnBleNotityListener : OnBleNotityListener {


	private val callback: (res: MyApiResult) -> Unit;

	constructor(callback: (res: MyApiResult) -> Unit) {
		this.callback = callback;
	}

	override fun onNotityDatas(res: MyApiResult): Unit {
		this.callback(res);
	}
	override fun onNotityData(res: MyApiResult): Unit {

	}
}

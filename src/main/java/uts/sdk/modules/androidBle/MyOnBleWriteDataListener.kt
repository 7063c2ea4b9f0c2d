/*
 * Reports a BLE write to the callback. A write that is not fenbao passes each result straight
 * through. For a fenbao write, each result this listener receives restarts a 100 ms timer, so one
 * report follows a 100 ms quiet gap. That report has code 10001 if any result so far had a nonzero
 * type, and 0 otherwise.
 */
package uts.sdk.modules.androidBle

import io.dcloud.uts.*

class MyOnBleWriteDataListener : OnBleWriteDataListener {

	private var haveErr: Boolean;
	private val callback: (res: MyApiResult) -> Unit;
	private val data: WriteData;
	private var writeDelayId: Number?;

	constructor(
		haveErr: Boolean,
		data: WriteData,
		writeDelayId: Number?,
		callback: (res: MyApiResult) -> Unit
	) {
		this.haveErr = haveErr;
		this.writeDelayId = writeDelayId;
		this.callback = callback;
		this.data = data;
	}

	override fun onWriteData(res: MyApiResult) {
		if (!numberEquals(res.type, 0)) {
			this.haveErr = true;
		}
		if (this.data.fenbao) {
			// report once, 100 ms after the last packet has been written
			clearTimeout(this.writeDelayId);
			this.writeDelayId = setTimeout({
				if (this.haveErr) {
					this.callback(bleResult(10001, "分包过程有写入失败", ""));
				} else {
					this.callback(bleResult(0, "分包写入成功", ""));
				}
			}, 100);
		} else {

			this.callback(res);
		}

	}
}

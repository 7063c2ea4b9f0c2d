package uts.sdk.modules.androidBle

import io.dcloud.uts.*

class MyOnBleScanServicesListener : OnBleScanServicesListener {



	private val callback: (res: MyApiResult) -> Unit;
	private val that: BleLib;
	constructor(that: BleLib, callback: (res: MyApiResult) -> Unit) {
		this.that = that;
		this.callback = callback;
	}

	override fun onScanService(res: MyApiResult) {
		val services: UTSArray<BleServices> = res.data as UTSArray<BleServices>;
		// WNList is rebuilt on every scan, so entries from earlier scans never survive.
		this.that.WNList = utsArrayOf();
		var i: Number = 0;
		while (i < services.length) {

			var is_go = false;
			var is_notity = false;
			var notUUID = "";
			var wUUID = "";
			var j: Number = 0;
			// If several characteristics qualify, the last notify and last write ones win.
			while (j < services[i].characteristics.length) {
				if (services[i].characteristics[j].properties.NOTIFY) {
					is_notity = true;
					notUUID = services[i].characteristics[j].uuid;
				}
				if (services[i].characteristics[j].properties.WRITE) {
					is_go = true;
					wUUID = services[i].characteristics[j].uuid;
				}
				j++;
			}
			// keep services offering both a notify and a write characteristic
			if (is_go && is_notity) {
				this.that.WNList.push(services[i].uuid + "_" + notUUID + "_" + wUUID)
			}
			i++;
		}
		if (this.that.WNList.length > 0) {
			// Selects the last kept service; selectUUID is left unchanged when none qualify.
			this.that.selectUUID = this.that.WNList.length - 1 ;
		}
		this.callback(res);
	}
}

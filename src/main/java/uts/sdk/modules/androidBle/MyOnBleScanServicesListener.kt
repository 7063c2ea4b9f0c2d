/*
 * Handles a service-scan result by rebuilding bleLib.WNList and then forwarding the unchanged
 * result to the callback. Each service with at least one NOTIFY and one WRITE characteristic adds
 * one entry of the form "service_notify_write". Each of the two UUIDs comes from the last matching
 * characteristic in that service. After the scan, selectedIndex points at the newest entry.
 */
package uts.sdk.modules.androidBle

import io.dcloud.uts.*

class MyOnBleScanServicesListener : OnBleScanServicesListener {



	private val callback: (res: MyApiResult) -> Unit;
	private val bleLib: BleLib;
	constructor(bleLib: BleLib, callback: (res: MyApiResult) -> Unit) {
		this.bleLib = bleLib;
		this.callback = callback;
	}

	override fun onScanService(res: MyApiResult) {
		val services: UTSArray<BleServices> = res.data as UTSArray<BleServices>;
		// The list is emptied first, so entries from an earlier scan never remain beside the new
		// ones.
		this.bleLib.WNList = utsArrayOf();
		var i: Number = 0;
		while (i < services.length) {

			var hasWrite = false;
			var hasNotify = false;
			var notifyUUID = "";
			var writeUUID = "";
			var j: Number = 0;
			// A characteristic with both properties fills both UUIDs. For example, NOTIFY-only A
			// followed by NOTIFY+WRITE B gives the entry suffix "_B_B".
			while (j < services[i].characteristics.length) {
				if (services[i].characteristics[j].properties.NOTIFY) {
					hasNotify = true;
					notifyUUID = services[i].characteristics[j].uuid;
				}
				if (services[i].characteristics[j].properties.WRITE) {
					hasWrite = true;
					writeUUID = services[i].characteristics[j].uuid;
				}
				j++;
			}
			// keep services offering both a notify and a write characteristic
			if (hasWrite && hasNotify) {
				this.bleLib.WNList.push(services[i].uuid + "_" + notifyUUID + "_" + writeUUID)
			}
			i++;
		}
		if (this.bleLib.WNList.length > 0) {
			// Selects the last kept service; selectedIndex is left unchanged when none qualify.
			this.bleLib.selectedIndex = this.bleLib.WNList.length - 1 ;
		}
		this.callback(res);
	}
}

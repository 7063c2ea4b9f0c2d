/*
 * Keeps one GATT connection and runs three jobs on it. scanServices connects, or reuses the
 * connection to the same device, and reports the discovered services once through the waiting scan
 * listener. writeData queues its bytes as packets, and each write callback starts the next one.
 * notity enables notifications on the characteristic picked by WNList[selectedIndex]. Each
 * notification is reported on its own and then again within a batch closed by a 100 ms timer. The
 * GATT callbacks and the public calls share gatt, connected and the packet queue.
 */
package uts.sdk.modules.androidBle

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import io.dcloud.uts.*
import java.util.UUID

private val CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * The BLE core: one GATT connection, with service discovery, writes and notifications. WNList
 * and selectedIndex are set by MyOnBleScanServicesListener after each service scan.
 */
class BleLib {
	// Entries are "_"-joined UUIDs, service first. notity takes part 0 as the service and part 1
	// as the notify characteristic.
	var WNList: UTSArray<String> = utsArrayOf()
	// -1 means none chosen. getOrNull(-1) gives null, so notity then fails with 10005.
	var selectedIndex: Number = -1

	private var gatt: BluetoothGatt? = null
	private var deviceId: String? = null
	private var connected = false
	private var scanListener: OnBleScanServicesListener? = null
	private var writeListener: OnBleWriteDataListener? = null
	private var notityListener: OnBleNotityListener? = null
	private var writing: BluetoothGattCharacteristic? = null
	private val packets = ArrayDeque<ByteArray>()
	private val received = ArrayList<Number>()
	private var receiveDelayId: Number? = null

	private val callback = object : BluetoothGattCallback() {
		override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
			connected = newState == BluetoothProfile.STATE_CONNECTED
			if (connected) {
				gatt = g
				g.discoverServices()
			} else {
				g.close()
				// Reaches a listener only while a scan is pending. A drop after the result was
				// delivered reports nothing, and later writes find no characteristic because
				// connected is false.
				scanFailed("蓝牙连接失败或已断开")
			}
		}

		override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				return scanFailed("获取服务失败")
			}
			val services = utsArrayOf<BleServices>()
			for (service in g.services) {
				val characteristics = utsArrayOf<BleCharacteristic>()
				for (c in service.characteristics) {
					// Infix `and` binds tighter than `!=`, so this masks first. WRITE is true for
					// either write property.
					val notify = c.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
					val write = c.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
					characteristics.push(BleCharacteristic(c.uuid.toString(), BleCharacteristicProperties(NOTIFY = notify, WRITE = write)))
				}
				services.push(BleServices(service.uuid.toString(), characteristics))
			}
			reportScan(bleResult(0, "获取服务成功", services))
		}

		override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				writeListener?.onWriteData(bleResult(0, "写入成功", ""))
			} else {
				writeListener?.onWriteData(bleResult(10004, "写入失败", ""))
			}
			// Runs after failed packets too, so one bad packet doesn't stop the rest. The listener
			// gets one result per packet, three for 45 bytes with fenbao.
			writeNext()
		}

		@Deprecated("Called on every SDK, with the value already set on the characteristic.")
		override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
			// Masking gives 0 to 255, so byte -1 becomes 255.
			val bytes = utsArrayOf<Number>(*c.value.map { it.toInt() and 0xFF }.toTypedArray())
			notityListener?.onNotityData(bleResult(0, "收到通知数据", bytes))
			synchronized(received) {
				received.addAll(bytes)
				// Notifications within 100 ms of each other belong to one batch.
				clearTimeout(receiveDelayId)
				// Each notification restarts the timer. Example: 1,2 and then 0xFF 50 ms later go
				// out together as 1, 2, 255.
				receiveDelayId = setTimeout({
					val batch = synchronized(received) { utsArrayOf(*received.toTypedArray()).also { received.clear() } }
					notityListener?.onNotityDatas(bleResult(0, "接收数据成功", batch))
				}, 100)
			}
		}
	}

	fun scanServices(deviceId: String, listener: OnBleScanServicesListener) {
		scanListener = listener
		val current = gatt
		// Same device still connected: only rediscover. A false from discoverServices fails at
		// once.
		if (current != null && connected && deviceId == this.deviceId) {
			if (!current.discoverServices()) scanFailed("获取服务失败")
			return
		}
		current?.close()
		gatt = null
		connected = false
		this.deviceId = deviceId
		val context = UTSAndroid.getUniActivity() ?: return scanFailed("无法获取当前页面")
		val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: return scanFailed("设备不支持蓝牙")
		// A malformed address makes getRemoteDevice throw IllegalArgumentException, which is
		// reported as an ordinary failure.
		try {
			gatt = adapter.getRemoteDevice(deviceId).connectGatt(context, false, callback)
		} catch (e: RuntimeException) {
			scanFailed("蓝牙连接失败：" + e.message)
		}
	}

	private fun scanFailed(msg: String) {
		// An empty service array keeps data the same type as on success.
		reportScan(bleResult(10002, msg, utsArrayOf<BleServices>()))
	}

	/** Hands a scan's result to the listener waiting for it, once. */
	private fun reportScan(res: MyApiResult) {
		val listener = scanListener
		// Cleared before the call, so a listener that starts another scan keeps its own listener,
		// and later failures are not reported a second time.
		scanListener = null
		listener?.onScanService(res)
	}

	fun writeData(data: WriteData, listener: OnBleWriteDataListener) {
		writeListener = listener
		val characteristic = findCharacteristic(data.serviceId, data.characteristicId)
		if (characteristic == null) {
			listener.onWriteData(bleResult(10003, if (connected) "未找到服务或特征值" else "蓝牙未连接", ""))
			return
		}
		data.writeType?.let { characteristic.writeType = it.toInt() }
		val bytes = data.data?.map { it.toInt().toByte() }?.toByteArray()
			?: (data.hexStrData ?: "").replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
		packets.clear()
		if (data.fenbao) {
			// maxOf keeps one empty packet for empty input. For 45 bytes the starts are 0, 20 and
			// 40, giving sizes 20, 20 and 5.
			for (start in 0 until maxOf(bytes.size, 1) step 20) {
				packets.add(bytes.copyOfRange(start, minOf(start + 20, bytes.size)))
			}
		} else {
			packets.add(bytes)
		}
		writing = characteristic
		writeNext()
	}

	/** Writes the next packet; the one after it follows from onCharacteristicWrite. */
	private fun writeNext() {
		val characteristic = writing ?: return
		val packet = packets.removeFirstOrNull() ?: return
		characteristic.value = packet
		// A refused or impossible write is reported at once, and the recursion moves on to the
		// next packet.
		if (gatt?.writeCharacteristic(characteristic) != true) {
			writeListener?.onWriteData(bleResult(10004, "写入失败", ""))
			writeNext()
		}
	}

	fun notity(listener: OnBleNotityListener) {
		notityListener = listener
		val ids = WNList.getOrNull(selectedIndex.toInt())?.split("_")
		val characteristic = if (ids == null) null else findCharacteristic(ids[0], ids[1])
		// Only enables local delivery. The descriptor write below turns notifications on at the
		// peripheral. Failure goes to onNotityDatas.
		if (characteristic == null || gatt?.setCharacteristicNotification(characteristic, true) != true) {
			listener.onNotityDatas(bleResult(10005, "未连接设备或未找到通知特征值", ""))
			return
		}
		characteristic.getDescriptor(CLIENT_CONFIG_UUID)?.let {
			it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
			gatt?.writeDescriptor(it)
		}
	}

	private fun findCharacteristic(serviceId: String, characteristicId: String): BluetoothGattCharacteristic? {
		val current = gatt
		if (current == null || !connected) return null
		// Malformed UUID text counts as not found.
		return try {
			current.getService(UUID.fromString(serviceId))?.getCharacteristic(UUID.fromString(characteristicId))
		} catch (_: IllegalArgumentException) {
			null
		}
	}
}

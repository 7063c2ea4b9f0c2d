// The host's side of the plug-in, run under Robolectric:
//   mvn -q test -Dtest=HostExample -Dscan.text="text of the QR code"
// It sets the host activity, grants permissions as a user would, and plays the camera and a BLE
// peripheral through Robolectric's shadows. The tests use its helpers the same way.
package example

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.toDeferred
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.androidBle.BleServices
import uts.sdk.modules.androidBle.WriteData
import uts.sdk.modules.androidBle.bleLib
import uts.sdk.modules.androidBle.notity
import uts.sdk.modules.androidBle.scanServices
import uts.sdk.modules.androidBle.writeData
import uts.sdk.modules.sScan.SScanActivity
import uts.sdk.modules.sScan.ScanCodeOptions
import uts.sdk.modules.sScan.closeScan
import uts.sdk.modules.sScan.scanCode
import uts.sdk.modules.sScan.scanCodeAsync

@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    // openScanner and Peripheral read the host through UTSAndroid.getUniActivity(), so this must
    // come first.
    startHost()
    val text = System.getProperty("scan.text") ?: "Hello from the host"
    var done = false
    scanCode(ScanCodeOptions(
      success = { println("scanCode success: ${it.result} (${it.scanType}, raw ${it.rawScanType}, fromAlbum ${it.fromAlbum})") },
      fail = { println("scanCode fail: ${it.errCode} ${it.errMsg}") },
      complete = { done = true; println("scanCode complete") }
    ))
    showCodes(openScanner(), text) { done }

    val promise = scanCodeAsync(ScanCodeOptions()).toDeferred()
    showCodes(openScanner(), text) { promise.isCompleted }
    println("scanCodeAsync resolved: ${runBlocking { promise.await() }.result}")

    // ScanTest asserts that closeScan ends a running scan without any callback and that a second
    // closeScan returns false.
    scanCode(ScanCodeOptions(complete = { println("scanCode complete after closeScan: $it") }))
    openScanner()
    println("closeScan while scanning: ${closeScan()}")
    idle()
    println("closeScan after: ${closeScan()}")

    val device = Peripheral("12:34:56:78:9A:BC")
    // Peripheral's interceptor connects at once, so the scan result prints during this call with
    // WNList already filled.
    scanServices(device.address) {
      @Suppress("UNCHECKED_CAST")
      println("scanServices: ${it.type} ${it.msg} ${(it.data as UTSArray<BleServices>).map { s -> s.uuid }}; WNList ${bleLib.WNList}")
    }
    // 45 bytes, 1 to 45. With fenbao, BleLib cuts them every 20 bytes, so the peripheral gets
    // packets of 20, 20 and 5.
    val bytes = UTSArray<Number>().apply { for (i in 1..45) push(i) }
    writeData(WriteData(SERVICE_UUID.toString(), WRITE_UUID.toString(), data = bytes, fenbao = true)) { println("writeData fenbao: ${it.type} ${it.msg}") }
    // BleTest sees a packetized write's report only after the looper advances.
    idleFor(150)
    writeData(WriteData(SERVICE_UUID.toString(), WRITE_UUID.toString(), hexStrData = "A1B2C3")) { println("writeData: ${it.type} ${it.msg}") }
    // Holds the packets of both writes. The hex write comes last, as 161, 178, 195.
    println("peripheral received: ${device.received.map { packet -> packet.map { it.toInt() and 0xFF } }}")
    // Needs the scan above: BleLib picks the notify characteristic from WNList at selectedIndex.
    notity { println("notity: ${it.type} ${it.msg} ${it.data}") }
    // Both arrive within 100 ms. BleLib reports each one singly, then all five bytes as one batch
    // once idleFor(150) lets its timer fire.
    device.notify(1, 2, 3)
    device.notify(4, 5)
    idleFor(150)
  }
}

val SERVICE_UUID: UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
val NOTIFY_UUID: UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
val WRITE_UUID: UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")

/** Starts a host activity, hands it to the runtime and grants what a user would grant. */
fun startHost(): Activity {
  val host = Robolectric.buildActivity(Activity::class.java).setup().get()
  UTSAndroid.hostActivity = host
  // Granted up front so neither the camera nor BLE waits on a prompt. ScanTest denies CAMERA again
  // where it needs a refusal.
  shadowOf(host.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT)
  return host
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Moves the looper clock ahead by ms and runs what falls due, such as setTimeout timers. idle()
 * runs only what is due now.
 */
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs step and the main looper until done() holds, for at most ten seconds. */
fun waitUntil(done: () -> Boolean, step: () -> Unit = {}) {
  val end = System.currentTimeMillis() + 10_000
  while (!done()) {
    check(System.currentTimeMillis() < end) { "timed out" }
    step()
    idle()
    Thread.sleep(10)
  }
}

/** Creates the scanner screen that the host was asked to start. */
fun openScanner(): SScanActivity {
  idle()
  val intent = shadowOf(UTSAndroid.getUniActivity()).nextStartedActivity
  return Robolectric.buildActivity(SScanActivity::class.java, intent).setup().get()
}

/** Plays camera frames that show the codes side by side until done() holds. */
fun showCodes(scanner: SScanActivity, vararg texts: String, format: BarcodeFormat = BarcodeFormat.QR_CODE, done: () -> Boolean) {
  val camera = scanner.camera!!
  val size = camera.parameters.previewSize
  // The screen is portrait: a frame's column x is the screen's row, its row y the screen's
  // column from the right.
  val width = size.width
  val height = size.height
  // Each text gets an equal slot of the frame height, with its code at 4/5 of that square. For a
  // 640x480 preview and two texts, slot is 240 and each code is 192x192.
  val slot = height / texts.size
  val codes = texts.map { MultiFormatWriter().encode(it, format, slot * 4 / 5, slot * 4 / 5) }
  // The first width*height bytes are luma and are written below. The rest, the chroma half of the
  // 3/2 size, stays 128.
  val frame = ByteArray(width * height * 3 / 2) { 128.toByte() }
  for (y in 0 until height) for (x in 0 until width) {
    // Column from the screen's left. In the example, frame rows 240 to 479 give columns 239 to 0
    // and the first code; rows 0 to 239 give the second.
    val column = height - 1 - y
    val code = codes[minOf(column / slot, codes.size - 1)]
    // Centring offsets: in the example, codeX is column % 240 - 24 and codeY is x - 224. Pixels
    // outside the code stay white.
    val codeX = column % slot - (slot - code.width) / 2
    val codeY = x - (width - code.height) / 2
    val black = codeX in 0 until code.width && codeY in 0 until code.height && code[codeX, codeY]
    frame[y * width + x] = if (black) 0 else 255.toByte()
  }
  // Replays the same frame until done() holds or the screen lets go of its camera.
  waitUntil(done) { if (scanner.camera != null) shadowOf(camera).invokePreviewCallback(frame) }
}

/** A BLE device with one service holding a notify and a write characteristic. */
class Peripheral(val address: String) {
  val received = ArrayList<ByteArray>()
  /**
   * Index of the setValue call that should fail. -1 matches none, since writes starts at 0.
   */
  var failingWrite = -1
  /**
   * Counts over the peripheral's whole life, not per writeData: after a 45-byte packetized write
   * it stands at 3.
   */
  private var writes = 0
  lateinit var gatt: BluetoothGatt
  val notifyCharacteristic = BluetoothGattCharacteristic(NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
    addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
  }
  val writeCharacteristic = object : BluetoothGattCharacteristic(WRITE_UUID, PROPERTY_WRITE, PERMISSION_WRITE) {
    // BleLib assigns each packet's value just before writeCharacteristic, so this hook decides
    // that packet's outcome.
    override fun setValue(value: ByteArray?): Boolean {
      val fails = writes++ == failingWrite
      // 0 is BluetoothGatt.GATT_SUCCESS, and BleLib treats any other status as a failed write.
      shadowOf(gatt).setWriteCharacteristicResult(if (fails) 1 else 0)
      if (!fails) received.add(value!!)
      return super.setValue(value)
    }
  }

  init {
    val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    service.addCharacteristic(notifyCharacteristic)
    service.addCharacteristic(writeCharacteristic)
    val adapter = UTSAndroid.getUniActivity()!!.getSystemService(BluetoothManager::class.java)!!.adapter
    // Installed before any connectGatt, so BleLib's connection to this address lands here. The
    // shadow GATT gets the service, allows notification on the notify characteristic and reports
    // the connection.
    shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor { connection ->
      gatt = connection
      shadowOf(connection).addDiscoverableService(service)
      shadowOf(connection).allowCharacteristicNotification(notifyCharacteristic)
      shadowOf(connection).notifyConnection(address)
    }
  }

  fun notify(vararg bytes: Int) {
    // Set on the characteristic first, because BleLib's handler reads c.value and not the array
    // passed along.
    notifyCharacteristic.value = ByteArray(bytes.size) { bytes[it].toByte() }
    shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notifyCharacteristic, notifyCharacteristic.value)
  }
}

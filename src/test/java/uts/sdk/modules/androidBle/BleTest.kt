/*
 * Tests BleLib through the module functions against a simulated Peripheral. Before each test, a
 * host is started and a peripheral at a fresh address is scanned, and that scan must succeed.
 * results records every callback result in order, so indexes count reports. The tests cover the
 * WNList filtering, packetized and single writes, hex input, a missing characteristic and 100 ms
 * notification batching.
 */
package uts.sdk.modules.androidBle

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import example.NOTIFY_UUID
import example.Peripheral
import example.SERVICE_UUID
import example.WRITE_UUID
import example.idleFor
import example.startHost
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.utsArrayOf
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Top level, so the count outlives the new BleTest instance JUnit makes for each test.
 */
private var devicesMade = 0

@RunWith(RobolectricTestRunner::class)
class BleTest {
  private val results = ArrayList<MyApiResult>()
  private lateinit var device: Peripheral

  private fun write(data: WriteData) = writeData(data) { results.add(it) }

  private fun bytes(vararg values: Int) = utsArrayOf<Number>(*values.toTypedArray())

  @Before
  fun connect() {
    startHost()
    // A new address each time, so that no connection of an earlier test is reused.
    device = Peripheral("12:34:56:78:9A:%02X".format(devicesMade++))
    scanServices(device.address) { results.add(it) }
    // Connection and discovery finish inside scanServices, so exactly one result is already there.
    assertEquals(0, results.single().type)
    results.clear()
  }

  @Test
  fun serviceScanKeepsTheServiceWithNotifyAndWrite() {
    val writeOnly = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    writeOnly.addCharacteristic(BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
    shadowOf(device.gatt).addDiscoverableService(writeOnly)
    scanServices(device.address) { results.add(it) }
    assertEquals(2, (results.single().data as UTSArray<*>).size)
    // All services are reported, but only one holding both notify and write enters WNList,
    // formatted service_notify_write.
    assertEquals(listOf("${SERVICE_UUID}_${NOTIFY_UUID}_${WRITE_UUID}"), bleLib.WNList)
    assertEquals(0, bleLib.selectedIndex)

    // results[0] is the re-scan above. A malformed address fails with an empty service array.
    scanServices("not an address") { results.add(it) }
    assertTrue(results[1].type != 0)
    assertEquals(0, (results[1].data as UTSArray<*>).size)
  }

  @Test
  fun packetizedWriteIsReportedOnceAnd10001WhenAPacketFails() {
    val data = WriteData(SERVICE_UUID.toString(), WRITE_UUID.toString(), data = bytes(*IntArray(45) { it }), fenbao = true)
    write(data)
    // A packetized write reports nothing at once; its single result comes after the looper
    // advances.
    assertTrue(results.isEmpty())
    idleFor(150)
    assertEquals(0, results.single().type)
    assertEquals(listOf(20, 20, 5), device.received.map { it.size })

    // The first write left the counter at 3 after three packets, so index 4 fails the second
    // packet of this write, and one 10001 covers the whole write.
    device.failingWrite = 4
    write(data)
    idleFor(150)
    assertEquals(10001, results[1].type)
    assertEquals(2, results.size)
  }

  @Test
  fun singleWriteSendsTheBytesAtOnce() {
    write(WriteData(SERVICE_UUID.toString(), WRITE_UUID.toString(), writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, data = bytes(0xA5, 1)))
    assertEquals(0, results.single().type)
    assertEquals(listOf(0xA5.toByte(), 1.toByte()), device.received.single().toList())
    assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, device.writeCharacteristic.writeType)
  }

  @Test
  fun writeTakesHexTextAndReportsAMissingCharacteristic() {
    writeDataByJs(WriteDataJSONObject().apply {
      serviceId = SERVICE_UUID.toString()
      characteristicId = WRITE_UUID.toString()
      hexStrData = "0A ff"
    }, UTSCallback { results.add(it[0] as MyApiResult) })
    assertEquals(listOf(10.toByte(), (-1).toByte()), device.received.single().toList())
    assertEquals(0, results.single().type)

    // An unknown characteristic fails at once. Idling shows no further report follows.
    write(WriteData(SERVICE_UUID.toString(), UUID.randomUUID().toString(), data = bytes(1), fenbao = true))
    idleFor(150)
    assertEquals(2, results.size)
    assertTrue(results[1].type != 0)
  }

  @Test
  fun notificationsWithin100msArriveAsOneBatch() {
    notity { results.add(it) }
    device.notify(1, 2)
    idleFor(50)
    // 50 ms after the first notification, so it joins that batch. Notification 9 comes after the
    // 100 ms timer fired and stands alone.
    device.notify(0xFF)
    idleFor(150)
    device.notify(9)
    idleFor(150)
    assertEquals(listOf(listOf(1, 2, 255), listOf(9)), results.map { it.data })
  }
}

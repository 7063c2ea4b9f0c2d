/*
 * Drives the scanner end to end. scanCode, scanCodeAsync, closeScan and their JS forms make the
 * host start SScanActivity. The tests feed that activity camera frames through showCodes or album
 * images through pickImage. successes, fails and completes record the callbacks in order, and
 * assertSame checks that complete gets the same object as success or fail. After each test,
 * SScanBridge.finishWithoutCallback ends any session left open, because a running one makes later
 * scanCode calls fail with 1300003. The last three tests call normalizeScanTypes, normalizeResult
 * and ScanCodeFailImpl directly.
 */
package uts.sdk.modules.sScan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import example.idle
import example.openScanner
import example.showCodes
import example.startHost
import example.waitUntil
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import io.dcloud.uts.toDeferred
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanTest {
  private val successes = ArrayList<ScanCodeSuccess>()
  private val fails = ArrayList<ScanCodeFail>()
  private val completes = ArrayList<Any>()

  /**
   * configure runs after the recording callbacks are set, so it can change any other option.
   */
  private fun options(configure: ScanCodeOptions.() -> Unit = {}) =
    ScanCodeOptions(success = { successes.add(it) }, fail = { fails.add(it) }, complete = { completes.add(it) }).apply(configure)

  /** Plays frames of the codes for a while, whatever they bring. */
  private fun showCodesFor(ms: Long, scanner: SScanActivity, vararg texts: String) {
    // Ignores scan results and stops on time alone. ms must stay below waitUntil's ten-second
    // limit, or it fails with "timed out".
    val end = System.currentTimeMillis() + ms
    showCodes(scanner, *texts) { System.currentTimeMillis() > end }
  }

  /** Picks an image in the album: a PNG with a QR code of text, a blank one, or none (cancelled). */
  private fun pickImage(scanner: SScanActivity, text: String?, cancel: Boolean = false) {
    scanner.albumButton!!.performClick()
    val request = shadowOf(scanner).nextStartedActivityForResult
    assertEquals("image/*", request.intent.type)
    if (cancel) return shadowOf(scanner).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
    // A null text leaves the 240x240 bitmap all white. The code is the bitmap's size, so get(x, y)
    // stays in range.
    val code = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 240, 240) }
    val bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
    for (x in 0 until 240) for (y in 0 until 240) bitmap.setPixel(x, y, if (code?.get(x, y) == true) Color.BLACK else Color.WHITE)
    val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    // A per-text URI whose stream serves the PNG when the screen opens the picked image.
    val uri = Uri.parse("content://album/${text ?: "blank"}")
    shadowOf(scanner.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
    shadowOf(scanner).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
  }

  @Before
  fun host() {
    startHost()
  }

  @After
  fun endSession() {
    SScanBridge.finishWithoutCallback()
  }

  @Test
  fun cameraHitReportsTheCodeAndCompletes() {
    scanCode(options())
    val scanner = openScanner()
    // Stops on complete rather than success, so both callbacks have run before the asserts.
    showCodes(scanner, "camera code") { completes.isNotEmpty() }
    val success = successes.single()
    assertEquals("camera code", success.result)
    assertEquals("QR_CODE", success.scanType)
    assertEquals("256", success.rawScanType)
    assertEquals(false, success.fromAlbum)
    assertSame(success, completes.single())
    assertTrue(scanner.isFinishing)
  }

  @Test
  fun albumImageWithACodeHits() {
    scanCode(options())
    pickImage(openScanner(), "album code")
    waitUntil({ completes.isNotEmpty() })
    assertEquals("album code", successes.single().result)
    assertEquals(true, successes.single().fromAlbum)
  }

  @Test
  fun cancelledPickScansAgainAndAnImageWithoutCodeFails() {
    scanCode(options())
    var scanner = openScanner()
    pickImage(scanner, null, cancel = true)
    // After a cancelled pick, the same screen scans camera frames again.
    showCodes(scanner, "after pick") { completes.isNotEmpty() }
    assertEquals("after pick", successes.single().result)

    scanCode(options())
    scanner = openScanner()
    pickImage(scanner, null)
    // Two completes: the earlier hit and this 1300005 failure for an image without a code.
    waitUntil({ completes.size == 2 })
    assertEquals(1300005, fails.single().errCode)
    assertTrue(scanner.isFinishing)
  }

  @Test
  fun severalCodesAreChosenByTapAndCancelScansAgain() {
    scanCode(options())
    val scanner = openScanner()
    // With two codes and manual selection, the screen shows a marker for each and waits for a tap
    // instead of finishing.
    showCodes(scanner, "left", "right") { scanner.markerLayer.childCount == 2 }
    // Back with markers showing only clears them. The screen keeps scanning and reports nothing.
    scanner.onBackPressed()
    assertEquals(0, scanner.markerLayer.childCount)
    assertFalse(scanner.isFinishing)
    assertTrue(completes.isEmpty())

    showCodes(scanner, "left", "right") { scanner.markerLayer.childCount == 2 }
    val markers = (0 until 2).map { scanner.markerLayer.getChildAt(it) }
    // showCodes puts the second text on the right, so the marker with the largest left margin must
    // give "right".
    markers.maxBy { (it.layoutParams as android.widget.FrameLayout.LayoutParams).leftMargin }.performClick()
    assertEquals("right", successes.single().result)
    assertTrue(scanner.isFinishing)

    // With manualSelect off, the screen picks by itself and completes without a tap, making two
    // successes and two completes in all.
    scanCode(options { manualSelect = false })
    showCodes(openScanner(), "left", "right") { completes.size == 2 }
    assertEquals(2, successes.size)
  }

  @Test
  fun continuousSendsEachNewCodeOnceAndCombinesThemOnLeaving() {
    // scanInterval 0 lets hits arrive back to back, so only deduplicate keeps the repeats of
    // "first" out.
    scanCode(options { continuous = true; deduplicate = true; scanInterval = 0 })
    val scanner = openScanner()
    showCodes(scanner, "first") { successes.size == 1 }
    showCodesFor(300, scanner, "first")
    showCodes(scanner, "second") { successes.size == 2 }
    assertEquals(listOf("first", "second"), successes.map { it.result })
    assertTrue(completes.isEmpty())

    scanner.onBackPressed()
    // Index 2, after the two single hits. Leaving sends one combined success whose result is the
    // list, and complete gets the same object.
    val combined = successes[2]
    assertEquals(listOf("first", "second"), combined.result)
    assertEquals("CONTINUOUS_RESULTS", combined.rawScanType)
    assertSame(combined, completes.single())
  }

  @Test
  fun scanTypesLimitTheFormatsDecoded() {
    scanCode(options { scanType = _uA("barCode") })
    val scanner = openScanner()
    // Only bar codes are wanted, so half a second of QR frames brings nothing.
    showCodesFor(500, scanner, "qr")
    assertTrue(successes.isEmpty())
    showCodes(scanner, "bar code", format = BarcodeFormat.CODE_128) { completes.isNotEmpty() }
    assertEquals("CODE_128", successes.single().scanType)
    assertEquals("1", successes.single().rawScanType)
  }

  @Test
  fun backCancelsWith1300004() {
    scanCode(options())
    val scanner = openScanner()
    // Back with no markers ends the scan as a cancel, and fail and complete share one object.
    scanner.onBackPressed()
    assertEquals(1300004, fails.single().errCode)
    assertEquals("User canceled scan", fails.single().errMsg)
    assertSame(fails.single(), completes.single())
    assertTrue(scanner.isFinishing)
  }

  @Test
  fun refusedCameraPermissionFailsWith1300001() {
    // Denied before the scan, so the screen asks for the camera and holds no camera until it gets
    // an answer.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
    scanCode(options())
    val scanner = openScanner()
    val request = shadowOf(scanner).lastRequestedPermission
    assertEquals(null, scanner.camera)
    // Replays the request with a refusal, using the request code the screen sent.
    scanner.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    assertEquals(1300001, fails.single().errCode)
    assertTrue(scanner.isFinishing)
  }

  @Test
  fun secondScanWhileOneRunsFailsWith1300003() {
    scanCode(options())
    openScanner()
    val second = ArrayList<ScanCodeFail>()
    // The running session keeps going. Only the new call fails, with 1300003, and the first one's
    // callbacks stay silent.
    scanCode(ScanCodeOptions(fail = { second.add(it) }))
    assertEquals(1300003, second.single().errCode)
    assertTrue(fails.isEmpty())
    assertTrue(SScanBridge.isScanning())
  }

  @Test
  fun closeScanEndsTheScanWithoutCallback() {
    scanCode(options())
    val scanner = openScanner()
    assertTrue(closeScan())
    // The close takes effect once the looper runs. A second closeScan finds nothing to close.
    idle()
    assertTrue(scanner.isFinishing)
    assertFalse(closeScan())

    scanCode(options())
    // A close before the screen is built still returns true, and the screen built afterwards is
    // already finishing. Neither session called complete.
    assertTrue(closeScan())
    assertTrue(openScanner().isFinishing)
    assertFalse(closeScan())
    assertTrue(completes.isEmpty())
  }

  @Test
  fun scanCodeAsyncResolvesWithTheCodeAndRejectsOnCancel() {
    val resolved = scanCodeAsync(options()).toDeferred()
    showCodes(openScanner(), "async") { resolved.isCompleted }
    assertEquals("async", runBlocking { resolved.await() }.result)
    // The promise form still calls the success callback given in its options.
    assertEquals(1, successes.size)

    val rejected = scanCodeAsync(options()).toDeferred()
    openScanner().onBackPressed()
    // The rejection carries the ScanCodeFail itself as the exception. The fail callback also ran
    // once.
    val error = runCatching { runBlocking { rejected.await() } }.exceptionOrNull()
    assertEquals(1300004, (error as ScanCodeFail).errCode)
    assertEquals(1, fails.size)
  }

  @Test
  fun jsFormsRunTheSameJobs() {
    val calls = ArrayList<String>()
    scanCodeByJs(ScanCodeOptionsJSONObject().apply {
      success = UTSCallback { calls.add("success " + (it[0] as ScanCodeSuccess).result) }
      complete = UTSCallback { calls.add("complete") }
    })
    showCodes(openScanner(), "js") { calls.size == 2 }
    assertEquals(listOf("success js", "complete"), calls)

    // Called inside runBlocking; the Deferred it returns is awaited once the frames have completed
    // it.
    val deferred = runBlocking { scanCodeAsyncByJs(ScanCodeOptionsJSONObject()) }
    showCodes(openScanner(), "js async") { deferred.isCompleted }
    assertEquals("js async", runBlocking { deferred.await() }.result)

    scanCodeByJs(ScanCodeOptionsJSONObject())
    openScanner()
    // Returns true while the JS-started scan is open. @After ends it otherwise.
    assertTrue(closeScanByJs())
  }

  @Test
  fun scanTypesFallBackToBothKinds() {
    // Null options or only empty entries fall back to both kinds. Empty entries are dropped, so ""
    // plus "qrCode" leaves "qrCode".
    assertEquals("qrCode,barCode", normalizeScanTypes(null))
    assertEquals("qrCode,barCode", normalizeScanTypes(ScanCodeOptions(scanType = _uA("", ""))))
    assertEquals("qrCode", normalizeScanTypes(ScanCodeOptions(scanType = _uA("", "qrCode"))))
  }

  @Test
  fun onlyCombinedResultsAreParsed() {
    // Only a CONTINUOUS_RESULTS result is parsed as JSON. Other raw types keep the text as it is,
    // and bad JSON becomes "".
    assertEquals("[\"a\"]", normalizeResult("[\"a\"]", "256"))
    assertEquals(listOf("a", "b"), normalizeResult("[\"a\",\"b\"]", "CONTINUOUS_RESULTS"))
    assertEquals("", normalizeResult("not json", "CONTINUOUS_RESULTS"))
  }

  @Test
  fun failMessageFallsBackToTheCodesText() {
    // A given message is kept. An empty one falls back to its code's text, and unknown codes get
    // "Scan failed".
    assertEquals("given", ScanCodeFailImpl(1300004, "given").errMsg)
    assertEquals("Camera is unavailable", ScanCodeFailImpl(1300002, "").errMsg)
    assertEquals("Scan failed", ScanCodeFailImpl(42, "").errMsg)
    assertEquals("s-scan", ScanCodeFailImpl(42, "").errSubject)
  }
}

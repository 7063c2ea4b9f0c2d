/*
 * Runs a full-screen camera barcode scanner and provides colour and barcode-format bit-flag
 * helpers. SScanActivity reads every option from SScanBridge and opens the camera once permission
 * is granted. It starts the preview when the surface exists and hands at most one frame at a time
 * to a single-thread executor. There the frame is rotated and decoded with ZXing. Results come
 * back on the UI thread and are either streamed out in continuous mode, shown as tappable markers
 * when several codes are found, or returned as one final result. Album images take the same decode
 * path, marked as coming from the album.
 */
package uts.sdk.modules.sScan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.Camera
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.SystemClock
import android.os.Vibrator
import android.view.Gravity
import android.view.ScaleGestureDetector
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.util.concurrent.Executors

private const val ANDROID_CONTINUOUS_RESULT_RAW_TYPE = "CONTINUOUS_RESULTS"

private const val ANDROID_DEFAULT_SUCCESS_TIP_TEXT = "扫描成功"

/**
 * Returns fallback for blank text or for any text Color.parseColor rejects. For example, "#FF0000"
 * gives red and "#GG0000" gives fallback.
 */
internal fun parseColor(value: String, fallback: Int): Int {
  if (value.isBlank()) {
    return fallback
  }

  return try {
    Color.parseColor(value)
  } catch (_: Throwable) {
    fallback
  }
}

/**
 * Only alpha is scaled and then clamped to 0..255. For example, alpha 200 with factor 1.5 gives
 * 300, which is clamped to 255, while red, green and blue stay the same.
 */
internal fun adjustAlpha(color: Int, factor: Float): Int {
  return Color.argb(
    (Color.alpha(color) * factor).toInt().coerceIn(0, 255),
    Color.red(color),
    Color.green(color),
    Color.blue(color)
  )
}

// Barcode format bit flags: 1 CODE_128, 2 CODE_39, 4 CODE_93, 8 CODABAR, 16 DATA_MATRIX,
// 32 EAN_13, 64 EAN_8, 128 ITF, 256 QR_CODE, 512 UPC_A, 1024 UPC_E, 2048 PDF417, 4096 AZTEC
private fun barcodeFormatsFromTypes(typeText: String): IntArray {
  // An empty list selects QR plus all listed 1D formats. Names are trimmed and matched
  // case-sensitively, and unknown names add nothing. If nothing was added, QR is the fallback. For
  // example, "pdf417, foo" gives [2048] and "foo" gives [256]. The LinkedHashSet keeps the order
  // of insertion and drops repeats.
  val formats = LinkedHashSet<Int>()
  val parts = typeText.split(",").map { it.trim() }.filter { it.isNotEmpty() }

  if (parts.isEmpty() || parts.contains("qrCode")) {
    formats.add(256)
  }

  if (parts.isEmpty() || parts.contains("barCode")) {
    formats.add(1)
    formats.add(2)
    formats.add(4)
    formats.add(8)
    formats.add(32)
    formats.add(64)
    formats.add(128)
    formats.add(512)
    formats.add(1024)
  }

  if (parts.contains("datamatrix")) {
    formats.add(16)
  }

  if (parts.contains("pdf417")) {
    formats.add(2048)
  }

  if (formats.isEmpty()) {
    formats.add(256)
  }

  return formats.toIntArray()
}

/**
 * Gives the BarcodeFormat enum name for a single flag. The hints in SScanActivity and the reverse
 * lookup in decode both depend on this table. Any other value, including a sum of flags, gives
 * UNKNOWN.
 */
private fun normalizeFormat(format: Int): String {
  return when (format) {
    1 -> "CODE_128"
    2 -> "CODE_39"
    4 -> "CODE_93"
    8 -> "CODABAR"
    16 -> "DATA_MATRIX"
    32 -> "EAN_13"
    64 -> "EAN_8"
    128 -> "ITF"
    256 -> "QR_CODE"
    512 -> "UPC_A"
    1024 -> "UPC_E"
    2048 -> "PDF_417"
    4096 -> "AZTEC"
    else -> "UNKNOWN"
  }
}

/**
 * These request codes tell the permission result and the picker result apart.
 */
private const val REQUEST_CAMERA = 1301
private const val REQUEST_ALBUM = 1302

/**
 * The scanner screen. Every setting is read from SScanBridge, where startScan leaves it; frames
 * and album images are decoded off the UI thread with the formats of SScanBridge.scanTypes.
 */
class SScanActivity : Activity(), SurfaceHolder.Callback, Camera.PreviewCallback {
  /**
   * Null before the camera opens and after onPause. Every camera user checks it first.
   */
  internal var camera: Camera? = null
  /**
   * Holds the selection markers. Its size also sets the scale from decoded points to screen
   * positions.
   */
  internal lateinit var markerLayer: FrameLayout
  internal var torchButton: SScanIconButton? = null
  internal var albumButton: SScanIconButton? = null
  private lateinit var preview: SurfaceView
  private lateinit var overlay: SScanOverlayView
  private lateinit var backButton: SScanBackButton
  private lateinit var tipView: TextView
  /**
   * One worker thread, so frame decodes and album decodes run in turn, off the UI thread.
   */
  private val decoder = Executors.newSingleThreadExecutor()
  /**
   * Built when the activity object is created, so SScanBridge.scanTypes must already be set by
   * then.
   */
  private val hints = mapOf(
    DecodeHintType.POSSIBLE_FORMATS to barcodeFormatsFromTypes(SScanBridge.scanTypes).map { BarcodeFormat.valueOf(normalizeFormat(it)) },
    DecodeHintType.TRY_HARDER to true
  )
  /**
   * A single Runnable instance, so removeCallbacks can cancel a pending hide.
   */
  private val hideTip = Runnable { tipView.visibility = View.GONE }
  /**
   * Contents sent in continuous mode, in send order. The list is used for dedupe and for the final
   * result on back.
   */
  private val kept = ArrayList<String>()
  private var frameWidth = 0
  private var frameHeight = 0
  /**
   * Set while one frame is with the decoder, so later frames are skipped rather than queued.
   */
  @Volatile private var busy = false
  /**
   * False while markers are shown, while the picker is open, and after a final result.
   */
  private var scanning = true
  private var surfaceReady = false
  private var torchOn = false
  /**
   * An uptime in milliseconds before which frames are ignored. It is set after a continuous send.
   */
  private var ignoreUntil = 0L
  /**
   * Counts consecutive empty frame decodes, which drive auto zoom.
   */
  private var missedFrames = 0

  /**
   * The bridge learns of this instance first, and it may ask for a silent close before any layout
   * is built. The camera itself opens in onResume or after the permission is granted.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    SScanBridge.attachActivity(this)
    if (SScanBridge.shouldCloseAfterCreate()) {
      SScanBridge.finishWithoutCallback()
      finish()
      return
    }
    buildLayout()
    if (!hasCameraPermission()) {
      requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
    }
  }

  override fun onResume() {
    super.onResume()
    // Skips camera and overlay work once finish() has been called.
    if (isFinishing) return
    if (hasCameraPermission()) openCamera()
    if (scanning) overlay.start()
  }

  /**
   * The camera is released on every pause and reopened by onResume. The preview callback is
   * cleared first so no frame arrives during release. The torch state is reset because a reopened
   * camera starts with its flash off.
   */
  override fun onPause() {
    super.onPause()
    // Guards the path where onCreate returned before buildLayout ran.
    if (::overlay.isInitialized) overlay.pause()
    camera?.run {
      setPreviewCallback(null)
      stopPreview()
      release()
    }
    camera = null
    torchOn = false
    torchButton?.setIconState(false)
  }

  override fun onDestroy() {
    super.onDestroy()
    // Stops the worker and interrupts any decode still running.
    decoder.shutdownNow()
    SScanBridge.detachActivity(this)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    if (requestCode != REQUEST_CAMERA) return
    // An empty grantResults, as when the request is interrupted, counts as a denial.
    if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
      openCamera()
    } else {
      SScanBridge.cameraPermissionError()
      finish()
    }
  }

  @Deprecated("The back key still lands here up to targetSdk 34.")
  override fun onBackPressed() = goBack()

  internal fun closeFromBridge() {
    SScanBridge.closeSilently()
    finish()
  }

  private fun hasCameraPermission() = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

  private fun buildLayout() {
    val density = resources.displayMetrics.density
    // Converts dp to whole pixels by truncation. For example, 64 at density 2.75 gives 176.
    fun dp(value: Int) = (value * density).toInt()
    val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
    preview = SurfaceView(this)
    preview.holder.addCallback(this)
    val pinch = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
      override fun onScale(detector: ScaleGestureDetector): Boolean {
        // Each scale event moves the zoom by one step in the pinch direction, whatever the size of
        // the spread.
        zoomTo { zoom, _ -> zoom + if (detector.scaleFactor > 1f) 1 else -1 }
        return true
      }
    })
    // Touches are consumed only when pinchZoom is on and the detector handles them.
    preview.setOnTouchListener { _, event -> SScanBridge.pinchZoom && pinch.onTouchEvent(event) }
    // Children are drawn in the order they are added, so the overlay, markers, bars and tip lie
    // above the preview.
    root.addView(preview, MATCH_PARENT, MATCH_PARENT)
    overlay = SScanOverlayView(this)
    root.addView(overlay, MATCH_PARENT, MATCH_PARENT)
    markerLayer = FrameLayout(this)
    root.addView(markerLayer, MATCH_PARENT, MATCH_PARENT)

    val topBar = FrameLayout(this)
    backButton = SScanBackButton(this).apply {
      gravity = Gravity.CENTER
      setOnClickListener { goBack() }
    }
    topBar.addView(backButton, FrameLayout.LayoutParams(dp(64), MATCH_PARENT))
    topBar.addView(TextView(this).apply {
      text = SScanBridge.pageTitle
      setTextColor(parseColor(SScanBridge.titleColor, Color.WHITE))
      textSize = SScanBridge.titleFontSize
    }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
    root.addView(topBar, FrameLayout.LayoutParams(MATCH_PARENT, dp(56), Gravity.TOP))

    root.addView(TextView(this).apply {
      text = SScanBridge.content
      gravity = Gravity.CENTER
      setTextColor(parseColor(SScanBridge.contentColor, Color.WHITE))
      textSize = SScanBridge.contentFontSize
      if (SScanBridge.contentBackgroundColor.isNotBlank()) {
        setBackgroundColor(parseColor(SScanBridge.contentBackgroundColor, Color.TRANSPARENT))
        setPadding(dp(12), dp(6), dp(12), dp(6))
      }
    }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM).apply { bottomMargin = dp(140) })

    val buttons = LinearLayout(this).apply { gravity = Gravity.CENTER }
    // A lambda, so each button gets its own LayoutParams object.
    val buttonParams = { LinearLayout.LayoutParams(dp(64), dp(64)).apply { setMargins(dp(24), 0, dp(24), 0) } }
    if (SScanBridge.showFlashlight) {
      // torchButton stays null when the flashlight is hidden, so its callers use ?.
      torchButton = SScanIconButton(this, SScanIconButton.TYPE_TORCH).apply { setOnClickListener { toggleTorch() } }
      buttons.addView(torchButton, buttonParams())
    }
    if (SScanBridge.showAlbum) {
      albumButton = SScanIconButton(this, SScanIconButton.TYPE_ALBUM).apply { setOnClickListener { pickAlbum() } }
      buttons.addView(albumButton, buttonParams())
    }
    root.addView(buttons, FrameLayout.LayoutParams(MATCH_PARENT, dp(64), Gravity.BOTTOM).apply { bottomMargin = dp(48) })

    tipView = TextView(this).apply {
      text = SScanBridge.successTipText
      setTextColor(Color.WHITE)
      setBackgroundColor(Color.argb(160, 0, 0, 0))
      setPadding(dp(16), dp(8), dp(16), dp(8))
      visibility = View.GONE
    }
    root.addView(tipView, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
    setContentView(root)
  }

  private fun openCamera() {
    // Called from both onResume and the permission result. The guard keeps it to one open camera.
    if (camera != null || isFinishing) return
    try {
      // Camera.open returns null when there is no back-facing camera. The throw sends that case to
      // the same error path.
      val opened = Camera.open() ?: throw IllegalStateException("No back-facing camera")
      camera = opened
      // The preview size is read once. onPreviewFrame relies on it to know the frame layout.
      opened.parameters.previewSize.let {
        frameWidth = it.width
        frameHeight = it.height
      }
      // The screen is portrait and the sensor landscape; frames are turned the same way to decode.
      opened.setDisplayOrientation(90)
      opened.setPreviewCallback(this)
      // If the surface is not ready yet, surfaceCreated starts the preview later instead.
      if (surfaceReady) startPreview(opened, preview.holder)
    } catch (e: RuntimeException) {
      SScanBridge.cameraUnavailableError(e.message ?: "Camera is unavailable")
      finish()
    }
  }

  /**
   * Both start paths meet here, whether the camera or the surface was ready first.
   */
  private fun startPreview(opened: Camera, holder: SurfaceHolder) {
    try {
      opened.setPreviewDisplay(holder)
      opened.startPreview()
    } catch (e: Exception) {
      SScanBridge.cameraUnavailableError(e.message ?: "Camera is unavailable")
      finish()
    }
  }

  override fun surfaceCreated(holder: SurfaceHolder) {
    surfaceReady = true
    camera?.let { startPreview(it, holder) }
  }

  override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

  /**
   * Only the flag is cleared here. The camera itself is released in onPause.
   */
  override fun surfaceDestroyed(holder: SurfaceHolder) {
    surfaceReady = false
  }

  override fun onPreviewFrame(data: ByteArray, cam: Camera) {
    // Frames are dropped while a decode runs, while scanning is off, or before ignoreUntil.
    if (busy || !scanning || SystemClock.uptimeMillis() < ignoreUntil) return
    busy = true
    // The sizes are copied so the worker uses the values current at hand-off.
    val width = frameWidth
    val height = frameHeight
    decoder.execute {
      // NV21's first width * height bytes are the luminance, turned here a quarter clockwise.
      val turned = ByteArray(width * height)
      // Pixel (x, y) moves to row x, column height-1-y of an image height pixels wide. For
      // example, with width 4 and height 3, pixel (0,0) lands at index 2, the top-right corner.
      for (y in 0 until height) for (x in 0 until width) turned[x * height + height - 1 - y] = data[y * width + x]
      // The rotated plane is height wide and width tall, and the whole of it is decoded unflipped.
      val candidates = decode(PlanarYUVLuminanceSource(turned, height, width, 0, 0, height, width, false), false)
      runOnUiThread {
        busy = false
        // A result that arrives after scanning stopped is discarded.
        if (scanning) onCandidates(candidates)
      }
    }
  }

  private fun decode(source: LuminanceSource, fromAlbum: Boolean): List<SScanCandidate> {
    val results = try {
      // GenericMultipleBarcodeReader can return several codes from one image. A ReaderException
      // means none were found and gives an empty list.
      GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints)
    } catch (_: ReaderException) {
      emptyArray()
    }
    // Maps source pixels to markerLayer pixels. For example, a 480-wide source on a 1080-wide
    // layer gives a scale of 2.25.
    val scaleX = markerLayer.width.toFloat() / source.width
    val scaleY = markerLayer.height.toFloat() / source.height
    return results.map { result ->
      val points = result.resultPoints.orEmpty().filterNotNull()
      SScanCandidate(
        result.text,
        (0..12).map { 1 shl it }.firstOrNull { normalizeFormat(it) == result.barcodeFormat.name } ?: 0,
        points.map { it.x }.average().toFloat() * scaleX,
        points.map { it.y }.average().toFloat() * scaleY,
        fromAlbum
      )
    }
  }

  private fun onCandidates(candidates: List<SScanCandidate>) {
    // Empty results on every 10th consecutive miss step the zoom up by one while it is below a
    // third of max. For example, with maxZoom 30 it climbs to 10 and stops.
    if (candidates.isEmpty()) {
      missedFrames++
      if (SScanBridge.autoZoom && missedFrames % 10 == 0) zoomTo { zoom, max -> if (zoom < max / 3) zoom + 1 else zoom }
      return
    }
    missedFrames = 0
    // A hit resets auto zoom to no zoom.
    if (SScanBridge.autoZoom) zoomTo { _, _ -> 0 }
    when {
      SScanBridge.continuous -> sendContinuous(candidates)
      candidates.size > 1 && SScanBridge.manualSelect -> showSelection(candidates)
      else -> finishWith(candidates[0])
    }
  }

  private fun sendContinuous(candidates: List<SScanCandidate>) {
    scanning = true
    var sent = false
    for (candidate in candidates) {
      // Without deduplicate, repeated content is sent again and appended to kept again.
      if (SScanBridge.deduplicate && candidate.content in kept) continue
      kept.add(candidate.content)
      sent = true
      SScanBridge.sendSuccess(candidate.content, normalizeFormat(candidate.format), candidate.format.toString(), candidate.fromAlbum)
    }
    if (sent) {
      // Frames are paused for scanInterval only when something new was sent. For example, an
      // interval of 1500 pauses frames for 1.5 seconds.
      ignoreUntil = SystemClock.uptimeMillis() + SScanBridge.scanInterval
      showTip()
    }
  }

  private fun showSelection(candidates: List<SScanCandidate>) {
    // Scanning stays off until a marker is tapped or goBack clears the markers.
    scanning = false
    overlay.showSelectionMask(true)
    backButton.showCancel(true)
    val size = (40 * resources.displayMetrics.density).toInt()
    for (candidate in candidates) {
      val marker = SScanMarkerView(this, parseColor(SScanBridge.scanLineColor, Color.rgb(7, 193, 96)))
      marker.setOnClickListener { finishWith(candidate) }
      markerLayer.addView(marker, FrameLayout.LayoutParams(size, size).apply {
        // Centres each 40 dp marker on its code. For example, a centre at (300, 500) with size 110
        // px gives margins 245 and 445.
        leftMargin = candidate.centerX.toInt() - size / 2
        topMargin = candidate.centerY.toInt() - size / 2
      })
    }
  }

  private fun finishWith(candidate: SScanCandidate) {
    scanning = false
    if (SScanBridge.vibrate) {
      @Suppress("DEPRECATION")
      (getSystemService(VIBRATOR_SERVICE) as? Vibrator)?.vibrate(200)
    }
    if (SScanBridge.beep) {
      val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 80)
      tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
      // The tone generator is released after 300 ms, once the 150 ms tone has ended.
      window.decorView.postDelayed({ tone.release() }, 300)
    }
    showTip()
    // The result goes to the bridge before the activity finishes.
    SScanBridge.finishSuccess(candidate.content, normalizeFormat(candidate.format), candidate.format.toString(), candidate.fromAlbum)
    finish()
  }

  private fun showTip() {
    if (!SScanBridge.showSuccessTip) return
    tipView.visibility = View.VISIBLE
    // Restarts the one-second hide timer, so repeated tips extend it.
    tipView.removeCallbacks(hideTip)
    tipView.postDelayed(hideTip, 1000)
  }

  private fun goBack() {
    // The order matters: open markers are dismissed first and scanning resumes. Continuous mode
    // then returns all kept contents, and otherwise the scan is cancelled.
    when {
      markerLayer.childCount > 0 -> {
        markerLayer.removeAllViews()
        backButton.showCancel(false)
        scanning = true
        overlay.start()
      }
      SScanBridge.continuous -> {
        SScanBridge.finishContinuousSuccess(kept)
        finish()
      }
      else -> {
        SScanBridge.sendCancel()
        finish()
      }
    }
  }

  private fun toggleTorch() {
    val opened = camera ?: return
    try {
      // The whole parameter set is written back. torchOn flips only if that write succeeds, and a
      // failure leaves the state unchanged.
      opened.parameters = opened.parameters.apply {
        flashMode = if (torchOn) Camera.Parameters.FLASH_MODE_OFF else Camera.Parameters.FLASH_MODE_TORCH
      }
      torchOn = !torchOn
      torchButton?.setIconState(torchOn)
    } catch (_: RuntimeException) {
    }
  }

  /** Sets the zoom to next(current, max), within 0..max, where the camera supports zoom. */
  private fun zoomTo(next: (zoom: Int, max: Int) -> Int) {
    // A camera error while reading or applying parameters is ignored and the zoom stays as it was.
    val opened = camera ?: return
    try {
      val parameters = opened.parameters
      if (!parameters.isZoomSupported) return
      parameters.zoom = next(parameters.zoom, parameters.maxZoom).coerceIn(0, parameters.maxZoom)
      opened.parameters = parameters
    } catch (_: RuntimeException) {
    }
  }

  private fun pickAlbum() {
    // Frames are ignored while the picker is open. A cancelled pick turns scanning back on.
    scanning = false
    startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_ALBUM)
  }

  @Deprecated("Kept for the platform's own picker result.")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode != REQUEST_ALBUM) return
    val uri = data?.data
    // A cancelled pick, or one with no URI, resumes live scanning.
    if (resultCode != RESULT_OK || uri == null) {
      scanning = true
      return
    }
    decoder.execute {
      // Any failure while reading or decoding the image, including an unreadable stream, ends as
      // an empty list.
      val candidates = try {
        val bitmap = contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        decode(RGBLuminanceSource(bitmap.width, bitmap.height, pixels), true)
      } catch (_: Exception) {
        emptyList()
      }
      runOnUiThread {
        if (candidates.isEmpty()) {
          // An album image with no code closes the screen with a failure, unlike live frames,
          // which keep scanning.
          SScanBridge.scanFailed("No code found in the image")
          finish()
        } else {
          // Album results follow the same dispatch as frames, even though scanning is off at this
          // point.
          onCandidates(candidates)
        }
      }
    }
  }
}

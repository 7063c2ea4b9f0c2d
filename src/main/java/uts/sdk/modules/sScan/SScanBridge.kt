/*
 * Coordinates one scan session at a time between the calling script and SScanActivity. startScan
 * checks and sets the scanning flag under the object lock, copies every option into the internal
 * fields other classes read, stores both callbacks, and then launches the activity on the UI
 * thread. attachActivity and detachActivity track the live activity weakly, and closeScan uses
 * that reference or the closeRequested flag to end the session early. The terminal methods reset
 * all session state through clearLocked and then invoke a callback after leaving the lock.
 * sendSuccess delivers a result without ending the session.
 */
package uts.sdk.modules.sScan

import android.app.Activity
import android.content.Intent
import io.dcloud.uts.UTSAndroid
import java.lang.ref.WeakReference
import org.json.JSONArray

object SScanBridge {
  private const val ERROR_CAMERA_PERMISSION_DENIED = 1300001
  private const val ERROR_CAMERA_UNAVAILABLE = 1300002
  private const val ERROR_ALREADY_RUNNING = 1300003
  private const val ERROR_USER_CANCEL = 1300004
  private const val ERROR_SCAN_FAILED = 1300005

  /**
   * True from a successful startScan until clearLocked runs; it is the only guard against a second
   * concurrent session.
   */
  private var scanning = false
  /**
   * Set by closeScan even before any activity is attached, so shouldCloseAfterCreate can still
   * report the request to an activity created later.
   */
  private var closeRequested = false
  /**
   * Held weakly so the bridge does not keep a finished activity alive; it stays null until
   * attachActivity runs.
   */
  private var activityRef: WeakReference<SScanActivity>? = null
  private var successCallback: ((String, String, String, Boolean) -> Unit)? = null
  private var failCallback: ((Int, String) -> Unit)? = null

  /**
   * These option fields keep their defaults only until the first startScan overwrites them all;
   * clearLocked never resets them, so they keep the last session's values between scans.
   */
  internal var pageTitle = "扫码"
  internal var titleColor = "#FFFFFF"
  internal var titleFontSize = 18f
  internal var content = "将二维码或条形码放入屏幕内"
  internal var contentColor = "#FFFFFF"
  internal var contentFontSize = 15f
  internal var contentBackgroundColor = ""
  internal var vibrate = false
  internal var beep = false
  internal var manualSelect = true
  internal var scanLineColor = "#07C160"
  internal var flashlightActiveColor = "#07C160"
  internal var autoZoom = true
  internal var pinchZoom = true
  internal var showFlashlight = true
  internal var showAlbum = true
  internal var continuous = false
  internal var deduplicate = false
  internal var showSuccessTip = true
  internal var successTipText = "扫描成功"
  internal var scanInterval = 1200L
  internal var scanTypes = "qrCode,barCode"

  @JvmStatic
  fun isScanning(): Boolean {
    synchronized(this) {
      return scanning
    }
  }

  @JvmStatic
  fun startScan(
    title: String,
    titleTextColor: String,
    titleTextSize: Number,
    contentText: String,
    contentTextColor: String,
    contentTextSize: Number,
    contentBgColor: String,
    shouldVibrate: Boolean,
    shouldBeep: Boolean,
    shouldManualSelect: Boolean,
    lineColor: String,
    activeFlashlightColor: String,
    shouldAutoZoom: Boolean,
    shouldPinchZoom: Boolean,
    shouldShowFlashlight: Boolean,
    shouldShowAlbum: Boolean,
    shouldContinuous: Boolean,
    shouldDeduplicate: Boolean,
    shouldShowSuccessTip: Boolean,
    successTipContent: String,
    scanIntervalMs: Number,
    typeText: String,
    onSuccess: (String, String, String, Boolean) -> Unit,
    onFail: (Int, String) -> Unit,
  ) {
    // The check and the set happen under one lock, so two racing calls cannot both start. The
    // loser gets ERROR_ALREADY_RUNNING, and the running session's fields and callbacks are left
    // untouched.
    synchronized(this) {
      if (scanning) {
        onFail(ERROR_ALREADY_RUNNING, "Scanner is already running")
        return
      }
      scanning = true
      closeRequested = false
      activityRef = null
      pageTitle = title
      titleColor = titleTextColor
      titleFontSize = titleTextSize.toFloat()
      content = contentText
      contentColor = contentTextColor
      contentFontSize = contentTextSize.toFloat()
      contentBackgroundColor = contentBgColor
      vibrate = shouldVibrate
      beep = shouldBeep
      manualSelect = shouldManualSelect
      scanLineColor = lineColor
      flashlightActiveColor = activeFlashlightColor
      autoZoom = shouldAutoZoom
      pinchZoom = shouldPinchZoom
      showFlashlight = shouldShowFlashlight
      showAlbum = shouldShowAlbum
      continuous = shouldContinuous
      deduplicate = shouldDeduplicate
      showSuccessTip = shouldShowSuccessTip
      // A blank tip such as "   " falls back to the default text.
      successTipText = successTipContent.ifBlank { "扫描成功" }
      // Fractional values are truncated and negatives are clamped, so 1200.9 becomes 1200 and -5
      // becomes 0.
      scanInterval = scanIntervalMs.toLong().coerceAtLeast(0L)
      scanTypes = typeText.ifBlank { "qrCode,barCode" }
      successCallback = onSuccess
      failCallback = onFail
    }

    // This runs outside the lock. If no activity is available, sendFailure clears the session just
    // opened, so a later startScan is not blocked.
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
      sendFailure(ERROR_SCAN_FAILED, "Cannot get current activity")
      return
    }
    // A launch failure is reported through sendFailure, which also resets scanning.
    activity.runOnUiThread {
      try {
        activity.startActivity(Intent(activity, SScanActivity::class.java))
      } catch (e: Throwable) {
        sendFailure(ERROR_SCAN_FAILED, e.message ?: "Cannot start scanner")
      }
    }
  }

  @JvmStatic
  fun closeScan(): Boolean {
    var activity: SScanActivity? = null
    var shouldClose = false
    synchronized(this) {
      // With no session running, this returns false and changes nothing. If the activity has not
      // attached yet, only closeRequested is recorded and no close call is posted.
      if (scanning) {
        shouldClose = true
        closeRequested = true
        activity = activityRef?.get()
      }
    }
    if (!shouldClose) {
      return false
    }
    activity?.runOnUiThread {
      activity?.closeFromBridge()
    }
    return true
  }

  internal fun attachActivity(activity: SScanActivity) {
    synchronized(this) {
      activityRef = WeakReference(activity)
    }
  }

  internal fun detachActivity(activity: SScanActivity) {
    synchronized(this) {
      // The identity check stops an older activity detaching late from clearing the reference to a
      // newer one.
      if (activityRef?.get() === activity) {
        activityRef = null
      }
    }
  }

  internal fun shouldCloseAfterCreate(): Boolean {
    synchronized(this) {
      return closeRequested
    }
  }

  /**
   * This does not clear the session, so it can fire repeatedly while scanning continues.
   */
  internal fun sendSuccess(content: String, type: String, rawType: String, fromAlbum: Boolean) {
    var callback: ((String, String, String, Boolean) -> Unit)? = null
    synchronized(this) {
      callback = successCallback
    }
    callback?.invoke(content, type, rawType, fromAlbum)
  }

  /**
   * The state is cleared before the callback runs, so the callback can start a new scan without
   * hitting ERROR_ALREADY_RUNNING.
   */
  internal fun finishSuccess(content: String, type: String, rawType: String, fromAlbum: Boolean) {
    var callback: ((String, String, String, Boolean) -> Unit)? = null
    synchronized(this) {
      callback = successCallback
      clearLocked()
    }
    callback?.invoke(content, type, rawType, fromAlbum)
  }

  /**
   * Results are packed as a JSON array string: ["a","b"] is delivered as content ["a","b"] with
   * type CONTINUOUS.
   */
  internal fun finishContinuousSuccess(results: List<String>) {
    val array = JSONArray()
    results.forEach { array.put(it) }
    finishSuccess(array.toString(), "CONTINUOUS", "CONTINUOUS_RESULTS", false)
  }

  /**
   * This ends the session. Once the session is cleared, the stored callback is null, so any later
   * failure or success report invokes nothing.
   */
  internal fun sendFailure(code: Int, message: String) {
    var callback: ((Int, String) -> Unit)? = null
    synchronized(this) {
      callback = failCallback
      clearLocked()
    }
    callback?.invoke(code, message)
  }

  internal fun sendCancel() {
    sendFailure(ERROR_USER_CANCEL, "User canceled scan")
  }

  /**
   * This ends the session without notifying either callback.
   */
  internal fun closeSilently() {
    synchronized(this) {
      clearLocked()
    }
  }

  internal fun cameraPermissionError() {
    sendFailure(ERROR_CAMERA_PERMISSION_DENIED, "Camera permission denied")
  }

  internal fun cameraUnavailableError(message: String) {
    sendFailure(ERROR_CAMERA_UNAVAILABLE, message)
  }

  internal fun scanFailed(message: String) {
    sendFailure(ERROR_SCAN_FAILED, message)
  }

  internal fun finishWithoutCallback() {
    synchronized(this) {
      clearLocked()
    }
  }

  // Caller must hold the lock on this object.
  private fun clearLocked() {
    // Only session state is reset here; the option fields are left as they are.
    scanning = false
    closeRequested = false
    activityRef = null
    successCallback = null
    failCallback = null
  }
}

/*
 * Turns a scan request into one call to SScanBridge.startScan and routes the bridge's callbacks
 * back to the caller's success, fail and complete handlers. Every unset option is filled with a
 * default, and the scan types are joined into a comma list. In continuous mode, each decoded code
 * fires only success. The final result, whose raw type is CONTINUOUS_RESULTS, is JSON-parsed and
 * fires success and then complete. scanCodeAsync wraps the callbacks so a promise settles once,
 * and the ByJs entry points copy a JSON options object field by field into ScanCodeOptions before
 * taking those same paths.
 */
package uts.sdk.modules.sScan

import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toDeferred

import kotlinx.coroutines.Deferred

val UniErrorSubject = "s-scan"

/**
 * Error codes mapped to their messages; scanCode sends the 1300003 code with this same text as a
 * literal rather than reading it from the map.
 */
val ScanCodeErrors: Map<Number, String> = Map(_uA(
	_uA(1300001, "Camera permission denied"),
	_uA(1300002, "Camera is unavailable"),
	_uA(1300003, "Scanner is already running"),
	_uA(1300004, "User canceled scan"),
	_uA(1300005, "Scan failed")
))

val DEFAULT_TITLE = "扫码"
val DEFAULT_CONTENT = "将二维码或条形码放入屏幕内"
val DEFAULT_SCAN_LINE_COLOR = "#07C160"
val DEFAULT_SCAN_INTERVAL: Number = 1200
val DEFAULT_SUCCESS_TIP_TEXT = "扫描成功"
/**
 * Raw scan type that marks the final result of a continuous scan; only a result with this type
 * gets JSON-parsed and ends the callback sequence.
 */
val CONTINUOUS_RESULT_RAW_TYPE = "CONTINUOUS_RESULTS"

/**
 * Drops empty entries and joins the rest, so ["qrCode", "", "pdf417"] gives "qrCode,pdf417"; a
 * null list, an empty list or a list of empty strings gives "qrCode,barCode".
 */
fun normalizeScanTypes(options: ScanCodeOptions?): String {
	var scanTypes = options?.scanType
	if (scanTypes == null || numberEquals(scanTypes.length, 0)) {
		return "qrCode,barCode"
	}

	var normalized = UTSArray<String>()
	for (scanType in scanTypes) {
		if (scanType.length > 0) {
			normalized.push(scanType)
		}
	}
	if (numberEquals(normalized.length, 0)) {
		return "qrCode,barCode"
	}
	return normalized.join(",")
}

fun styleColor(style: ScanTextStyle?, fallback: String): String {
	return style?.color ?: fallback
}

fun styleFontSize(style: ScanTextStyle?, fallback: Number): Number {
	return style?.fontSize ?: fallback
}

fun styleBackgroundColor(style: ScanTextStyle?, fallback: String): String {
	return style?.backgroundColor ?: fallback
}

/**
 * onlyFromCamera = true hides the album even when showAlbum is true; otherwise the album shows
 * unless showAlbum is explicitly false.
 */
fun shouldShowAlbum(options: ScanCodeOptions): Boolean {
	if (options.onlyFromCamera == true) {
		return false
	}
	return options.showAlbum ?: true
}

/**
 * Plain results pass through as strings; a continuous batch is parsed, and a parse error or a null
 * parse gives "" instead of throwing.
 */
fun normalizeResult(result: String, rawScanType: String): Any {
	if (rawScanType != CONTINUOUS_RESULT_RAW_TYPE) {
		return result
	}
	return kotlin.runCatching {
		JSON.parse(result) ?: ""
	}.getOrDefault("")
}

fun makeSuccess(result: String, scanType: String, rawScanType: String, fromAlbum: Boolean): ScanCodeSuccess {
	return ScanCodeSuccess(
		result = normalizeResult(result, rawScanType),
		scanType = scanType,
		rawScanType = rawScanType,
		fromAlbum = fromAlbum,
		charSet = "UTF-8"
	)
}

fun emitSuccess(options: ScanCodeOptions?, result: ScanCodeSuccess) {
	options?.success?.invoke(result)
}

/**
 * complete receives the same success object after success; nothing runs when options is null.
 */
fun finishSuccess(options: ScanCodeOptions?, result: ScanCodeSuccess) {
	options?.let {
		emitSuccess(it, result)
		it.complete?.invoke(result)
	}
}

/**
 * The fail object is passed to fail and then to complete, the same order finishSuccess uses.
 */
fun finishFail(options: ScanCodeOptions?, errCode: Number, message: String) {
	val fail = ScanCodeFailImpl(errCode = errCode, message = message)
	options?.let {
		it.fail?.invoke(fail)
		it.complete?.invoke(fail)
	}
}

fun scanCode(options: ScanCodeOptions) {
	// A second start while a scan is active fails at once with 1300003, and the bridge is not
	// called.
	if (SScanBridge.isScanning()) {
		finishFail(options, 1300003, "Scanner is already running")
		return
	}

	SScanBridge.startScan(
		title = options.title ?: DEFAULT_TITLE,
		titleTextColor = styleColor(options.titleStyle, "#FFFFFF"),
		titleTextSize = styleFontSize(options.titleStyle, 18),
		contentText = (options.content ?: options.prompt) ?: DEFAULT_CONTENT,
		contentTextColor = styleColor(options.contentStyle, "#FFFFFF"),
		contentTextSize = styleFontSize(options.contentStyle, 15),
		contentBgColor = styleBackgroundColor(options.contentStyle, ""),
		shouldVibrate = options.vibrate ?: false,
		shouldBeep = options.beep ?: false,
		shouldManualSelect = options.manualSelect ?: true,
		lineColor = options.scanLineColor ?: DEFAULT_SCAN_LINE_COLOR,
		activeFlashlightColor = options.flashlightActiveColor ?: (options.scanLineColor ?: DEFAULT_SCAN_LINE_COLOR),
		shouldAutoZoom = options.autoZoom ?: true,
		shouldPinchZoom = options.pinchZoom ?: true,
		shouldShowFlashlight = options.showFlashlight ?: true,
		shouldShowAlbum = shouldShowAlbum(options),
		shouldContinuous = options.continuous ?: false,
		shouldDeduplicate = options.deduplicate ?: false,
		shouldShowSuccessTip = options.showSuccessTip ?: true,
		successTipContent = options.successTipText ?: DEFAULT_SUCCESS_TIP_TEXT,
		scanIntervalMs = options.scanInterval ?: DEFAULT_SCAN_INTERVAL,
		typeText = normalizeScanTypes(options),
		onSuccess = { result, scanType, rawScanType, fromAlbum ->
			val success = makeSuccess(result, scanType, rawScanType, fromAlbum)
			if (options.continuous == true && rawScanType != CONTINUOUS_RESULT_RAW_TYPE) {
				emitSuccess(options, success)
			} else {
				finishSuccess(options, success)
			}
		},
		onFail = { errCode, errMsg ->
			finishFail(options, errCode, errMsg)
		}
	)
}

/**
 * The caller's success and fail are replaced on the options object itself, so the object keeps the
 * wrappers afterwards; complete is left as is and still fires.
 */
fun scanCodeAsync(options: ScanCodeOptions): UTSPromise<ScanCodeSuccess> {
	return UTSPromise<ScanCodeSuccess> { resolve, reject ->
		val originSuccess = options.success
		val originFail = options.fail

		options.success = fun(success: ScanCodeSuccess) {
			originSuccess?.invoke(success)
			// Intermediate continuous results reach only the original callback, so the promise
			// resolves only on the final result.
			if (options.continuous == true && success.rawScanType != CONTINUOUS_RESULT_RAW_TYPE) {
				return
			}
			resolve(success)
		}
		options.fail = fun(fail: ScanCodeFail) {
			originFail?.invoke(fail)
			// The caller's own fail handler runs before the promise is rejected.
			reject(fail)
		}

		scanCode(options)
	}
}

fun closeScan(): Boolean {
	return SScanBridge.closeScan()
}

/**
 * Callbacks are forwarded through closures that read options at call time rather than copying the
 * function references.
 */
fun scanCodeByJs(options: ScanCodeOptionsJSONObject) {
	scanCode(ScanCodeOptions(
		scanType = options.scanType,
		onlyFromCamera = options.onlyFromCamera,
		title = options.title,
		titleStyle = options.titleStyle,
		prompt = options.prompt,
		content = options.content,
		contentStyle = options.contentStyle,
		vibrate = options.vibrate,
		beep = options.beep,
		manualSelect = options.manualSelect,
		scanLineColor = options.scanLineColor,
		flashlightActiveColor = options.flashlightActiveColor,
		autoZoom = options.autoZoom,
		pinchZoom = options.pinchZoom,
		showFlashlight = options.showFlashlight,
		showAlbum = options.showAlbum,
		continuous = options.continuous,
		deduplicate = options.deduplicate,
		showSuccessTip = options.showSuccessTip,
		successTipText = options.successTipText,
		scanInterval = options.scanInterval,
		success = fun(success: ScanCodeSuccess) {
			options.success?.invoke(success)
		},
		fail = fun(fail: ScanCodeFail) {
			options.fail?.invoke(fail)
		},
		complete = fun(result: Any) {
			options.complete?.invoke(result)
		}
	))
}

/**
 * Uses the same field mapping as scanCodeByJs but goes through scanCodeAsync and converts the
 * promise to a Deferred.
 */
suspend fun scanCodeAsyncByJs(options: ScanCodeOptionsJSONObject): Deferred<ScanCodeSuccess> {
	return scanCodeAsync(ScanCodeOptions(
		scanType = options.scanType,
		onlyFromCamera = options.onlyFromCamera,
		title = options.title,
		titleStyle = options.titleStyle,
		prompt = options.prompt,
		content = options.content,
		contentStyle = options.contentStyle,
		vibrate = options.vibrate,
		beep = options.beep,
		manualSelect = options.manualSelect,
		scanLineColor = options.scanLineColor,
		flashlightActiveColor = options.flashlightActiveColor,
		autoZoom = options.autoZoom,
		pinchZoom = options.pinchZoom,
		showFlashlight = options.showFlashlight,
		showAlbum = options.showAlbum,
		continuous = options.continuous,
		deduplicate = options.deduplicate,
		showSuccessTip = options.showSuccessTip,
		successTipText = options.successTipText,
		scanInterval = options.scanInterval,
		success = fun(success: ScanCodeSuccess) {
			options.success?.invoke(success)
		},
		fail = fun(fail: ScanCodeFail) {
			options.fail?.invoke(fail)
		},
		complete = fun(result: Any) {
			options.complete?.invoke(result)
		}
	)).toDeferred()
}

fun closeScanByJs(): Boolean {
	return closeScan()
}

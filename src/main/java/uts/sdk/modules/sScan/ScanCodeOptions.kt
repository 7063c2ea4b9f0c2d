/*
 * Holds the typed options for one scanCode call. Every field is nullable, so a caller sets only
 * the options it needs. The success, fail and complete callbacks receive the result.
 */
package uts.sdk.modules.sScan

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class ScanCodeOptions(
  var scanType: UTSArray<String>? = null,
  var onlyFromCamera: Boolean? = null,
  var title: String? = null,
  var titleStyle: ScanTextStyle? = null,
  var prompt: String? = null,
  var content: String? = null,
  var contentStyle: ScanTextStyle? = null,
  var vibrate: Boolean? = null,
  var beep: Boolean? = null,
  var manualSelect: Boolean? = null,
  var scanLineColor: String? = null,
  var flashlightActiveColor: String? = null,
  var autoZoom: Boolean? = null,
  var pinchZoom: Boolean? = null,
  var showFlashlight: Boolean? = null,
  var showAlbum: Boolean? = null,
  var continuous: Boolean? = null,
  var deduplicate: Boolean? = null,
  var showSuccessTip: Boolean? = null,
  var successTipText: String? = null,
  var scanInterval: Number? = null,
  var success: ((result: ScanCodeSuccess) -> Unit)? = null,
  var fail: ((res: ScanCodeFail) -> Unit)? = null,
  var complete: ((res: Any) -> Unit)? = null,
) : UTSObject()

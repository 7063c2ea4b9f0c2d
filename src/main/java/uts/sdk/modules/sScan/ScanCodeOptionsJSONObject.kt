/*
 * Mirrors ScanCodeOptions field for field as a UTSJSONObject. The three callbacks are held as
 * untyped UTSCallback values rather than Kotlin function types. Every property is open, so
 * subclasses can override it.
 */
package uts.sdk.modules.sScan

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ScanCodeOptionsJSONObject() : UTSJSONObject() {
  open var scanType: UTSArray<String>? = null
  open var onlyFromCamera: Boolean? = null
  open var title: String? = null
  open var titleStyle: ScanTextStyle? = null
  open var prompt: String? = null
  open var content: String? = null
  open var contentStyle: ScanTextStyle? = null
  open var vibrate: Boolean? = null
  open var beep: Boolean? = null
  open var manualSelect: Boolean? = null
  open var scanLineColor: String? = null
  open var flashlightActiveColor: String? = null
  open var autoZoom: Boolean? = null
  open var pinchZoom: Boolean? = null
  open var showFlashlight: Boolean? = null
  open var showAlbum: Boolean? = null
  open var continuous: Boolean? = null
  open var deduplicate: Boolean? = null
  open var showSuccessTip: Boolean? = null
  open var successTipText: String? = null
  open var scanInterval: Number? = null
  /**
   * Unlike ScanCodeOptions, these callbacks declare no parameter types, so their arguments are not
   * type-checked here.
   */
  open var success: UTSCallback? = null
  open var fail: UTSCallback? = null
  open var complete: UTSCallback? = null
}

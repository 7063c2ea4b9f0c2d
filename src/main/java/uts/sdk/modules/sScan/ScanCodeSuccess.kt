/*
 * Holds one scan's data as a UTSObject; result and scanType are marked JsonNotNull, while the
 * other three fields default to null.
 */
package uts.sdk.modules.sScan

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ScanCodeSuccess(
    @JsonNotNull
    open var result: Any,
    @JsonNotNull
    open var scanType: String,
    open var rawScanType: String? = null,
    open var fromAlbum: Boolean? = null,
    open var charSet: String? = null
) : UTSObject()

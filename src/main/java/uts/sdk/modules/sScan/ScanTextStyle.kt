/*
 * Holds three optional text style values as a UTSObject, each defaulting to null.
 */
package uts.sdk.modules.sScan

import io.dcloud.uts.UTSObject

open class ScanTextStyle(
    open var color: String? = null,
    open var fontSize: Number? = null,
    open var backgroundColor: String? = null
) : UTSObject()

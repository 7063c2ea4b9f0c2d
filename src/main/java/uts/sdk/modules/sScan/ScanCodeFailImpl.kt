/*
 * Builds a scan error. An empty message falls back to the ScanCodeErrors text for the code, then
 * to a generic text.
 */
package uts.sdk.modules.sScan

import io.dcloud.uniapp.UniError

open class ScanCodeFailImpl (
  errCode: Number,
  message: String,
) : UniError(), ScanCodeFail {
  override lateinit var errCode: Number;

  init {
    this.errSubject = UniErrorSubject;
    this.errCode = errCode;
    this.errMsg = message.ifEmpty { ScanCodeErrors.get(errCode) ?: "Scan failed" };
  }
}

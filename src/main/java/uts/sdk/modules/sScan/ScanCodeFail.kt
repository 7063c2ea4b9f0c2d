/*
 * Error type for failed scans, adding a numeric errCode to IUniError.
 */
package uts.sdk.modules.sScan

import io.dcloud.uniapp.IUniError

interface ScanCodeFail : IUniError {
  override var errCode: Number
}

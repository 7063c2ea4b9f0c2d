// Stand-in for the host runtime's error types (io.dcloud.uniapp), which no registry serves:
// only the members this plug-in uses.
package io.dcloud.uniapp

interface IUniError {
  var errSubject: String
  var errCode: Number
  var errMsg: String
}

open class UniError : Exception(), IUniError {
  override var errSubject: String = ""
  override open var errCode: Number = 0
  override var errMsg: String = ""

  override val message: String
    get() = errMsg
}

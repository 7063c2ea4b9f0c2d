/*
 * Holds one decoded code with its format, center point and source.
 */
package uts.sdk.modules.sScan

data class SScanCandidate(
  val content: String,
  val format: Int,
  val centerX: Float,
  val centerY: Float,
  val fromAlbum: Boolean,
)

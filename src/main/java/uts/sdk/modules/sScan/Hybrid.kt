package uts.sdk.modules.sScan

import android.graphics.Color

private const val ANDROID_CONTINUOUS_RESULT_RAW_TYPE = "CONTINUOUS_RESULTS"

private const val ANDROID_DEFAULT_SUCCESS_TIP_TEXT = "扫描成功"

/**
 * Blank or unparsable colors return the fallback instead of throwing.
 */
private fun parseColor(value: String, fallback: Int): Int {
  if (value.isBlank()) {
    return fallback
  }

  return try {
    Color.parseColor(value)
  } catch (_: Throwable) {
    fallback
  }
}

/**
 * Scales only alpha, clamped to 0..255; e.g. alpha 200 with factor 0.5 gives 100.
 */
private fun adjustAlpha(color: Int, factor: Float): Int {
  return Color.argb(
    (Color.alpha(color) * factor).toInt().coerceIn(0, 255),
    Color.red(color),
    Color.green(color),
    Color.blue(color)
  )
}

// Barcode format bit flags: 1 CODE_128, 2 CODE_39, 4 CODE_93, 8 CODABAR, 16 DATA_MATRIX,
// 32 EAN_13, 64 EAN_8, 128 ITF, 256 QR_CODE, 512 UPC_A, 1024 UPC_E, 2048 PDF417, 4096 AZTEC
private fun barcodeFormatsFromTypes(typeText: String): IntArray {
  // Drops duplicate flags and keeps insertion order, so QR_CODE comes first.
  val formats = LinkedHashSet<Int>()
  val parts = typeText.split(",").map { it.trim() }.filter { it.isNotEmpty() }

  if (parts.isEmpty() || parts.contains("qrCode")) {
    formats.add(256)
  }

  if (parts.isEmpty() || parts.contains("barCode")) {
    formats.add(1)
    formats.add(2)
    formats.add(4)
    formats.add(8)
    formats.add(32)
    formats.add(64)
    formats.add(128)
    formats.add(512)
    formats.add(1024)
  }

  if (parts.contains("datamatrix")) {
    formats.add(16)
  }

  if (parts.contains("pdf417")) {
    formats.add(2048)
  }

  // Input with only unrecognized names, such as "aztec", still yields QR_CODE.
  if (formats.isEmpty()) {
    formats.add(256)
  }

  return formats.toIntArray()
}

private fun normalizeFormat(format: Int): String {
  return when (format) {
    1 -> "CODE_128"
    2 -> "CODE_39"
    4 -> "CODE_93"
    8 -> "CODABAR"
    16 -> "DATA_MATRIX"
    32 -> "EAN_13"
    64 -> "EAN_8"
    128 -> "ITF"
    256 -> "QR_CODE"
    512 -> "UPC_A"
    1024 -> "UPC_E"
    2048 -> "PDF_417"
    4096 -> "AZTEC"
    else -> "UNKNOWN"
  }
}

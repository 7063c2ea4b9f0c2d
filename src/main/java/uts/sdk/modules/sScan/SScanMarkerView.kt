/*
 * Draws a round marker: a circle filled with the given colour and ringed by a white stroke, with a
 * white right-pointing arrow centred on it. The arrow is a straight shaft plus a chevron. Every
 * size is worked out from the view's current width and height on each draw.
 */
package uts.sdk.modules.sScan

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

internal class SScanMarkerView(context: Context, private val fillColor: Int) : View(context) {
  private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fillColor; style = Paint.Style.FILL }
  private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = resources.displayMetrics.density * 2f }
  private val arrowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE
    style = Paint.Style.STROKE
    strokeWidth = resources.displayMetrics.density * 3f
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // The radius is cut by half the border stroke so the ring stays inside the view; e.g. a 48x48
    // view at density 2 has a 4px stroke, giving r = 24 - 2 = 22.
    val r = Math.min(width, height) / 2f - borderPaint.strokeWidth / 2f
    val cx = width / 2f
    val cy = height / 2f
    canvas.drawCircle(cx, cy, r, fillPaint)
    canvas.drawCircle(cx, cy, r, borderPaint)
    val arrowWidth = width * 0.32f
    val arrowHeight = height * 0.24f
    // The shaft and the chevron's point meet at tipX, so the arrow points right.
    val tipX = cx + arrowWidth * 0.34f
    canvas.drawLine(cx - arrowWidth * 0.42f, cy, tipX, cy, arrowPaint)
    val path = Path().apply {
      moveTo(cx + arrowWidth * 0.02f, cy - arrowHeight * 0.5f)
      lineTo(tipX, cy)
      lineTo(cx + arrowWidth * 0.02f, cy + arrowHeight * 0.5f)
    }
    canvas.drawPath(path, arrowPaint)
  }
}

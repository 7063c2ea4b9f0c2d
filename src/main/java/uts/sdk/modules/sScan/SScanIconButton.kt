/*
 * Draws a torch or album icon as a custom view, centered and scaled from a 24-unit grid to 48% of
 * the view's shorter side. The colors come from the bridge's current option strings, read on every
 * draw. setIconState switches between the active color and white and triggers a redraw.
 */
package uts.sdk.modules.sScan

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/**
 * TYPE_ALBUM draws the album icon; any other value draws the torch.
 */
internal class SScanIconButton(context: Context, private val iconType: Int) : View(context) {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.FILL
    strokeWidth = 1.6f
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
  }
  private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeWidth = 1.8f
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
  }
  /**
   * This flag changes only the draw color, not the shape.
   */
  private var active = false

  fun setIconState(enabled: Boolean) {
    active = enabled
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // For a 100x60 view: iconSize is 28.8, left is 35.6, top is 15.6, and scale is 1.2.
    val iconSize = minOf(width, height) * 0.48f
    val left = (width - iconSize) / 2f
    val top = (height - iconSize) / 2f
    canvas.save()
    canvas.translate(left, top)
    // Icon paths are drawn on a 24x24 grid.
    val scale = iconSize / 24f
    canvas.scale(scale, scale)
    // The active color falls back to the scan line color, which itself falls back to the fixed
    // green.
    val fallbackColor = parseColor(SScanBridge.scanLineColor, Color.rgb(7, 193, 96))
    val activeColor = parseColor(SScanBridge.flashlightActiveColor, fallbackColor)
    val color = if (active) activeColor else Color.WHITE
    if (iconType == TYPE_ALBUM) {
      drawAlbum(canvas, color)
    } else {
      drawTorch(canvas, color)
    }
    // This undoes the translate and scale so they do not leak into later drawing on the canvas.
    canvas.restore()
  }

  private fun drawAlbum(canvas: Canvas, color: Int) {
    strokePaint.color = color
    paint.color = color
    // The frame is stroked, while the terrain and sun are filled with the same color.
    canvas.drawRoundRect(RectF(3f, 3f, 21f, 21f), 1.4f, 1.4f, strokePaint)
    val terrain = Path().apply {
      moveTo(4.8f, 14.2f)
      lineTo(7.2f, 11.8f)
      lineTo(11.4f, 16.0f)
      lineTo(15.7f, 11.7f)
      lineTo(20.0f, 16.0f)
      lineTo(20.0f, 20.0f)
      lineTo(4.0f, 20.0f)
      lineTo(4.0f, 15.1f)
      close()
    }
    canvas.drawPath(terrain, paint)
    canvas.drawCircle(15.6f, 8.4f, 1.7f, paint)
  }

  private fun drawTorch(canvas: Canvas, color: Int) {
    paint.color = color
    strokePaint.color = color
    val shell = Path().apply {
      moveTo(6.2f, 1.6f)
      lineTo(18.0f, 1.6f)
      lineTo(18.0f, 4.2f)
      cubicTo(18.0f, 7.9f, 15.8f, 10.2f, 14.7f, 11.3f)
      lineTo(14.7f, 22.0f)
      lineTo(8.2f, 22.0f)
      lineTo(8.2f, 11.3f)
      cubicTo(7.1f, 10.2f, 4.8f, 7.9f, 4.8f, 4.2f)
      lineTo(4.8f, 1.6f)
      close()
    }
    canvas.drawPath(shell, strokePaint)
    canvas.drawLine(6.1f, 5.2f, 17.9f, 5.2f, strokePaint)
    canvas.drawLine(9.7f, 19.8f, 14.4f, 19.8f, strokePaint)
    // The small filled rectangle is drawn with the fill paint inside the stroked shell.
    canvas.drawRoundRect(RectF(11.2f, 12.8f, 12.8f, 16.2f), 0.8f, 0.8f, paint)
  }

  companion object {
    const val TYPE_TORCH = 1
    const val TYPE_ALBUM = 2
  }
}

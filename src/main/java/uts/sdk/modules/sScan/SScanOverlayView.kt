package uts.sdk.modules.sScan

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

internal class SScanOverlayView(context: Context) : View(context) {
  private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(44, 0, 0, 0); style = Paint.Style.FILL }
  private val selectionMaskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(138, 0, 0, 0); style = Paint.Style.FILL }
  private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = parseColor(SScanBridge.scanLineColor, Color.rgb(7, 193, 96)); strokeWidth = 2f; style = Paint.Style.FILL }
  private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = parseColor(SScanBridge.scanLineColor, Color.rgb(7, 193, 96)); style = Paint.Style.FILL }
  private var running = false
  private var selectionMode = false
  private var lineY = 0f
  private var direction = 1f
  private val tick = object : Runnable {
    override fun run() {
      if (!running) return
      val top = height * 0.28f
      val bottom = height * 0.72f
      if (lineY <= 0f) lineY = top
      lineY += 6f * direction
      // For example, with height 1000 the bounds are 280 and 720; a step landing on 722 flips the
      // direction and is clamped back to 720.
      if (lineY >= bottom || lineY <= top) {
        direction *= -1f
        lineY = lineY.coerceIn(top, bottom)
      }
      invalidate()
      postDelayed(this, 16)
    }
  }

  fun start() {
    if (running) return
    selectionMode = false
    // lineY is only seeded once the view has a height; otherwise the first tick sets it to the top
    // bound.
    if (lineY <= 0f && height > 0) lineY = height * 0.28f
    running = true
    post(tick)
  }

  fun pause() {
    running = false
    removeCallbacks(tick)
    invalidate()
  }

  fun showSelectionMask(enabled: Boolean) {
    selectionMode = enabled
    running = false
    removeCallbacks(tick)
    invalidate()
  }

  fun stop() = pause()

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), if (selectionMode) selectionMaskPaint else maskPaint)
    if (!running) return
    val lineY = if (this.lineY <= 0f) height * 0.32f else this.lineY
    val lineColor = parseColor(SScanBridge.scanLineColor, Color.rgb(7, 193, 96))
    val left = width * 0.10f
    val right = width * 0.90f
    // The trail is 7% of the height but capped at 24% of the width, so it stays short on tall,
    // narrow views.
    val trailHeight = (height * 0.07f).coerceAtMost(width * 0.24f)
    glowPaint.shader = LinearGradient(0f, lineY - trailHeight, 0f, lineY, intArrayOf(Color.TRANSPARENT, adjustAlpha(lineColor, 0.14f), adjustAlpha(lineColor, 0.42f)), floatArrayOf(0f, 0.62f, 1f), Shader.TileMode.CLAMP)
    canvas.drawRect(left, lineY - trailHeight, right, lineY, glowPaint)
    glowPaint.shader = LinearGradient(0f, lineY, 0f, lineY + trailHeight * 0.18f, adjustAlpha(lineColor, 0.22f), Color.TRANSPARENT, Shader.TileMode.CLAMP)
    canvas.drawRect(left, lineY, right, lineY + trailHeight * 0.18f, glowPaint)
    glowPaint.shader = null
    linePaint.color = lineColor
    val halfThickness = (resources.displayMetrics.density * 0.75f).coerceAtLeast(0.75f)
    canvas.drawRoundRect(RectF(left, lineY - halfThickness, right, lineY + halfThickness), 2f, 2f, linePaint)
  }
}

/*
 * A TextView used as the scanner's back control that draws one of two things: its text when cancel
 * mode is on, or a custom-painted left-pointing arrow centered in its bounds. showCancel switches
 * the mode and triggers a redraw.
 */
package uts.sdk.modules.sScan

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.widget.TextView

internal class SScanBackButton(context: Context) : TextView(context) {
	private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
	/**
	 * Read by onDraw to choose between text rendering and the arrow path.
	 */
	private var cancelMode: Boolean = false

	init {
		paint.color = Color.WHITE
		paint.style = Paint.Style.FILL
		setTextColor(Color.WHITE)
		setTextSize(18f)
		setPadding(0, 0, 0, 0)
		// Starts in arrow mode with empty text, so the first draw paints the arrow.
		showCancel(false)
	}

	fun showCancel(enabled: Boolean) {
		cancelMode = enabled
		// 默认绘制返回箭头，enabled 为 true 时改为显示“取消”文字
		text = if (enabled) "取消" else ""
		invalidate()
	}

	override fun onDraw(canvas: Canvas) {
		if (cancelMode) {
			super.onDraw(canvas)
			return
		}

		// Width is capped at 10dp or 17% of the view, whichever is smaller, and height keeps a
		// 9:17 ratio; for example, width 100px at density 3 gives min(17, 30) = 17px wide and
		// about 32px tall.
		val iconWidth = kotlin.math.min(width * 0.17f, resources.displayMetrics.density * 10f)
		val iconHeight = iconWidth * 17f / 9f
		val left = (width - iconWidth) / 2f
		val top = (height - iconHeight) / 2f
		val arrow = Path()
		val tailY = top + iconHeight * 0.5f
		val topY = top + iconHeight * 0.0625f
		val bottomY = top + iconHeight * 0.9375f
		val armY = top + iconHeight * 0.541f
		// Traces a filled chevron: along the outer edge from the lower right to the tip, then back
		// along the inner edge, with all points as fractions of the icon box.
		arrow.moveTo(left + iconWidth, bottomY)
		arrow.lineTo(left + iconWidth * 0.884f, top + iconHeight)
		arrow.lineTo(left + iconWidth * 0.032f, armY)
		// Rounds the tip, with control points just left of the box edge so the point is not sharp.
		arrow.cubicTo(left - iconWidth * 0.011f, top + iconHeight * 0.518f, left - iconWidth * 0.011f, top + iconHeight * 0.482f, left + iconWidth * 0.032f, top + iconHeight * 0.459f)
		arrow.lineTo(left + iconWidth * 0.884f, top)
		arrow.lineTo(left + iconWidth, topY)
		arrow.lineTo(left + iconWidth * 0.187f, tailY)
		arrow.close()
		canvas.drawPath(arrow, paint)
	}
}

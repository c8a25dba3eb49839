/*
 * Draws a gauge glyph, an upper arc with a needle from a filled hub that points up-right when fast
 * and up-left when slow, all scaled to the view's smaller side.
 */
package com.ralrerel.demo.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

internal class SpeechSpeedGlyphView(context: Context, private val fast: Boolean) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Taking the smaller side keeps the glyph square and inside views that are not square.
        val size = minOf(width, height).toFloat()
        paint.strokeWidth = size * 0.14f
        canvas.drawArc(RectF(size * 0.10f, size * 0.22f, size * 0.90f, size * 1.02f), 195f, 150f, false, paint)
        val needleX = size * 0.50f
        val needleY = size * 0.66f
        val angle = Math.toRadians(if (fast) -28.0 else -145.0)
        canvas.drawLine(
            needleX,
            needleY,
            needleX + Math.cos(angle).toFloat() * size * 0.28f,
            needleY + Math.sin(angle).toFloat() * size * 0.28f,
            paint
        )
        // Only the hub is filled; the style goes back to stroke because the same Paint is reused
        // on the next draw.
        paint.style = Paint.Style.FILL
        canvas.drawCircle(needleX, needleY, size * 0.08f, paint)
        paint.style = Paint.Style.STROKE
    }
}

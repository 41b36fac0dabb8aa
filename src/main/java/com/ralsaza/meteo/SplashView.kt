/*
 * Draws an animated splash screen in a custom view. A ValueAnimator drives progress from 0 to 1
 * over 2.4 seconds with deceleration, and each update redraws the view. onDraw derives everything
 * from that one value: a shifting background gradient, a pulsing blurred glow, title letters that
 * grow and bob in a wave, a fading-in subtitle and a bottom progress bar. The animation starts
 * when the view is attached to a window and is cancelled when it is detached.
 */
package com.ralsaza.meteo

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View
import android.view.animation.DecelerateInterpolator
import kotlin.math.PI
import kotlin.math.sin

class SplashView(context: Context) : View(context) {
    companion object {
        private const val TEXT = "МЕТЕО"
        private const val SUBTITLE = "Метеостанция П-Зори"
    }

    /**
     * Written only by the animator. It stays at 0 until the first update, which makes onDraw draw
     * nothing.
     */
    private var progress: Float = 0f
    private val bgPaint = Paint()
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = Color.rgb(140, 180, 205)
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val animator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 2400L
        interpolator = DecelerateInterpolator()
        addUpdateListener {
            // animatedValue is already interpolated, so progress follows the decelerating curve
            // rather than elapsed time.
            progress = it.animatedValue as Float
            postInvalidateOnAnimation()
        }
    }

    init {
        // The blur radius scales with screen density; for example, 28 dp becomes 84 px at density
        // 3.
        glowPaint.maskFilter = BlurMaskFilter(dp(28).toFloat(), BlurMaskFilter.Blur.NORMAL)
        background = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        animator.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator.cancel()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val p = progress
        // Nothing, not even the background, is drawn before the first animation frame.
        if (p <= 0f) return

        // Диагональный градиент фона: тёмно-синие оттенки → почти чёрный
        bgPaint.shader = LinearGradient(
            0f, 0f, w, h,
            intArrayOf(
                Color.HSVToColor(floatArrayOf(206f + 18f * p, 0.45f, 0.05f)),
                Color.HSVToColor(floatArrayOf(196f + 24f * p, 0.55f, 0.09f)),
                Color.rgb(6, 11, 20)
            ),
            floatArrayOf(0f, 0.55f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, 0f, w, h, bgPaint)

        // Заголовок: буквы растут и покачиваются волной
        val ease = 1f - (1f - p) * (1f - p)
        // ease is a quadratic ease-out. At p = 0.5 it is 0.75, so the title has reached three
        // quarters of its 64 dp size.
        textPaint.textSize = dp(64) * ease
        val totalW = textPaint.measureText(TEXT)
        val letterW = totalW / TEXT.length
        val cx = w / 2
        val cy = h / 2
        // Moves the baseline down by 36% of the text size to roughly centre the glyphs, then lifts
        // everything by 8 dp.
        val baseY = cy + textPaint.textSize * 0.36f - dp(8)

        // Пульсирующее свечение за текстом
        glowPaint.color = Color.rgb(0, 229, 255)
        // The radius runs through one full sine cycle over the animation. It is 34 dp at p = 0.25
        // and 13.6 dp at p = 0.75, and it ends at 23.8 dp.
        val glowR = dp(34) * (0.7f + 0.3f * sin(2f * PI.toFloat() * p))
        canvas.drawCircle(cx, cy - dp(6), glowR, glowPaint)

        // Each letter gets an equal slot of the measured width and is drawn centred in it,
        // starting from the centre of the first slot.
        var left = cx - totalW / 2 + letterW / 2
        TEXT.forEachIndexed { i, ch ->
            val off = sin(i * 0.9f + 2f * PI.toFloat() * p) * dp(10) * (1f - p * 0.7f)
            // The offset combines a 0.9 rad phase step per letter with one sine cycle over the
            // animation. Its 10 dp amplitude shrinks to 3 dp at p = 1.
            val curY = baseY - off
            // The gradient is rebuilt for every letter because each letter's curY differs.
            textPaint.shader = LinearGradient(
                0f, curY - textPaint.textSize, 0f, curY,
                intArrayOf(Color.rgb(0, 229, 255), Color.rgb(0, 230, 118)),
                null, Shader.TileMode.CLAMP
            )
            textPaint.setShadowLayer(dp(6).toFloat(), 0f, 0f, Color.rgb(0, 229, 255))
            // save and restore undo the per-letter translate, so the next letter starts from the
            // unshifted canvas.
            canvas.save()
            canvas.translate(left, curY)
            canvas.drawText(ch.toString(), 0f, 0f, textPaint)
            canvas.restore()
            textPaint.clearShadowLayer()
            left += letterW
        }

        // Подзаголовок
        subPaint.textSize = dp(14).toFloat()
        // The subtitle fades in on the same ease-out curve, reaching full opacity only at p = 1,
        // and sits 46 dp below the title baseline.
        subPaint.alpha = (255 * ease).toInt()
        canvas.drawText(SUBTITLE, cx, baseY + dp(46), subPaint)

        // Прогресс-бар
        val barY = h - dp(10)
        val barW = w * 0.55f
        // The previous frame left the fill gradient on this paint. Clearing it lets the track use
        // the flat colour.
        progressPaint.shader = null
        progressPaint.color = Color.rgb(30, 60, 90)
        canvas.drawRoundRect(cx - barW / 2, barY - dp(2), cx + barW / 2, barY + dp(2), dp(2).toFloat(), dp(2).toFloat(), progressPaint)
        progressPaint.shader = LinearGradient(
            cx - barW / 2, 0f, cx + barW / 2, 0f,
            Color.rgb(0, 229, 255), Color.rgb(0, 230, 118), Shader.TileMode.CLAMP
        )
        // The gradient spans the whole track, so the colours stay fixed while the right edge grows
        // with p; at p = 0.4 the fill covers 40% of the track.
        canvas.drawRoundRect(cx - barW / 2, barY - dp(2), cx - barW / 2 + barW * p, barY + dp(2), dp(2).toFloat(), dp(2).toFloat(), progressPaint)
    }

    /**
     * Converts dp to pixels, truncating toward zero; for example, 14 dp at density 2.625 gives 36
     * px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}

/*
 * Draws a QRIS payment poster: a white rounded card with two red accent shapes, the QRIS logo, a
 * GPN label, the shop name and a square QR image that callers fill through qrImageView. Every size
 * and position is written in units of a 732-wide design and multiplied by the ratio of the actual
 * width to 732. onMeasure caps the space at 440 by 610 dp, fits the design's aspect ratio into it,
 * and measures each child at an exact size. onLayout and onDraw then read that width, so they
 * depend on the last measure.
 */
package com.selvero.xyxpos.core.customerdisplay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.selvero.xyxpos.core.R

class CustomerDisplayQrisPosterView(
    context: Context,
    private val systemFontScale: Float,
) : FrameLayout(context) {

    /**
     * Public so callers can set the QR bitmap; FIT_XY stretches it over the square measured in
     * onMeasure.
     */
    val qrImageView: ImageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_XY
        setBackgroundColor(Color.WHITE)
    }

    private val qrisTitleView: AppCompatImageView = AppCompatImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        setImageResource(R.drawable.core_customer_display_qris_logo)
        contentDescription = null
    }
    private val gpnTitleView: TextView = posterTextView(
        text = GPN_TITLE,
        color = Color.rgb(11, 46, 111),
        typefaceStyle = Typeface.BOLD,
    )
    private val shopNameView: TextView = posterTextView(
        text = DEFAULT_MERCHANT_NAME,
        color = Color.rgb(18, 18, 18),
        typefaceStyle = Typeface.BOLD,
    ).apply {
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
    }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.rgb(224, 224, 224)
    }
    private val accentPath = Path()
    private val posterClipPath = Path()

    init {
        // FrameLayout skips onDraw by default; this enables it so the card and accents are
        // painted.
        setWillNotDraw(false)
        clipChildren = true
        addView(qrisTitleView)
        addView(gpnTitleView)
        addView(shopNameView)
        addView(qrImageView)
    }

    /**
     * Blank names fall back to "QRIS Merchant".
     */
    fun bindShopName(shopName: String) {
        shopNameView.text = shopName.ifBlank { DEFAULT_MERCHANT_NAME }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        // The spec size is capped at the dp maximum before fitting; at density 2 a 1000 by 2000 px
        // spec caps to 880 by 1220, which fits to 880 by 1219 px.
        val posterSize = resolveCustomerDisplayQrisPosterSize(
            maxWidth = MeasureSpec.getSize(widthMeasureSpec)
                .coerceAtMost((POSTER_WIDTH_DP * density).toInt()),
            maxHeight = MeasureSpec.getSize(heightMeasureSpec)
                .coerceAtMost((POSTER_HEIGHT_DP * density).toInt()),
        )
        setMeasuredDimension(posterSize.width, posterSize.height)
        // scale is px per design unit; at 880 px wide it is about 1.2.
        val scale = posterSize.width / DESIGN_WIDTH

        // Text sizes are reset on every measure because they depend on scale and the system font
        // scale.
        gpnTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28f * scale * systemFontScale)
        shopNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 38f * scale * systemFontScale)

        measureExact(qrisTitleView, width = 220f * scale, height = 88f * scale)
        measureExact(gpnTitleView, width = 140f * scale, height = 70f * scale)
        measureExact(shopNameView, width = 528f * scale, height = 108f * scale)
        // The 644-unit QR square fills the width between the 44-unit side margins (44 + 644 + 44 =
        // 732).
        measureExact(qrImageView, width = QR_SIZE * scale, height = QR_SIZE * scale)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val scale = measuredWidth / DESIGN_WIDTH
        val padding = 44f * scale

        layoutChild(qrisTitleView, left = padding, top = 24f * scale)
        // GPN is right-aligned with a 42-unit margin from the poster's right edge.
        layoutChild(
            gpnTitleView,
            left = measuredWidth - gpnTitleView.measuredWidth - 42f * scale,
            top = 34f * scale,
        )
        layoutChild(shopNameView, left = 160f * scale, top = 156f * scale)
        layoutChild(qrImageView, left = padding, top = QR_TOP * scale)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val scale = width / DESIGN_WIDTH
        val radius = 20f * scale
        val bounds = RectF(0f, 0f, width.toFloat(), height.toFloat())

        // The rounded clip keeps the red accents inside the card's corners. It is restored before
        // the border, so the stroke is not clipped.
        posterClipPath.reset()
        posterClipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW)
        val save = canvas.save()
        canvas.clipPath(posterClipPath)

        fillPaint.style = Paint.Style.FILL
        fillPaint.color = Color.WHITE
        canvas.drawRoundRect(bounds, radius, radius, fillPaint)

        fillPaint.color = Color.rgb(255, 39, 57)
        accentPath.reset()
        // The left accent runs down the left edge from design y 139 to 656, with a wedge reaching
        // x 158 at y 291.
        accentPath.moveTo(0f, 139f * scale)
        accentPath.lineTo(158f * scale, 291f * scale)
        accentPath.lineTo(44f * scale, 291f * scale)
        accentPath.lineTo(44f * scale, 612f * scale)
        accentPath.lineTo(0f, 656f * scale)
        accentPath.close()
        canvas.drawPath(accentPath, fillPaint)

        accentPath.reset()
        // The bottom-right accent is anchored to the actual bottom and right edges, so it follows
        // the measured height rather than the design's.
        accentPath.moveTo(477f * scale, height.toFloat())
        accentPath.lineTo(width.toFloat(), height.toFloat())
        accentPath.lineTo(width.toFloat(), 724f * scale)
        accentPath.lineTo(688f * scale, 774f * scale)
        accentPath.lineTo(688f * scale, 928f * scale)
        accentPath.lineTo(548f * scale, 928f * scale)
        accentPath.close()
        canvas.drawPath(accentPath, fillPaint)
        canvas.restoreToCount(save)

        // The border is one design unit thick.
        strokePaint.strokeWidth = scale
        canvas.drawRoundRect(bounds, radius, radius, strokePaint)
    }

    private fun posterTextView(
        text: String,
        color: Int,
        typefaceStyle: Int,
    ): TextView =
        TextView(context).apply {
            this.text = text
            setTextColor(color)
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 1
            setTypeface(typeface, typefaceStyle)
        }

    /**
     * Sizes are truncated and floored at 1 px, and EXACTLY forces the child to that size whatever
     * its content.
     */
    private fun measureExact(view: View, width: Float, height: Float) {
        view.measure(
            MeasureSpec.makeMeasureSpec(width.toInt().coerceAtLeast(1), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height.toInt().coerceAtLeast(1), MeasureSpec.EXACTLY),
        )
    }

    /**
     * Float positions are truncated to whole pixels; the size comes from the child's last measure.
     */
    private fun layoutChild(view: View, left: Float, top: Float) {
        val l = left.toInt()
        val t = top.toInt()
        view.layout(l, t, l + view.measuredWidth, t + view.measuredHeight)
    }

    companion object {
        const val POSTER_WIDTH_DP = 440
        const val POSTER_HEIGHT_DP = 610
        const val QR_BITMAP_SIZE_DP = 388
        const val QRIS_CHANNEL_CODE = "QRIS_V1"

        private const val GPN_TITLE = "GPN"
        private const val DEFAULT_MERCHANT_NAME = "QRIS Merchant"
        private const val DESIGN_WIDTH = 732f
        private const val QR_LEFT = 44f
        private const val QR_TOP = 287f
        private const val QR_SIZE = 644f
    }
}

/*
 * Builds the customer-facing member scan page as a new view tree on each create call, from the
 * payload's title, subtitle and message plus a fixed scanner image. Every size is given in units
 * of a 1280×720 design canvas and turned into pixels through designScale, so the fixed-size card
 * keeps its proportions on any viewport. Text sizes are also multiplied by the viewport's
 * systemFontScale. The helpers only build views and layout params and keep no state, so create can
 * be called repeatedly.
 */
package com.selvero.xyxpos.core.customerdisplay

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.selvero.xyxpos.core.R
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * 顾客会员扫码页。
 */
class CustomerDisplayMemberScanContent(
    private val context: Context,
    private val viewport: CustomerDisplayViewport
) {
    /**
     * Fits the 1280×720 design to the viewport by the tighter axis: 1920×1080 gives min(1.5, 1.5)
     * = 1.5, 1024×768 gives min(0.8, 1.07) = 0.8, and a 100×100 viewport's 0.078 is raised to the
     * 0.1 floor.
     */
    private val designScale =
        min(viewport.widthPixels / DESIGN_WIDTH_PX, viewport.heightPixels / DESIGN_HEIGHT_PX)
            .coerceAtLeast(MIN_SCALE)
    private val systemFontScale = viewport.systemFontScale

    /**
     * Returns a transparent FrameLayout holding one centered card of 540×520 design units. Inside
     * the vertical card, the two headline lines, the 224-unit scanner image and the message are
     * stacked and centered, with 32 units between blocks; at scale 1.5 the card measures 810×780
     * px.
     */
    fun create(payload: CustomerDisplayPayload): ViewGroup {
        return FrameLayout(context).apply {
            setBackgroundColor(Color.TRANSPARENT)
            val card = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(dp(24), dp(24), dp(24), dp(24))
                background = roundedBackground(CARD_BACKGROUND, 14f)

                // Title and subtitle share a wrap-content column with the same styling, each
                // capped at 440 units wide and two lines.
                addView(
                    LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER_HORIZONTAL
                        addView(
                            centeredText(payload.title, 20f, PRIMARY_TEXT, bold = true, maxLines = 2),
                            fixedWidthWrapHeight(440)
                        )
                        addView(
                            centeredText(payload.subtitle, 20f, PRIMARY_TEXT, bold = true, maxLines = 2),
                            fixedWidthWrapHeight(440)
                        )
                    },
                    linearWrapContent()
                )
                addView(
                    AppCompatImageView(context).apply {
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        setImageResource(R.drawable.core_customer_display_member_scanner)
                        // The image reuses the payload title as its accessibility description.
                        contentDescription = payload.title
                    },
                    LinearLayout.LayoutParams(dp(224), dp(224)).apply {
                        topMargin = dp(32)
                    }
                )
                addView(
                    centeredText(payload.message, 18f, SECONDARY_TEXT, bold = false, maxLines = 2),
                    fixedWidthWrapHeight(440).apply {
                        topMargin = dp(32)
                    }
                )
            }
            addView(
                card,
                FrameLayout.LayoutParams(dp(540), dp(520), Gravity.CENTER)
            )
        }
    }

    private fun centeredText(
        text: String,
        textSizeSp: Float,
        color: Int,
        bold: Boolean,
        maxLines: Int
    ): TextView {
        return TextView(context).apply {
            this.text = text
            setTextColor(color)
            // Size is set in raw pixels, so the sp-named argument is scaled only by designScale
            // and systemFontScale, not by screen density: 20 at scale 1.5 and font scale 1.0 gives
            // 30 px.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeSp * designScale * systemFontScale)
            gravity = Gravity.CENTER
            includeFontPadding = false
            // Text beyond maxLines is cut with a trailing ellipsis.
            ellipsize = TextUtils.TruncateAt.END
            this.maxLines = maxLines
            if (bold) {
                // Keeps the current typeface family and only adds the bold style.
                setTypeface(typeface, Typeface.BOLD)
            }
        }
    }

    private fun linearWrapContent(): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun fixedWidthWrapHeight(widthDp: Int): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(dp(widthDp), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun roundedBackground(color: Int, radiusDp: Float): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color)
            cornerRadius = dp(radiusDp).toFloat()
        }
    }

    /**
     * Converts design units to pixels with the same scale as text and no density factor: dp(24) at
     * scale 0.8 is 19.2, rounded to 19. Small values can round to 0 at low scales.
     */
    private fun dp(value: Int): Int = (value * designScale).roundToInt()

    /**
     * Float overload used for the corner radius: 14 at scale 1.5 gives 21 px.
     */
    private fun dp(value: Float): Int = (value * designScale).roundToInt()

    /**
     * Design canvas size, the lowest allowed scale and the page colors as ARGB ints.
     */
    private companion object {
        private const val DESIGN_WIDTH_PX = 1280f
        private const val DESIGN_HEIGHT_PX = 720f
        private const val MIN_SCALE = 0.1f

        private const val CARD_BACKGROUND = -0x60505
        private const val PRIMARY_TEXT = -0xc9bead
        private const val SECONDARY_TEXT = -0x958d7e
    }
}

/*
 * Builds the header row shown for a payment on the customer display: an optional channel logo, a
 * spacer, then the payment name in bold. The logo is chosen from the payload's channel code. Every
 * dimension and text size is multiplied by the design scale given to the constructor, and text is
 * also multiplied by the system font scale. The row is forced left-to-right so the logo stays on
 * the left, while the text keeps the device's layout direction.
 */
package com.selvero.xyxpos.core.customerdisplay

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.selvero.xyxpos.core.R
import java.util.Locale
import kotlin.math.roundToInt

class CustomerDisplayPaymentHeaderContent(
    private val context: Context,
    private val designScale: Float,
    private val systemFontScale: Float,
) {
    /**
     * Returns a new view on each call; nothing is kept between calls, so callers own the result.
     */
    fun create(
        payload: CustomerDisplayPayload,
        textColor: Int,
        textSize: Float = 24f,
        showTerminalIcon: Boolean = true,
    ): View {
        val iconRes = resolveIcon(payload.paymentChannelCode, showTerminalIcon)
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_LTR

            if (iconRes != null) {
                // The QRIS logo is wide, so it gets 120 design units of width against 40 for the
                // terminal icon; with designScale 1.5 that is 180 by 60 px.
                addView(
                    AppCompatImageView(context).apply {
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        setImageResource(iconRes)
                        contentDescription = null
                    },
                    LinearLayout.LayoutParams(
                        dp(if (iconRes == R.drawable.core_customer_display_qris_logo) 120 else 40),
                        dp(40),
                    ),
                )
                // A blank view 12 units wide and 1 px high separates logo and text; it is added
                // only when a logo is.
                addView(View(context), LinearLayout.LayoutParams(dp(12), 1))
            }

            addView(
                TextView(context).apply {
                    // A blank pay name falls back to the generic payment string.
                    text = payload.payName.ifBlank {
                        context.getString(R.string.core_customer_display_payment)
                    }
                    // textSize is in design units, so 24 with designScale 2 and font scale 1.1
                    // gives 52.8 px.
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, designPx(textSize) * systemFontScale)
                    setTextColor(textColor)
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                    textDirection = View.TEXT_DIRECTION_FIRST_STRONG
                    setTypeface(typeface, Typeface.BOLD)
                    // The text takes the configured direction back from the row's forced LTR, so
                    // right-to-left names still render correctly.
                    layoutDirection = resources.configuration.layoutDirection
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
    }

    /**
     * The code is trimmed and upper-cased with the root locale, so " qris_v1 " matches. The
     * terminal icon shows for CDCP only when showTerminalIcon is true, and any other code gets no
     * icon.
     */
    private fun resolveIcon(channelCode: String, showTerminalIcon: Boolean): Int? {
        return when (channelCode.trim().uppercase(Locale.ROOT)) {
            QRIS_CHANNEL_CODE -> R.drawable.core_customer_display_qris_logo
            CDCP_CHANNEL_CODE -> if (showTerminalIcon) {
                R.drawable.core_customer_display_payment_terminal
            } else {
                null
            }
            else -> null
        }
    }

    /**
     * Rounds, then floors at 1 px so a small scale never yields a zero-size view; 12 at scale 0.04
     * gives 0.48, which rounds to 0 and is raised to 1.
     */
    private fun dp(value: Int): Int = designPx(value.toFloat()).roundToInt().coerceAtLeast(1)

    private fun designPx(value: Float): Float = value * designScale

    private companion object {
        private const val CDCP_CHANNEL_CODE = "CDCP_V1"
        private const val QRIS_CHANNEL_CODE = "QRIS_V1"
    }
}

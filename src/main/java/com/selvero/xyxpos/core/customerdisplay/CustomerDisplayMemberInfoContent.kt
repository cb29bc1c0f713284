/*
 * Builds a fixed landscape member screen from a CustomerDisplayPayload by scaling design-unit
 * sizes to the actual viewport. create places a summary panel in the left 60% of the width and a
 * detail panel beside it. The panels are assembled from shared helpers for text, icon rows and
 * rounded gradient backgrounds. Every size, margin and radius passes through designScale, so the
 * layout keeps its proportions on any screen size. Text sizes also apply the viewport's system
 * font scale, and blank payload values render as a placeholder.
 */
package com.selvero.xyxpos.core.customerdisplay

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Builds the landscape member information layout rendered on customer displays.
 */
class CustomerDisplayMemberInfoContent(
    private val context: Context,
    private val viewport: CustomerDisplayViewport
) {
    /**
     * Uses the smaller of the width and height ratios so the design fits inside the viewport. For
     * example, 1024x768 gives min(0.8, 1.067) = 0.8. The result is floored at MIN_SCALE so a
     * zero-sized viewport still yields a positive scale.
     */
    private val designScale = min(
        viewport.widthPixels / DESIGN_WIDTH_PX,
        viewport.heightPixels / DESIGN_HEIGHT_PX
    ).coerceAtLeast(MIN_SCALE)
    private val systemFontScale = viewport.systemFontScale

    fun create(payload: CustomerDisplayPayload): ViewGroup {
        // For example, a viewport 1280 pixels wide gives a left panel 768 pixels wide.
        val leftPanelWidth = (viewport.widthPixels * LEFT_PANEL_WEIGHT).roundToInt()
        val resolvedLayoutDirection = context.resources.configuration.layoutDirection
        return FrameLayout(context).apply {
            // The root is forced LTR so the panels always sit on the same physical sides. Each
            // child gets the configuration's direction so its own content still follows the
            // locale.
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            addView(
                createMemberSummaryPanel(payload).apply { layoutDirection = resolvedLayoutDirection },
                FrameLayout.LayoutParams(leftPanelWidth, FrameLayout.LayoutParams.MATCH_PARENT).apply {
                    marginStart = dp(16)
                    topMargin = dp(16)
                    bottomMargin = dp(16)
                }
            )
            addView(
                createMemberDetailPanel(payload).apply { layoutDirection = resolvedLayoutDirection },
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply {
                    // The detail panel starts exactly where the summary panel ends. At scale 1
                    // that is 16 + 768 = 784, which leaves no gap between them.
                    marginStart = dp(16) + leftPanelWidth
                    marginEnd = dp(16)
                    topMargin = dp(16)
                    bottomMargin = dp(16)
                }
            )
        }
    }

    private fun createMemberSummaryPanel(payload: CustomerDisplayPayload): View =
        FrameLayout(context).apply {
            // Both gradient colors are the same, so this acts as a flat fill with rounded bottom
            // corners only.
            background = panelBackground(
                intArrayOf(LEFT_PANEL_COLOR, LEFT_PANEL_COLOR),
                GradientDrawable.Orientation.LEFT_RIGHT,
                topRadius = 0f,
                bottomRadius = 10f
            )
            addView(
                FrameLayout(context).apply {
                    background = panelBackground(
                        intArrayOf(LEFT_CARD_START, LEFT_CARD_END),
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        topRadius = 10f,
                        bottomRadius = 10f
                    )
                    addView(
                        LinearLayout(context).apply {
                            orientation = LinearLayout.VERTICAL
                            addView(textView(context.getString(R.string.core_customer_display_hello), 26f, Color.WHITE, bold = false, maxLines = 1))
                            // Fixed-height empty Views serve as vertical spacers throughout this
                            // layout.
                            addView(View(context), LinearLayout.LayoutParams(1, dp(8)))
                            addView(
                                textView(
                                    text = payload.memberName.ifBlank { EMPTY_VALUE },
                                    textSize = 26f,
                                    color = Color.WHITE,
                                    bold = false,
                                    maxLines = 1
                                )
                            )
                        },
                        FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                            marginStart = dp(15)
                            // The large end margin keeps the greeting and name clear of the
                            // illustration, which overlaps the card's end side.
                            marginEnd = dp(185)
                            topMargin = dp(25)
                        }
                    )
                },
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(120)).apply {
                    marginStart = dp(20)
                    marginEnd = dp(20)
                    topMargin = dp(88)
                }
            )
            // The illustration is pinned to the top-end corner and added after the card, so it
            // draws on top of it.
            addView(
                AppCompatImageView(context).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setImageResource(R.drawable.core_customer_display_member_illustration)
                    contentDescription = null
                },
                FrameLayout.LayoutParams(dp(200), dp(180), Gravity.TOP or Gravity.END).apply {
                    marginEnd = dp(20)
                    topMargin = dp(28)
                }
            )
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(textView(context.getString(R.string.core_customer_display_available_balance), 14f, SECONDARY_TEXT, bold = false, maxLines = 1))
                    addView(View(context), LinearLayout.LayoutParams(1, dp(16)))
                    addView(
                        amountTextView(
                            text = payload.memberBalanceText.ifBlank { EMPTY_VALUE },
                            color = BALANCE_TEXT
                        )
                    )
                    // The amount-due block appears only when the payload has text for it. The
                    // balance always shows, using the placeholder when it is blank.
                    if (payload.memberAmountDueText.isNotBlank()) {
                        addView(View(context), LinearLayout.LayoutParams(1, dp(24)))
                        addView(textView(context.getString(R.string.core_customer_display_amount_due), 14f, SECONDARY_TEXT, bold = false, maxLines = 1))
                        addView(View(context), LinearLayout.LayoutParams(1, dp(16)))
                        addView(
                            amountTextView(
                                text = payload.memberAmountDueText,
                                color = Color.WHITE
                            )
                        )
                    }
                },
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                    marginStart = dp(35)
                    marginEnd = dp(20)
                    // This top margin places the balance block below the card, which ends at 88 +
                    // 120 = 208 design units.
                    topMargin = dp(236)
                }
            )
        }

    private fun createMemberDetailPanel(payload: CustomerDisplayPayload): View =
        FrameLayout(context).apply {
            background = panelBackground(
                intArrayOf(RIGHT_PANEL_TOP, Color.WHITE),
                GradientDrawable.Orientation.TOP_BOTTOM,
                topRadius = 10f,
                bottomRadius = 0f
            )
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(sectionTitle(context.getString(R.string.core_customer_display_card_details)))
                    addView(View(context), LinearLayout.LayoutParams(1, dp(16)))
                    // Each identityRow substitutes the placeholder for a blank value, so every row
                    // keeps its height even with missing member data.
                    addView(identityRow(R.drawable.core_customer_display_member_card, payload.memberCardNo))
                    addView(View(context), LinearLayout.LayoutParams(1, dp(12)))
                    addView(identityRow(R.drawable.core_customer_display_member_phone, payload.maskedMemberPhone))
                    addView(View(context), LinearLayout.LayoutParams(1, dp(24)))
                    addView(sectionTitle(context.getString(R.string.core_customer_display_member_information)))
                    addView(View(context), LinearLayout.LayoutParams(1, dp(16)))
                    addView(identityRow(R.drawable.core_customer_display_member_person, payload.memberName))
                    addView(View(context), LinearLayout.LayoutParams(1, dp(12)))
                    addView(identityRow(R.drawable.core_customer_display_member_gender, payload.memberGender.displayText()))
                    addView(View(context), LinearLayout.LayoutParams(1, dp(12)))
                    addView(
                        identityRow(
                            iconRes = R.drawable.core_customer_display_member_birthday,
                            value = payload.memberBirthdayText,
                            iconSizeDp = 24,
                            maxLines = 1
                        )
                    )
                    addView(View(context), LinearLayout.LayoutParams(1, dp(12)))
                    addView(identityRow(R.drawable.core_customer_display_member_email, payload.memberEmailText))
                    addView(View(context), LinearLayout.LayoutParams(1, dp(12)))
                    addView(
                        identityRow(
                            iconRes = R.drawable.core_customer_display_member_address,
                            value = payload.memberAddressText,
                            iconSizeDp = 26,
                            maxLines = 2
                        )
                    )
                },
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                    marginStart = dp(16)
                    marginEnd = dp(16)
                    topMargin = dp(88)
                }
            )
        }

    private fun sectionTitle(text: String): TextView =
        textView(text, 24f, PRIMARY_TEXT, bold = true, maxLines = 1)

    /**
     * Lays out an icon, a fixed 16-unit gap and a text that takes the remaining width through
     * weight 1. The text keeps a minimum width of 160 design units.
     */
    private fun identityRow(
        iconRes: Int,
        value: String,
        iconSizeDp: Int = 26,
        maxLines: Int = 1
    ): View =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(
                AppCompatImageView(context).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setImageResource(iconRes)
                    contentDescription = null
                },
                LinearLayout.LayoutParams(dp(iconSizeDp), dp(iconSizeDp))
            )
            addView(View(context), LinearLayout.LayoutParams(dp(16), 1))
            addView(
                textView(value.ifBlank { EMPTY_VALUE }, 20f, PRIMARY_TEXT, bold = false, maxLines = maxLines).apply {
                    minimumWidth = dp(160)
                },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            )
        }

    private fun CustomerDisplayMemberGender.displayText(): String =
        when (this) {
            CustomerDisplayMemberGender.MALE -> context.getString(R.string.core_customer_display_male)
            CustomerDisplayMemberGender.FEMALE -> context.getString(R.string.core_customer_display_female)
            CustomerDisplayMemberGender.UNKNOWN -> EMPTY_VALUE
        }

    /**
     * This is the single text factory for the layout, ellipsizing at the end after maxLines lines.
     */
    private fun textView(
        text: String,
        textSize: Float,
        color: Int,
        bold: Boolean,
        maxLines: Int
    ): TextView =
        TextView(context).apply {
            this.text = text
            // The size is set in raw pixels because it is already scaled by designScale and the
            // font scale. For example, 26 at scale 1.5 and font scale 1.0 gives 39 px.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, designPx(textSize) * systemFontScale)
            setTextColor(color)
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            includeFontPadding = false
            this.maxLines = maxLines
            ellipsize = TextUtils.TruncateAt.END
            // Keeps the current typeface family and only adds the bold style.
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    private fun amountTextView(
        text: String,
        color: Int
    ): TextView =
        textView(text = text, textSize = 32f, color = color, bold = false, maxLines = Int.MAX_VALUE).apply {
            // Unlimited lines with no ellipsis let long amounts wrap instead of being cut off.
            ellipsize = null
            gravity = Gravity.CENTER
            textAlignment = View.TEXT_ALIGNMENT_CENTER

            val currency = CoreMoneyFormatter.currencySymbol()
            // Only the first occurrence of the currency symbol is restyled.
            val start = text.indexOf(currency)
            // The isNotBlank check skips styling when the formatter returns a blank symbol.
            if (start >= 0 && currency.isNotBlank()) {
                val styled = SpannableString(text)
                styled.setSpan(
                    RelativeSizeSpan((AMOUNT_TEXT_SIZE - CURRENCY_TEXT_SIZE_OFFSET) / AMOUNT_TEXT_SIZE),
                    start,
                    start + currency.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                this.text = styled
            }
        }

    /**
     * The radii are given in design units and scaled here.
     */
    private fun panelBackground(
        colors: IntArray,
        orientation: GradientDrawable.Orientation,
        topRadius: Float,
        bottomRadius: Float
    ): GradientDrawable {
        val top = dp(topRadius).toFloat()
        val bottom = dp(bottomRadius).toFloat()
        return GradientDrawable(orientation, colors).apply {
            shape = GradientDrawable.RECTANGLE
            // GradientDrawable reads the radii as x/y pairs for top-left, top-right, bottom-right
            // and bottom-left. So the first four values round the top corners and the last four
            // round the bottom corners.
            cornerRadii = floatArrayOf(top, top, top, top, bottom, bottom, bottom, bottom)
        }
    }

    /**
     * Despite the name, this scales by designScale, not screen density, and rounds to whole
     * pixels. For example, 16 at scale 0.8 gives 12.8, which rounds to 13.
     */
    private fun dp(value: Int): Int = (value * designScale).roundToInt()

    private fun dp(value: Float): Int = (value * designScale).roundToInt()

    /**
     * Unlike dp, this keeps fractional pixels so text sizes are not rounded.
     */
    private fun designPx(value: Float): Float = value * designScale

    private companion object {
        /**
         * Shown in place of any blank value and for an unknown gender.
         */
        const val EMPTY_VALUE = "--"
        /**
         * These are the reference canvas dimensions that all design-unit sizes in this class
         * assume.
         */
        const val DESIGN_WIDTH_PX = 1280f
        const val DESIGN_HEIGHT_PX = 720f
        /**
         * This is the fraction of the full viewport width given to the summary panel, before
         * margins.
         */
        const val LEFT_PANEL_WEIGHT = 0.6f
        /**
         * Lower bound for designScale, so sizes never collapse to zero.
         */
        const val MIN_SCALE = 0.1f
        const val AMOUNT_TEXT_SIZE = 32f
        /**
         * The currency symbol is drawn this many design units smaller than the amount digits.
         */
        const val CURRENCY_TEXT_SIZE_OFFSET = 2f

        /**
         * Colors are ARGB values, written with an explicit alpha byte and converted from Long to
         * Int.
         */
        const val LEFT_PANEL_COLOR = 0xFF1F1F1F.toInt()
        const val LEFT_CARD_START = 0xFF1F1F1F.toInt()
        const val LEFT_CARD_END = 0xFF353946.toInt()
        const val RIGHT_PANEL_TOP = 0xFFFCEAD5.toInt()
        const val BALANCE_TEXT = 0xFFFED180.toInt()
        const val PRIMARY_TEXT = 0xFF19191C.toInt()
        const val SECONDARY_TEXT = 0xFF828487.toInt()
    }
}

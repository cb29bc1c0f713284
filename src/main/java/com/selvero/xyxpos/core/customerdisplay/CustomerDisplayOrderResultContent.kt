/*
 * Builds the customer-facing order result screen as a tree of Android views, with every size taken
 * from a 1280x720 design and multiplied by one viewport scale factor. create stacks a shop header,
 * a decorative top strip, a background panel and a two-column row; the row holds the success or
 * failure summary and the table or pickup reference, split by a dashed divider. Margins and sizes
 * go through dp or designPx, and text sizes are also multiplied by the system font scale.
 * createShopHeader keeps the logo ImageView it builds, so clear can cancel that view's Glide load
 * and drop the reference.
 */
package com.selvero.xyxpos.core.customerdisplay

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.resolvedLogoUrl
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Builds the customer-facing order result page, scaled from a 1280x720 design to the viewport.
 */
internal class CustomerDisplayOrderResultContent(
    private val context: Context,
    private val viewport: CustomerDisplayViewport,
) {
    /**
     * Taking the smaller of the two ratios makes the design fit both dimensions; 1920x1080 gives
     * min(1.5, 1.5) = 1.5, while 1024x768 gives min(0.8, 1.067) = 0.8. The 0.1 floor keeps sizes
     * above zero when the viewport reports zero or tiny dimensions.
     */
    private val designScale =
        min(
            viewport.widthPixels / DESIGN_WIDTH_PX,
            viewport.heightPixels / DESIGN_HEIGHT_PX,
        ).coerceAtLeast(MIN_SCALE)
    /**
     * Applied only to text sizes in textView, so margins and icons do not grow with the user's
     * font setting.
     */
    private val systemFontScale = viewport.systemFontScale
    /**
     * Set each time createShopHeader runs, so a second create call replaces the earlier reference;
     * clear releases only the latest logo view.
     */
    private var shopLogoView: ImageView? = null

    fun create(payload: CustomerDisplayPayload): View =
        FrameLayout(context).apply {
            setBackgroundColor(Color.TRANSPARENT)

            // The header spans design y 16 to 64, above the strip and panel.
            addView(
                createShopHeader(),
                FrameLayout.LayoutParams(MATCH_PARENT, dp(48), Gravity.TOP).apply {
                    marginStart = dp(16)
                    topMargin = dp(16)
                    marginEnd = dp(16)
                },
            )

            // The strip covers design y 72 to 88 and the panel starts at 76, so they overlap by 4
            // design px; the panel is added later and draws over that overlap.
            addView(
                View(context).apply {
                    setBackgroundResource(R.drawable.core_customer_display_result_top)
                },
                FrameLayout.LayoutParams(MATCH_PARENT, dp(16), Gravity.TOP).apply {
                    marginStart = dp(16)
                    topMargin = dp(72)
                    marginEnd = dp(16)
                },
            )

            // The panel is inset 24 at the sides against the strip's 16, so the strip shows past
            // the panel's edges.
            addView(
                View(context).apply {
                    setBackgroundResource(R.drawable.core_customer_display_result_panel)
                },
                FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply {
                    marginStart = dp(24)
                    topMargin = dp(76)
                    marginEnd = dp(24)
                },
            )

            // Read before the row is forced to LTR, so each column can get the locale's direction
            // back.
            val resultLayoutDirection = context.resources.configuration.layoutDirection
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    // A fixed LTR row keeps the summary on the left and the reference on the right
                    // even in RTL locales; the text inside each column still follows the locale
                    // through resultLayoutDirection.
                    layoutDirection = View.LAYOUT_DIRECTION_LTR
                    addView(
                        createResultSummary(payload).apply {
                            layoutDirection = resultLayoutDirection
                        },
                        LinearLayout.LayoutParams(0, MATCH_PARENT, 1f),
                    )
                    // A 10 design px divider sits between two equal-weight columns, so each column
                    // gets half of the remaining width.
                    addView(
                        View(context).apply {
                            setBackgroundResource(R.drawable.core_customer_display_result_dash_vertical)
                            // Draws the divider drawable through a software layer instead of the
                            // hardware-accelerated pipeline.
                            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                        },
                        LinearLayout.LayoutParams(dp(10), MATCH_PARENT),
                    )
                    addView(
                        createOrderReference(payload).apply {
                            layoutDirection = resultLayoutDirection
                        },
                        LinearLayout.LayoutParams(0, MATCH_PARENT, 1f),
                    )
                },
                FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply {
                    marginStart = dp(24)
                    topMargin = dp(76)
                    marginEnd = dp(24)
                },
            )
        }

    fun clear() {
        // Glide's clear cancels any pending load into the view. runCatching swallows any exception
        // Glide throws, so clear itself never throws. The reference is then nulled so this object
        // no longer holds the view.
        shopLogoView?.let { imageView -> runCatching { Glide.with(imageView).clear(imageView) } }
        shopLogoView = null
    }

    private fun createShopHeader(): View {
        // With no shop info, the URL and the name both fall back to orEmpty; the blank check below
        // then skips the network load, and the placeholder stays with an empty name.
        val shopInfo = ShopInfoManager.peekShopInfo()
        val logoUrl = shopInfo?.resolvedLogoUrl().orEmpty()
        val shopName = shopInfo?.name.orEmpty()

        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            val logoView =
                AppCompatImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    // The placeholder is set directly so it shows even when no load is started; a
                    // successful Glide load replaces it.
                    setImageResource(R.drawable.core_customer_display_shop_placeholder)
                }.also { imageView -> shopLogoView = imageView }
            addView(logoView, LinearLayout.LayoutParams(dp(48), dp(48)))
            // Loads only non-blank URLs. The placeholder and the error image are the same
            // drawable, so a failed load looks the same as no logo. The loaded image is
            // circle-cropped and shown without a transition.
            logoUrl.takeIf { it.isNotBlank() }?.let { url ->
                Glide.with(logoView)
                    .load(url)
                    .apply(
                        RequestOptions()
                            .circleCrop()
                            .placeholder(R.drawable.core_customer_display_shop_placeholder)
                            .error(R.drawable.core_customer_display_shop_placeholder)
                            .dontAnimate(),
                    )
                    .into(logoView)
            }
            // Spacer 8 design px wide between the logo and the name.
            addView(View(context), LinearLayout.LayoutParams(dp(8), 1))
            // Weight 1 with zero width gives the name all the space left after the logo and
            // spacer; with maxLines 1, textView ellipsizes it at the end.
            addView(
                textView(
                    text = shopName,
                    textSize = 24f,
                    color = Color.WHITE,
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL,
                    maxLines = 1,
                ),
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
            )
        }
    }

    private fun createResultSummary(payload: CustomerDisplayPayload): View {
        // Every result type except ORDER_FAILURE counts as success and gets the check icon.
        val isSuccess = payload.resultType != CustomerDisplayResultType.ORDER_FAILURE
        // The two success types use string resources; every other type uses payload.title, and the
        // !! throws if that title is null.
        val title =
            when (payload.resultType) {
                CustomerDisplayResultType.ORDER_ADD_SUCCESS ->
                    context.getString(R.string.core_customer_display_order_add_success)

                CustomerDisplayResultType.ORDER_SUCCESS ->
                    context.getString(R.string.core_customer_display_order_success)

                else -> payload.title
            }!!

        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // On failure, the "!" badge uses a 48 design px corner radius on a 68 px square.
            // GradientDrawable clamps the radius to half the shorter side, 34, so the badge draws
            // as a circle.
            if (isSuccess) {
                addView(
                    AppCompatImageView(context).apply {
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        setImageResource(R.drawable.core_customer_display_order_success)
                        contentDescription = null
                    },
                    LinearLayout.LayoutParams(dp(68), dp(68)),
                )
            } else {
                addView(
                    textView(
                        text = "!",
                        textSize = 52f,
                        color = Color.WHITE,
                        bold = true,
                        gravity = Gravity.CENTER,
                        maxLines = 1,
                    ).apply {
                        background = roundedSolid(FAILURE_RED, 48f)
                    },
                    LinearLayout.LayoutParams(dp(68), dp(68)),
                )
            }
            // Side margins of 90 design px narrow the title; with maxLines 2, textView sets no
            // ellipsis.
            addView(
                textView(title, 32f, DARK_TEXT, gravity = Gravity.CENTER, maxLines = 2),
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    marginStart = dp(90)
                    topMargin = dp(16)
                    marginEnd = dp(90)
                },
            )
            // The message view is added on success too, with empty text, so both outcomes build
            // the same set of children.
            addView(
                textView(
                    text = if (isSuccess) "" else payload.message,
                    textSize = 24f,
                    color = MUTED_TEXT,
                    gravity = Gravity.CENTER,
                    maxLines = 3,
                ),
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    marginStart = dp(90)
                    topMargin = dp(16)
                    marginEnd = dp(90)
                },
            )
        }
    }

    private fun createOrderReference(payload: CustomerDisplayPayload): View {
        // Three cases: TABLE, PICKUP, or any other value. Any other value gets the dine-in mode
        // text and icon but the order label and the takeaway notice.
        val isTable = payload.orderReferenceType == CustomerDisplayOrderReferenceType.TABLE
        val isPickup = payload.orderReferenceType == CustomerDisplayOrderReferenceType.PICKUP
        val modeText =
            when {
                isTable -> context.getString(R.string.core_customer_display_result_dine_in)
                isPickup -> context.getString(R.string.core_customer_display_result_takeaway)
                else -> context.getString(R.string.core_customer_display_result_dine_in)
            }
        val referenceLabel =
            if (isTable) {
                context.getString(R.string.core_customer_display_result_table_label)
            } else {
                context.getString(R.string.core_customer_display_result_order_label)
            }
        val noticeText =
            if (isTable) {
                context.getString(R.string.core_customer_display_result_table_notice)
            } else {
                context.getString(R.string.core_customer_display_result_takeaway_notice)
            }

        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(
                AppCompatImageView(context).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setImageResource(
                        when {
                            isTable -> R.drawable.core_customer_display_dine_in
                            isPickup -> R.drawable.core_customer_display_takeaway
                            else -> R.drawable.core_customer_display_dine_in
                        },
                    )
                    contentDescription = null
                },
                LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT),
            )
            addView(
                textView(modeText, 24f, DARK_TEXT, gravity = Gravity.CENTER, maxLines = 1),
                LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                    topMargin = dp(10)
                },
            )
            addView(
                textView(referenceLabel, 24f, Color.WHITE, gravity = Gravity.CENTER, maxLines = 1).apply {
                    setBackgroundResource(R.drawable.core_customer_display_result_label)
                    setPadding(dp(8), dp(6), dp(8), dp(6))
                },
                LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                    topMargin = dp(20)
                },
            )
            // tableName is shown for every reference type; a null or blank name shows EMPTY_VALUE.
            addView(
                textView(
                    text = payload.tableName?.takeIf { it.isNotBlank() } ?: EMPTY_VALUE,
                    textSize = 64f,
                    color = Color.BLACK,
                    gravity = Gravity.CENTER,
                    maxLines = 1,
                ),
                LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                    topMargin = dp(10)
                },
            )
            // The notice aligns to the start edge, so it reads left in LTR and right in RTL,
            // inside the same 90 px side margins as the summary.
            addView(
                textView(noticeText, 24f, MUTED_TEXT, gravity = Gravity.START, maxLines = 3),
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    marginStart = dp(90)
                    topMargin = dp(10)
                    marginEnd = dp(90)
                },
            )
        }
    }

    /**
     * Sizes are raw pixels, computed as design size times designScale times systemFontScale; for
     * example 24 at scale 0.8 and font scale 1.15 gives 22.08 px. Using pixel units means no
     * further sp scaling is applied. Only single-line views ellipsize.
     */
    private fun textView(
        text: String,
        textSize: Float,
        color: Int,
        bold: Boolean = false,
        gravity: Int = Gravity.START or Gravity.CENTER_VERTICAL,
        maxLines: Int,
    ): TextView =
        TextView(context).apply {
            this.text = text
            setTextSize(TypedValue.COMPLEX_UNIT_PX, designPx(textSize) * systemFontScale)
            setTextColor(color)
            this.gravity = gravity
            this.maxLines = maxLines
            // Takes the direction from the first strong character, so right-to-left shop or table
            // names read correctly inside LTR layouts.
            textDirection = View.TEXT_DIRECTION_FIRST_STRONG
            if (maxLines == 1) {
                ellipsize = TextUtils.TruncateAt.END
            }
            if (bold) {
                // Passing the current typeface keeps its font family and only adds bold.
                setTypeface(typeface, Typeface.BOLD)
            }
        }

    private fun roundedSolid(
        color: Int,
        cornerRadius: Float,
    ): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color)
            // The radius is scaled like every other design size, so rounding stays proportional to
            // the badge.
            this.cornerRadius = designPx(cornerRadius)
        }

    /**
     * Converts design pixels, not density units. The result is rounded and floored at 1: 16 at
     * scale 0.1 gives 1.6, which rounds to 2, and 1 gives 0.1, which rounds to 0 and is raised to
     * 1.
     */
    private fun dp(value: Int): Int = designPx(value.toFloat()).roundToInt().coerceAtLeast(1)

    private fun designPx(value: Float): Float = value * designScale

    private companion object {
        const val DESIGN_WIDTH_PX = 1280f
        const val DESIGN_HEIGHT_PX = 720f
        /**
         * Lowest scale designScale may take, whatever the viewport reports.
         */
        const val MIN_SCALE = 0.1f
        const val EMPTY_VALUE = "--"
        val DARK_TEXT: Int = Color.rgb(25, 25, 28)
        val MUTED_TEXT: Int = Color.rgb(130, 132, 135)
        val FAILURE_RED: Int = Color.rgb(220, 57, 57)
    }
}

/*
 * Builds the order-completion page for the customer display: a shop header with logo and name, a
 * decorative top strip and panel, and a centered success icon with three lines of text from string
 * resources. Sizes are design units of a 1280×720 canvas, turned into pixels through designScale,
 * and text sizes are also multiplied by systemFontScale. create reads the current shop info once
 * and starts an asynchronous Glide load into the logo view, which it keeps in shopLogoView. clear
 * cancels that load and drops the reference. Calling create again replaces the tracked logo view
 * without clearing the earlier one.
 */
package com.selvero.xyxpos.core.customerdisplay

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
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
 * 买家结账完成界面。
 */
class CustomerDisplayOrderCompletionContent(
    private val context: Context,
    private val viewport: CustomerDisplayViewport
) {
    /**
     * Same fit-to-viewport rule as the member scan page: the smaller of the two axis ratios, at
     * least 0.1. For example, 1366×768 gives min(1.067, 1.067) ≈ 1.067.
     */
    private val designScale =
        min(viewport.widthPixels / DESIGN_WIDTH_PX, viewport.heightPixels / DESIGN_HEIGHT_PX)
            .coerceAtLeast(MIN_SCALE)
    private val systemFontScale = viewport.systemFontScale
    /**
     * Logo view of the latest header, held so clear can cancel its Glide request; it is null
     * before create and after clear.
     */
    private var shopLogoView: ImageView? = null

    /**
     * Children are stacked in FrameLayout order, later ones drawn on top. At scale 1 the header
     * spans 16–64 from the top and the strip 72–88. The panel and the content column start at 76
     * with 24-unit side margins, so the panel is drawn over the lower 12 units of the strip, while
     * the strip's 16-unit margins leave it 8 units wider on each side.
     */
    fun create(@Suppress("UNUSED_PARAMETER") payload: CustomerDisplayPayload): View {
        return FrameLayout(context).apply {
            setBackgroundColor(Color.TRANSPARENT)

            addView(
                createShopHeader(),
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(48),
                    Gravity.TOP
                ).apply {
                    marginStart = dp(16)
                    topMargin = dp(16)
                    marginEnd = dp(16)
                }
            )

            addView(
                View(context).apply {
                    setBackgroundResource(R.drawable.core_customer_display_result_top)
                },
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(16),
                    Gravity.TOP
                ).apply {
                    marginStart = dp(16)
                    topMargin = dp(72)
                    marginEnd = dp(16)
                }
            )

            addView(
                View(context).apply {
                    setBackgroundResource(R.drawable.core_customer_display_result_panel)
                },
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ).apply {
                    marginStart = dp(24)
                    topMargin = dp(76)
                    marginEnd = dp(24)
                }
            )

            // The content column uses the same margins as the panel, so its centered icon and
            // texts sit in the middle of the panel. Its layout direction follows the current
            // configuration, so right-to-left locales mirror it.
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    layoutDirection = resources.configuration.layoutDirection

                    addView(
                        AppCompatImageView(context).apply {
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            setImageResource(R.drawable.core_customer_display_order_success)
                            contentDescription = null
                        },
                        LinearLayout.LayoutParams(dp(120), dp(120))
                    )

                    // The success title, receipt note and farewell line are single-line texts at
                    // 36, 24 and 48 design units, with 16, 16 and 30 units of top spacing.
                    addView(
                        textView(
                            text = context.getString(R.string.core_customer_display_settlement_success),
                            textSize = 36f,
                            color = DARK_TEXT,
                            bold = true,
                            maxLines = 1
                        ),
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            topMargin = dp(16)
                        }
                    )

                    addView(
                        textView(
                            text = context.getString(R.string.core_customer_display_receipt_printing),
                            textSize = 24f,
                            color = RECEIPT_TEXT,
                            maxLines = 1
                        ),
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            topMargin = dp(16)
                        }
                    )

                    addView(
                        textView(
                            text = context.getString(R.string.core_customer_display_welcome_next_time),
                            textSize = 48f,
                            color = WELCOME_GREEN,
                            bold = true,
                            maxLines = 1
                        ),
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            topMargin = dp(30)
                        }
                    )
                },
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ).apply {
                    marginStart = dp(24)
                    topMargin = dp(76)
                    marginEnd = dp(24)
                }
            )
        }
    }

    /**
     * Cancels the Glide request on the logo view and releases the view. Any exception from Glide's
     * clear is absorbed by runCatching, so the reference is still set to null. When no logo view
     * is held, Glide is not called.
     */
    fun clear() {
        shopLogoView?.let { logoView ->
            runCatching { Glide.with(logoView).clear(logoView) }
        }
        shopLogoView = null
    }

    /**
     * Reads the current shop info from ShopInfoManager once per header. With no shop info, the
     * name is empty and only the placeholder shows. A blank logo URL becomes null, so no Glide
     * request starts for it.
     */
    private fun createShopHeader(): View {
        val shopInfo = ShopInfoManager.peekShopInfo()
        val logoUrl = shopInfo?.resolvedLogoUrl().orEmpty().ifBlank { null }
        val shopName = shopInfo?.name.orEmpty()

        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL

            val logoView = AppCompatImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setImageResource(R.drawable.core_customer_display_shop_placeholder)
            }.also { shopLogoView = it }
            addView(logoView, LinearLayout.LayoutParams(dp(48), dp(48)))

            if (logoUrl != null) {
                // Glide ties the request to the view; the result is circle-cropped, shows the
                // placeholder while loading and on error, and skips the fade animation.
                Glide.with(logoView)
                    .load(logoUrl)
                    .apply(
                        RequestOptions()
                            .circleCrop()
                            .placeholder(R.drawable.core_customer_display_shop_placeholder)
                            .error(R.drawable.core_customer_display_shop_placeholder)
                            .dontAnimate()
                    )
                    .into(logoView)
            }

            // Fixed 8-unit gap between logo and name, 1 px high.
            addView(View(context), LinearLayout.LayoutParams(dp(8), 1))
            // Zero width with weight 1 lets the name take all width left after the logo and gap; a
            // long name is ellipsized at the end.
            addView(
                textView(
                    text = shopName,
                    textSize = 24f,
                    color = Color.WHITE,
                    maxLines = 1,
                    gravity = Gravity.CENTER_VERTICAL or Gravity.START
                ),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
        }
    }

    private fun textView(
        text: String,
        textSize: Float,
        color: Int,
        bold: Boolean = false,
        maxLines: Int,
        gravity: Int = Gravity.CENTER
    ): TextView {
        return TextView(context).apply {
            this.text = text
            // Pixel size is design value × designScale × systemFontScale, e.g. 48 at scale 1.5 and
            // font scale 1.2 gives 86.4 px.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, designPx(textSize) * systemFontScale)
            setTextColor(color)
            this.gravity = gravity
            this.maxLines = maxLines
            // Paragraph direction comes from the first strong character, so START gravity in the
            // header follows a right-to-left shop name.
            textDirection = View.TEXT_DIRECTION_FIRST_STRONG
            // The ellipsis is applied only to single-line texts.
            if (maxLines == 1) {
                ellipsize = TextUtils.TruncateAt.END
            }
            if (bold) {
                setTypeface(typeface, Typeface.BOLD)
            }
        }
    }

    /**
     * Rounds to the nearest pixel and returns at least 1, e.g. 16 at scale 0.8 is 12.8, giving 13.
     */
    private fun dp(value: Int): Int = designPx(value.toFloat()).roundToInt().coerceAtLeast(1)

    /**
     * Unrounded scaling, used for text sizes so fractional pixels are kept.
     */
    private fun designPx(value: Float): Float = value * designScale

    /**
     * Design canvas size, the scale floor and the text colors.
     */
    private companion object {
        private const val DESIGN_WIDTH_PX = 1280f
        private const val DESIGN_HEIGHT_PX = 720f
        private const val MIN_SCALE = 0.1f

        private val DARK_TEXT = Color.rgb(25, 25, 28)
        private val RECEIPT_TEXT = Color.rgb(102, 102, 102)
        private val WELCOME_GREEN = Color.rgb(19, 201, 27)
    }
}

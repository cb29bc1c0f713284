/*
 * Renders one tappable product tile with Jetpack Compose, either as a cover image area above the
 * text or as a text-only row, with an optional count badge on its top-end corner.
 * StartOrderProductCard derives colour, shadow, border and clickability from the sold-out and
 * enabled flags, then hands the text to ProductTextBlock and the cover to ProductCoverImage.
 * ProductCoverImage hosts a platform ImageView through AndroidView and loads the cover with Glide.
 * When there is no URL or the load fails, it shows the product name as large text instead.
 * Typography and spacing are resolved from the column count.
 */
package com.selvero.xyxpos.pos.startorder

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.viewinterop.AndroidView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.card.LocalAppCardBackgroundLevel
import com.selvero.xyxpos.core.ui.card.disabledProductCardColor
import com.selvero.xyxpos.core.ui.card.soldOutProductCardColor
import com.selvero.xyxpos.core.ui.image.CoreTransferredImages
import com.selvero.xyxpos.core.ui.image.markGlideModelIfChanged
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import com.selvero.xyxpos.pos.productdisplay.ProductCardContentSpacing
import com.selvero.xyxpos.pos.productdisplay.ProductCardTextContent
import com.selvero.xyxpos.pos.productdisplay.ProductCardTypography
import com.selvero.xyxpos.pos.productdisplay.ProductSoldOutBadge
import kotlin.math.roundToInt

/**
 * Width-to-height ratio of the cover box, also used to derive the Glide decode height from the
 * width: 320 px wide gives 320 / 1.777… = 180 px high.
 */
private const val PRODUCT_COVER_ASPECT_RATIO = 16f / 9f
/**
 * Used when the caller gives no column count; it only feeds the typography and spacing resolve
 * calls.
 */
private const val DEFAULT_PRODUCT_COLUMN_COUNT = 5

/**
 * Fixed Glide signature applied to every cover request, so cached covers are keyed on it as well
 * as on the model; changing the string stops earlier disk cache entries from being matched.
 */
private val PRODUCT_COVER_CACHE_SIGNATURE = ObjectKey("pos-cover-png")

/**
 * A sold-out product cannot be clicked even when enabled is true; the card and the count badge
 * both use enabled && !isSoldOut. imageWidthPx, when given, fixes the pixel size Glide decodes to,
 * and isVisible is passed as a lambda so the cover can skip loading.
 */
@Composable
fun StartOrderProductCard(
    product: StartOrderProductUiState,
    badgeCount: Int = 0,
    selected: Boolean = false,
    showImage: Boolean = true,
    columnCount: Int = DEFAULT_PRODUCT_COLUMN_COUNT,
    isVisible: () -> Boolean = { true },
    imageWidthPx: Int? = null,
    enabled: Boolean = true,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val isSoldOut = product.isSoldOut
    val backgroundLevel = LocalAppCardBackgroundLevel.current
    // Keyed on columnCount, so typography and spacing are resolved again only when the column
    // count changes, not on every recomposition.
    val typography = remember(columnCount) { ProductCardTypography.resolve(columnCount) }
    val contentSpacing = remember(columnCount) { ProductCardContentSpacing.resolve(columnCount) }
    val textOnlyMinHeight = 164.sdp()
    val shape = RoundedCornerShape(16.sdp())
    // Sold out is checked first, so a product that is both sold out and disabled gets the sold-out
    // colour.
    val cardColor = when {
        isSoldOut -> soldOutProductCardColor(backgroundLevel)
        !enabled -> disabledProductCardColor(backgroundLevel)
        else -> Color.White
    }
    // Built only for image cards and remembered per tint; it fills the cover box behind both the
    // image and the name fallback, going from the tint, to the tint at 86% alpha, to a fixed light
    // colour.
    val imageBrush = if (showImage) {
        remember(product.imageTintArgb) {
            Brush.linearGradient(
                colors = listOf(
                    Color(product.imageTintArgb),
                    Color(product.imageTintArgb).copy(alpha = 0.86f),
                    Color(0xFFF3E0CF),
                )
            )
        }
    } else {
        null
    }

    // Top and end padding of 14 leaves room for the count badge, which is pushed into that margin;
    // propagateMinConstraints passes the caller's minimum size on to the card.
    Box(
        modifier = modifier.padding(top = 14.sdp(), end = 14.sdp()),
        propagateMinConstraints = true,
    ) {
        // Interactive cards get a shadow that also clips to the rounded shape; sold-out or
        // disabled cards are clipped and bordered instead. The background comes after the clip, so
        // it follows the rounded corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (showImage) Modifier else Modifier.heightIn(min = textOnlyMinHeight))
                .then(
                    if (enabled && !isSoldOut)
                        Modifier.shadow(
                            elevation = 4.sdp(),
                            shape = shape,
                            clip = true,
                        )
                    else
                        Modifier.clip(shape),
                )
                .background(cardColor)
                .semantics { this.selected = selected }
                .then(
                    if (enabled && !isSoldOut)
                        Modifier
                    else
                        Modifier.border(1.sdp(), Color(0xFFE4E6EB), shape)
                )
                .clickable(
                    enabled = enabled && !isSoldOut,
                    onClick = onClick,
                ),
            propagateMinConstraints = true,
        ) {
            if (showImage) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = contentSpacing.imageOuterHorizontalDp.sdp(),
                            top = 12.sdp(),
                            end = contentSpacing.imageOuterHorizontalDp.sdp(),
                            bottom = 6.sdp(),
                        ),
                    verticalArrangement = Arrangement.spacedBy(contentSpacing.verticalDp.sdp()),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Cover box keeps 16:9 across the padded card width. requireNotNull cannot
                    // fail here, because imageBrush is null only when showImage is false.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(PRODUCT_COVER_ASPECT_RATIO)
                            .clip(RoundedCornerShape(12.sdp()))
                            .background(brush = requireNotNull(imageBrush)),
                        contentAlignment = Alignment.Center,
                    ) {
                        ProductCoverImage(
                            state = product,
                            widthPx = imageWidthPx,
                            isVisible = isVisible,
                        )
                        // In the image layout, the sold-out badge sits over the centre of the
                        // cover.
                        if (isSoldOut) {
                            ProductSoldOutBadge(modifier = Modifier.align(Alignment.Center))
                        }
                    }
                    ProductTextBlock(
                        state = product,
                        typography = typography,
                        modifier = Modifier.padding(horizontal = contentSpacing.imageTextHorizontalDp.sdp()),
                    )
                }
            } else {
                // Text-only layout: the text takes the remaining width through weight. A sold-out
                // badge follows it after a 10 spacer, so it never overlaps the text.
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = contentSpacing.textOnlyHorizontalDp.sdp(), vertical = 16.sdp()),
                    verticalAlignment = Alignment.Top,
                ) {
                    ProductTextBlock(
                        state = product,
                        typography = typography,
                        modifier = Modifier.weight(1f),
                    )
                    if (isSoldOut) {
                        Spacer(Modifier.size(10.sdp()))
                        ProductSoldOutBadge()
                    }
                }
            }
        }

        // Zero or negative counts show no badge.
        if (badgeCount > 0) {
            // matchParentSize sizes this box to the card, not to the padded outer box, so TopEnd
            // is the card's corner. Offsetting the 28-wide badge by 14 right and 14 up then
            // centres it on that corner, inside the outer padding.
            Box(
                modifier = Modifier
                    .matchParentSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                CountBadge(
                    count = badgeCount,
                    enabled = enabled && !isSoldOut,
                    onClick = onClick,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 14.sdp(), y = (-14).sdp()),
                )
            }
        }
    }
}

/**
 * Maps the product fields one to one onto the shared text content, with the typography resolved
 * for the current column count.
 */
@Composable
private fun ProductTextBlock(
    state: StartOrderProductUiState,
    typography: ProductCardTypography,
    modifier: Modifier = Modifier,
) {
    ProductCardTextContent(
        name = state.name,
        priceText = state.priceText,
        originalPriceText = state.originalPriceText,
        currency = state.unitText,
        showOne = state.hasSpecification,
        showTwo = state.isPackage,
        showThree = state.weightDishes,
        decimal = state.availableCount,
        typography = typography,
        modifier = modifier,
    )
}

@Composable
private fun ProductCoverImage(
    state: StartOrderProductUiState,
    widthPx: Int?,
    isVisible: () -> Boolean,
) {
    // When the caller reports the card as not visible, nothing is composed here, so no Glide
    // request is started for it.
    if (!isVisible()) return
    // Blank names fall back to a string resource, so the text placeholder is never empty.
    val name = state.name.ifBlank { stringResource(R.string.core_common_unnamed_item) }
    // A null URL and a whitespace-only URL both end up blank and take the text fallback below.
    val imageUrl = state.coverUrl?.trim().orEmpty()
    // Keyed on imageUrl, so a failure for one URL is forgotten when the product's cover URL
    // changes and the new URL is tried.
    var loadFailed by remember(imageUrl) { mutableStateOf(false) }
    if (imageUrl.isBlank() || loadFailed) {
        CoreAutoSizeText(
            text = name,
            modifier = Modifier.padding(16.sdp()),
            color = Color(0xFF822C0C),
            maxFontSize = 32.ssp(),
            minFontSize = 14.sspAtLeast(12f),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 3,
        )
        return
    }

    // onReset clears the pending request and resets the stored model to null when the view is
    // reused for another item, so the next update loads again. onRelease only clears the request.
    // update builds the request key from URL and size and returns early when
    // markGlideModelIfChanged reports no change.
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { viewContext ->
            ImageView(viewContext).apply {
                // CENTER_CROP fills the 16:9 box completely, cropping covers with other ratios.
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
        },
        onReset = { imageView ->
            Glide.with(imageView.context.applicationContext).clear(imageView)
            imageView.markGlideModelIfChanged(null)
        },
        onRelease = { imageView ->
            Glide.with(imageView.context.applicationContext).clear(imageView)
        },
        update = { imageView ->
            val targetWidth = widthPx?.coerceAtLeast(1)
            val targetHeight = targetWidth?.let { width ->
                (width / PRODUCT_COVER_ASPECT_RATIO).roundToInt().coerceAtLeast(1)
            }
            val requestKey = ProductCoverRequestKey(
                coverUrl = imageUrl,
                widthPx = targetWidth,
                heightPx = targetHeight,
            )
            // Skip reloading when this view already shows the same cover request.
            if (!imageView.markGlideModelIfChanged(requestKey)) return@AndroidView
            var options = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                .encodeFormat(Bitmap.CompressFormat.PNG)
                .signature(PRODUCT_COVER_CACHE_SIGNATURE)
            if (targetWidth != null && targetHeight != null) {
                // Glide gets a fixed size only when a width was supplied; otherwise it sizes to
                // the view. A width of 0 is raised to 1, and its height 0.5625 rounds to 1, so
                // override never gets zero.
                options = options.override(targetWidth, targetHeight)
            }
            Glide.with(imageView)
                .load(CoreTransferredImages.resolve(imageUrl))
                .apply(options)
                .listener(object : RequestListener<Drawable> {
                    // Setting loadFailed recomposes this slot into the text fallback; returning
                    // false leaves Glide's own failure handling in place.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean,
                    ): Boolean {
                        loadFailed = true
                        return false
                    }

                    // Returning false lets Glide put the drawable into the ImageView itself.
                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean,
                    ): Boolean = false
                })
                .into(imageView)
        },
    )
}

/**
 * Red circular badge showing the count. It shares the card's onClick and enabled test, so tapping
 * it does the same as tapping the card.
 */
@Composable
private fun CountBadge(
    count: Int,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .size(28.sdp())
            .clip(CircleShape)
            .background(Color(0xFFF8312F))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Text shrinks between the two font sizes to keep multi-digit counts on one line inside
        // the 28 circle.
        CoreAutoSizeText(
            text = count.toString(),
            color = Color.White,
            maxFontSize = 16.ssp(),
            minFontSize = 8.sspAtLeast(8f),
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}

/**
 * Previewed in light and dark themes. coverUrl is null, so the cover area shows the name fallback
 * over the tint gradient, with both price and original price text below.
 */
@Composable
@PreviewLightDark
private fun StartOrderProductCardPreview() {
    OrderSystemTheme {
        StartOrderProductCard(
            product = StartOrderProductUiState(
                id = 1L,
                categoryId = 1L,
                name = "招牌土豆泥",
                unitPrice = java.math.BigDecimal("38.00"),
                coverUrl = null,
                priceText = "¥38.00",
                originalPriceText = "¥46.00",
                hasSpecification = false,
                isPackage = false,
                imageTintArgb = 0xFFB43A2E,
            ),
        )
    }
}

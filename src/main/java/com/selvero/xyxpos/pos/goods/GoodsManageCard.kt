/*
 * Renders one product card for the goods management screen as a Compose column with an optional
 * cover slot on top and a text block below. The card's background level, the sold-out flag and the
 * enabled flag pick the container color, and the `size` value picks typography and spacing through
 * `ProductCardTypography` and `ProductCardContentSpacing`. When `showImage` is true the cover slot
 * shows either a Glide-loaded cover or a gradient title placeholder, with the sold-out badge
 * layered on top. When `showImage` is false the slot collapses and the badge moves below the text.
 * The private previews build sample `GoodsManageCardUiState` values for the with-image, sold-out
 * and no-image layouts.
 */
package com.selvero.xyxpos.pos.goods

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.card.AppCardBackgroundLevel
import com.selvero.xyxpos.core.ui.card.LocalAppCardBackgroundLevel
import com.selvero.xyxpos.core.ui.card.disabledProductCardColor
import com.selvero.xyxpos.core.ui.card.neutralCardColor
import com.selvero.xyxpos.core.ui.card.soldOutProductCardColor
import com.selvero.xyxpos.core.ui.image.CoreGlideDrawableImage
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.pos.bean.goods.GoodsManageCardUiState
import com.selvero.xyxpos.pos.productdisplay.ProductCardContentSpacing
import com.selvero.xyxpos.pos.productdisplay.ProductCardTextContent
import com.selvero.xyxpos.pos.productdisplay.ProductCardTypography
import com.selvero.xyxpos.pos.productdisplay.ProductSoldOutBadge

/**
 * 商品管理页卡片。
 *
 * 卡片内容复用 [ProductCardTextContent] 渲染标题、价格、规格、套餐及重量菜品等标签。
 */
@Composable
fun GoodsManageCard(
    card: GoodsManageCardUiState,
    showImage: Boolean = true,
    size: Int = 5,
    showCover: () -> Boolean = { true },
    onClick: ((GoodsManageCardUiState) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Read from a composition local, so the enclosing screen decides the card's background tier
    // rather than the caller of this function.
    val backgroundLevel = LocalAppCardBackgroundLevel.current
    // Both resolvers take the same `size` (default 5), which keeps font sizes and paddings matched
    // for one card size.
    val resolvedTypography = ProductCardTypography.resolve(size)
    val resolvedSpacing = ProductCardContentSpacing.resolve(size)
    val cardShape = RoundedCornerShape(14.sdp())
    // Branch order matters: sold-out wins over everything, and at the DEFAULT level the card is
    // white whether enabled or not, so for example a disabled card at DEFAULT is still white and
    // only non-default levels show the disabled color.
    val containerColor = when {
        card.isSoldOut -> soldOutProductCardColor(backgroundLevel)
        backgroundLevel == AppCardBackgroundLevel.DEFAULT -> Color.White
        card.enabled -> neutralCardColor(backgroundLevel)
        else -> disabledProductCardColor(backgroundLevel)
    }
    // Keyed on both `card` and `onClick`, so a new card state or handler rebuilds the lambda;
    // without the keys a click could report an outdated card.
    val clickAction: () -> Unit = remember(card, onClick) { { onClick?.invoke(card) } }
    // The click is turned off when `onClick` is null. Border and background each take the shape
    // themselves, and the later clip confines the children to the rounded corners. The traversal
    // group keeps the card's children together for accessibility navigation.
    val cardModifier = modifier
        .fillMaxWidth()
        .clickable(enabled = onClick != null, onClick = clickAction)
        .border(1.dp, Color(0xFFE5E7EB), cardShape)
        .background(containerColor, cardShape)
        .clip(cardShape)
        .semantics { isTraversalGroup = true }
    Column(
        modifier = cardModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 有图时图片槽位按 16:9 显示，无图时高度为 0。
        Box(
            Modifier
                .fillMaxWidth()
                .then(
                    if (showImage) {
                        // The image padding comes from the resolved spacing plus a fixed top
                        // inset, and the aspect ratio then derives the height from the remaining
                        // width.
                        Modifier
                            .padding(horizontal = resolvedSpacing.imageOuterHorizontalDp.sdp())
                            .padding(top = 12.sdp())
                            .aspectRatio(16f / 9f)
                    } else {
                        // A zero-height box keeps the same tree shape in both modes while taking
                        // no space.
                        Modifier.height(0.sdp())
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (showImage) {
                // A null cover becomes empty and whitespace is trimmed, so null, empty and blank
                // covers all fall to the title placeholder below.
                val normalizedCover = card.coverUrl.orEmpty().trim()
                if (normalizedCover.isBlank()) {
                    // The placeholder shows the title on a gradient, shrinking it from the
                    // typography's title size down to the 9 floor and using at most two lines.
                    CoreAutoSizeText(
                        text = card.title,
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(14.sdp()))
                            .background(
                                Brush.linearGradient(
                                    colors = listOf(
                                        Color(0xFFFDF1E3),
                                        Color(0xFFF7D2B1),
                                        Color(0xFFE7B37F),
                                    ),
                                ),
                            )
                            .wrapContentSize(Alignment.Center)
                            .padding(8.sdp()),
                        color = Color(0xFF822C0C),
                        maxFontSize = resolvedTypography.titleSp.ssp(),
                        minFontSize = 9.sspAtLeast(9f),
                        maxLines = 2,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                } else {
                    // Receives the trimmed cover string, not the raw `coverUrl`.
                    GoodsManageCoverImage(
                        url = normalizedCover,
                        showCover = showCover,
                    )
                }
                // Declared after the image, so it draws above it, centered in the slot; this
                // branch is reached only when `showImage` is true.
                if (card.isSoldOut) {
                    ProductSoldOutBadge(modifier = Modifier.align(Alignment.Center))
                }
            }
        }
        // With an image, the text lines up inside the image's inset by adding both spacing values,
        // e.g. outer 8 plus text 4 gives 12.
        val contentHorizontalPadding = if (showImage) {
            (resolvedSpacing.imageOuterHorizontalDp + resolvedSpacing.imageTextHorizontalDp).sdp()
        } else {
            resolvedSpacing.textOnlyHorizontalDp.sdp()
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (showImage) {
                        Modifier
                    } else {
                        // Gives text-only cards a minimum height so they do not shrink to their
                        // text alone.
                        Modifier.heightIn(min = 164.sdp())
                    },
                )
                .padding(
                    start = contentHorizontalPadding,
                    top = if (showImage) resolvedSpacing.verticalDp.sdp() else 16.sdp(),
                    end = if (showImage) {
                        (resolvedSpacing.imageOuterHorizontalDp + resolvedSpacing.imageTextHorizontalDp).sdp()
                    } else {
                        // The end padding repeats the start computation, so left and right insets
                        // stay symmetric.
                        resolvedSpacing.textOnlyHorizontalDp.sdp()
                    },
                    bottom = if (showImage) 6.sdp() else 16.sdp(),
                ),
            verticalArrangement = Arrangement.spacedBy(8.sdp()),
            horizontalAlignment = Alignment.Start,
        ) {
            // `showOne` is true when either flag is set, so a card with `specId` 3 and
            // `hasSpecification` false still shows it. A null price becomes empty text, and
            // `remainingCount` is passed as `decimal`.
            ProductCardTextContent(
                name = card.title,
                priceText = card.priceText.orEmpty(),
                originalPriceText = card.originalPriceText,
                currency = card.unitText,
                showOne = card.hasSpecification || card.specId > 0,
                showTwo = card.isPackage,
                showThree = card.weightDishes,
                decimal = card.remainingCount,
                typography = resolvedTypography,
            )

            // 无图卡需要在内容区补充沽清角标；有图卡已在图片层显示。
            if (!showImage && card.isSoldOut) {
                // Placed after the text content, so in the spaced column it appears below it.
                ProductSoldOutBadge()
            }
        }
    }
}

/**
 * `showCover` is passed through unevaluated as `showFallback`, so the loader calls it when it
 * needs to; the clip radius matches the card and the placeholder.
 */
@Composable
private fun GoodsManageCoverImage(
    url: String,
    showCover: () -> Boolean,
) {
    // 封面统一走 CoreGlideDrawableImage 加载。
    CoreGlideDrawableImage(
        model = url,
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(14.sdp())),
        showFallback = showCover,
    )
}

/**
 * Preview of the image layout with default size; its cover string is non-blank, so it takes the
 * Glide branch rather than the placeholder.
 */
@Preview
@Composable
private fun GoodsManageCardWithImagePreview() {
    OrderSystemTheme {
        GoodsManageCard(
            card = GoodsManageCardUiState(
                id = 1L,
                title = "传统火锅鸡套餐",
                priceText = "¥ 2",
                originalPriceText = "6",
                unitText = "份",
                coverUrl = "套餐",
            ),
            showImage = true,
        )
    }
}

/**
 * Preview that sets both inventory and remaining counts to zero with the default `showImage`,
 * meant to show the sold-out styling.
 */
@Preview
@Composable
private fun GoodsManageCardSoldOutPreview() {
    OrderSystemTheme {
        GoodsManageCard(
            card = GoodsManageCardUiState(
                id = 2L,
                title = "招牌拌面",
                priceText = "¥ 24",
                originalPriceText = "",
                unitText = "份",
                coverUrl = "沽清",
                inventoryCount = java.math.BigDecimal.ZERO,
                remainingCount = java.math.BigDecimal.ZERO,
            ),
        )
    }
}

/**
 * Preview with `showImage` false, which exercises the collapsed slot, the 164 minimum height and
 * the text-only paddings.
 */
@Preview
@Composable
private fun GoodsManageCardNoImagePreview() {
    OrderSystemTheme {
        GoodsManageCard(
            card = GoodsManageCardUiState(
                id = 3L,
                title = "招牌牛肉面",
                priceText = "¥ 24",
                originalPriceText = "",
                unitText = "份",
                coverUrl = "无图商品",
            ),
            showImage = false,
        )
    }
}

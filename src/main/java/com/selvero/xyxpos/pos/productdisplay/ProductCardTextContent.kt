/*
 * Renders the text area of a product card as a column: a title, then metadata flags, then a price
 * formatted together with the currency unit. The private current-price composable is used in both
 * price branches. When an original price exists, it sits next to a struck-through original price
 * inside a flow row. Otherwise it is shown alone. Font sizes and the compact-layout flag come from
 * the supplied typography, while spacing uses fixed sdp values.
 */
package com.selvero.xyxpos.pos.productdisplay

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.text.CoreMoneyText
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.core.util.CoreAmountUnitFormatter

import java.math.BigDecimal

/**
 * 商品卡片的文字区域：标题、元数据与价格。
 * 有原价时原价加删除线，与当前价格并排显示。
 */
@Composable
fun ProductCardTextContent(
    name: String,
    priceText: String,
    originalPriceText: String?,
    currency: String?,
    showOne: Boolean,
    showTwo: Boolean,
    showThree: Boolean,
    decimal: BigDecimal?,
    typography: ProductCardTypography,
    modifier: Modifier = Modifier
) {
    // Names that are empty or whitespace-only fall back to the localized unnamed-item string.
    val title = name.ifBlank { stringResource(R.string.core_common_unnamed_item) }
    // The formatting is remembered with price text and currency as keys, so it runs again only
    // when one of them changes, not on every recomposition.
    val formattedPriceText = remember(priceText, currency) { CoreAmountUnitFormatter.format(priceText, currency) }
    val formattedOriginalPriceText = remember(originalPriceText, currency) {
        // A null original price stays null here, and that null selects the single-price branch
        // below.
        originalPriceText?.let { CoreAmountUnitFormatter.format(it, currency) }
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.sdp()),
        horizontalAlignment = Alignment.Start
    ) {
        // The title auto-sizes between titleSp and the minimum within two lines; the minimum goes
        // through sspAtLeast with 12f.
        CoreAutoSizeText(
            text = title,
            color = Color(0xFF19191C),
            maxFontSize = typography.titleSp.ssp(),
            minFontSize = typography.minimumTitleSp.sspAtLeast(12f),
            fontWeight = FontWeight.SemiBold,
            maxLines = 2
        )
        // The showOne, showTwo and showThree flags map in that order to multi-spec, combo and
        // by-weight, and decimal is passed as the inventory quantity.
        ProductCardMetadata(
            hasMultiSpec = showOne,
            isCombo = showTwo,
            isByWeight = showThree,
            inventoryQuantity = decimal,
            baseFontSize = typography.metadataSp
        )
        // For example, at 8 columns compactPriceLayout is true, so the row holds one item and the
        // two prices stack at full width. At 5 columns up to two items share a row and wrap only
        // if they are too wide.
        formattedOriginalPriceText?.let { formattedOriginalPrice ->
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.sdp()),
                verticalArrangement = Arrangement.spacedBy(4.sdp()),
                maxItemsInEachRow = if (typography.compactPriceLayout) 1 else 2
            ) {
                CoreMoneyText(
                    text = formattedOriginalPrice,
                    modifier = if (typography.compactPriceLayout) Modifier.fillMaxWidth() else Modifier,
                    color = Color(0xFF9A9FA8),
                    fontSize = typography.originalPriceSp.sspAtLeast(8f),
                    textDecoration = TextDecoration.LineThrough
                )
                // originalPriceText is non-null in this branch, so the price gets the discount
                // color; the fallback after ?: evaluates the same expression to false.
                ProductCardCurrentPrice(
                    priceText = formattedPriceText,
                    isDiscountPrice = originalPriceText != null,
                    typography = typography
                )
            }
        } ?: ProductCardCurrentPrice(
            priceText = formattedPriceText,
            isDiscountPrice = originalPriceText != null,
            typography = typography
        )
    }
}

/**
 * 显示当前价格；有原价时使用折扣颜色。
 */
@Composable
private fun ProductCardCurrentPrice(
    priceText: String,
    isDiscountPrice: Boolean,
    typography: ProductCardTypography
) {
    // Orange marks a discounted price and grey a regular one. In compact layout the price fills
    // the width, as the original price above it does.
    CoreMoneyText(
        text = priceText,
        modifier = if (typography.compactPriceLayout) Modifier.fillMaxWidth() else Modifier,
        color = Color(if (isDiscountPrice) 0xFFFF5C00 else 0xFF6C7278),
        fontSize = typography.priceSp.ssp(),
        fontWeight = FontWeight.SemiBold
    )
}

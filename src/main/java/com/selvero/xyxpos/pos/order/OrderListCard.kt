/*
 * Renders one order line item as a tappable card. OrderListCard works out whether the dish is
 * inactive, selectable and highlighted from the dish state and its active and selected parameters,
 * then uses those flags to pick the background, the start padding and whether clicks are enabled.
 * It passes the dish to OrderDishContent, which stacks the meta row, the name/quantity/price row,
 * detail lines, package children, the remark and the original price. OrderDishContent recomputes
 * the inactive flag on its own, so both definitions must stay identical for the background and the
 * strike-through to match.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.pos.bean.order.OrderDishUiState
import com.selvero.xyxpos.pos.bean.order.OrderPackageChildUiState

/**
 * 订单明细单行卡片：可选中的菜品点击时触发 onClick，选中时加大左侧缩进并高亮底色。
 */
@Composable
fun OrderListCard(
    dish: OrderDishUiState,
    onClick: () -> Unit,
    active: Boolean = true,
    selected: Boolean = dish.selected,
) {
    // A dish is inactive when it is fully refunded or isApprovalInactive reports true; this flag
    // drives the grey background here and the strike-through text in OrderDishContent.
    val inactive = dish.fullyRefunded || dish.isApprovalInactive()
    // Clicks are enabled only when the caller passes active, the dish is not fully refunded and
    // isFinanciallyEffective holds, so a caller can disable a whole list through active regardless
    // of each dish's state.
    val selectable = active && !dish.fullyRefunded && dish.isFinanciallyEffective()
    // highlighted also requires selectable, so a dish whose selected flag is still true after it
    // becomes refunded or ineffective is not drawn as selected.
    val highlighted = selected && selectable
    // 卡片永远铺固定底色：未生效/已删除用灰、选中用奶黄，未选中就是纯白。
    val backgroundColor = when {
        // The inactive branch is tested first, so it wins whenever both flags hold.
        inactive -> Color(0xFFF0F1F6)
        highlighted -> Color(0xFFFFF5EE)
        else -> Color.White
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = backgroundColor
    ) {
        // clickable comes before padding, so the padded area is part of the touch target; the
        // start padding doubling from 20 to 40 scaled units when highlighted shifts the content
        // right as a selection cue.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = selectable, onClick = onClick)
                .padding(
                    start = if (highlighted) 40.sdp() else 20.sdp(),
                    top = 12.sdp(),
                    end = 24.sdp(),
                    bottom = 12.sdp()
                ),
            verticalArrangement = Arrangement.spacedBy(8.sdp())
        ) {
            OrderDishContent(
                dish = dish
            )
        }
    }
}

@Composable
private fun OrderDishContent(
    dish: OrderDishUiState
) {
    // Same inactive rule as in OrderListCard, recomputed because only the dish is passed in.
    val inactive = dish.fullyRefunded || dish.isApprovalInactive()
    val primaryTextColor = if (inactive) Color(0xFF626B78) else Color(0xFF19191C)
    val secondaryTextColor = if (inactive) Color(0xFF8A909B) else Color(0xFFA5A5A5)

    // The row appears for non-blank meta text or any non-null source; with blank meta text and a
    // source, an empty Text still renders and the weighted Spacer pushes the source to the right
    // edge.
    if (dish.metaText.isNotBlank() || dish.sourceText != null) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = dish.metaText,
                color = secondaryTextColor,
                fontSize = 15.sspAtLeast(8f)
            )
            Spacer(modifier = Modifier.weight(1f))
            dish.sourceText?.let { sourceText ->
                Text(
                    text = sourceText,
                    color = if (inactive) secondaryTextColor else Color(0xFF4E8CFF),
                    fontSize = 15.sspAtLeast(8f),
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 全退商品显示退货角标
        if (dish.fullyRefunded) {
            RefundedDishTag()
            Spacer(modifier = Modifier.width(8.sdp()))
        }
        // The name takes all leftover width through weight(1f) and auto-sizes on one line between
        // 13 and 22 scaled units, ellipsizing if still too long, so quantity and price keep their
        // natural width.
        CoreAutoSizeText(
            text = dish.name,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            minFontSize = 13.sspAtLeast(8f),
            color = primaryTextColor,
            maxFontSize = 22.ssp(),
            fontWeight = FontWeight.SemiBold,
            textDecoration = if (inactive) TextDecoration.LineThrough else null,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(modifier = Modifier.width(12.sdp()))
        Text(
            text = dish.quantityText,
            color = primaryTextColor,
            fontSize = 20.ssp(),
            textDecoration = if (inactive) TextDecoration.LineThrough else null
        )
        Spacer(modifier = Modifier.width(20.sdp()))
        Text(
            text = dish.priceText,
            color = primaryTextColor,
            fontSize = 22.ssp(),
            fontWeight = FontWeight.SemiBold,
            textDecoration = if (inactive) TextDecoration.LineThrough else null
        )
    }
    dish.detailLines.forEachIndexed { index, line ->
        // 有资源 id 的明细行按资源文案显示，否则回退到原文
        val formatArg = dish.detailLineArguments.getOrNull(index)
        val resId = dish.detailLineResIds.getOrNull(index)
        val resolvedText = if (resId == null) {
            null
        } else {
            // With an id but no argument, the plain string is used; otherwise the argument is
            // passed as the single format argument.
            if (formatArg == null) {
                stringResource(resId)
            } else {
                stringResource(resId, formatArg)
            }
        }
        Text(
            text = resolvedText ?: line,
            color = secondaryTextColor,
            fontSize = 18.ssp(),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
    OrderPackageChildLines(dish.packageChildren, secondaryTextColor)
    // A blank remarkText hides the remark even when a resource id is set; with an id, the resource
    // is formatted with remarkTextArgument, or an empty string if that is null, and remarkText
    // itself is not shown.
    if (dish.remarkText.isNotBlank()) {
        Text(
            text = dish.remarkText.let { remark ->
                val resId = dish.remarkTextResId
                if (resId == null) {
                    remark
                } else {
                    val formatArg = dish.remarkTextArgument.orEmpty()
                    stringResource(resId, formatArg)
                }
            },
            color = secondaryTextColor,
            fontSize = 18.ssp(),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
    // Shown only when non-null, right-aligned by the weighted Spacer, and always struck through in
    // a fixed colour, whether or not the dish is inactive.
    dish.originalPriceText?.let { originalPriceText ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = originalPriceText,
                color = Color(0xFF9C9C9C),
                fontSize = 18.ssp(),
                textDecoration = TextDecoration.LineThrough
            )
        }
    }
}

@ScreenPreviews
@Composable
private fun OrderListCardPreview() = OrderSystemTheme {
    // Sample dish with three detail lines, three package children and a remark; onClick does
    // nothing.
    OrderListCard(
        dish = OrderDishUiState(
            id = "1",
            name = "芝士牛肉汉堡",
            quantityText = "x1",
            priceText = "¥25.00",
            detailLines = listOf(
                "份量：正常份",
                "做法：不加葱",
                "口味：微辣"
            ),
            packageChildren = listOf(
                OrderPackageChildUiState(name = "香辣套餐", quantity = 1),
                OrderPackageChildUiState(name = "可乐", quantity = 1),
                OrderPackageChildUiState(name = "薯条", quantity = 1)
            ),
            remarkText = "备注：不要太辣",
            refundableQuantity = 1
        ),
        onClick = {}
    )
}

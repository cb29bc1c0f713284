/*
 * Renders the detail view for one dish merged across several orders on the kitchen display. The
 * panel removes duplicate cards, then stacks the dish name and total, a summary line, a scrolling
 * list of per-order cards, a clickable footer and group pickup actions. Each card colors its
 * header from its completed flag or priority level, shows optional urge, rush and elapsed
 * indicators, then note lines beside the quantity. Both composables show pickup actions under the
 * same conditions: manual pickup is on, the item is not completed, the stage is WAIT_PASS and an
 * order id exists. The panel turns off per-card pickup once it is completed.
 */
package com.selvero.xyxpos.kds.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.kds.KdsPreviewData
import com.selvero.xyxpos.kds.R
import com.selvero.xyxpos.kds.bean.KdsMergedDishDetailCardUiState
import com.selvero.xyxpos.kds.bean.KdsMergedDishDetailPanelUiState
import com.selvero.xyxpos.kds.bean.KdsQuickFilterType
import com.selvero.xyxpos.kds.bean.KdsServiceFilterType
import com.selvero.xyxpos.kds.bean.KdsStageTabType
import com.selvero.xyxpos.kds.bean.KdsViewTabType

@Composable
/**
 * 绘制并单菜品中的单个订单明细卡片。
 *
 * 顶部展示订单号、服务类型、催单、加急与耗时信息，下方展示备注与数量，
 * 待传菜且允许手动取餐时附带取餐操作。
 */
fun KdsMergedDishDetailCard(
    card: KdsMergedDishDetailCardUiState,
    modifier: Modifier = Modifier,
    pickupManualEnabled: Boolean = false,
) {
    // A null rush multiplier becomes an empty string, so the blank check further down hides the
    // rush text and its spacer.
    val rushText = card.rushMultiplierText?.resolve().orEmpty()
    val elapsedText = card.elapsedText.resolve()
    // A completed card always uses the completed background, whatever its priority. Otherwise the
    // priority level picks the header color.
    val headerBackgroundColor =
        if (card.completed) KdsDesignTokens.completedBackground else card.priorityLevel.toHeaderBackgroundColor()
    // This one completed switch tints every text and icon in the card, so a completed card is
    // greyed out as a whole.
    val primaryTextColor =
        if (card.completed) KdsDesignTokens.disabledText else Color(0xFF1F2937)
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 160.sdp),
        shape = RoundedCornerShape(10.sdp),
        color = KdsDesignTokens.cardBackground,
    ) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(headerBackgroundColor)
                    .heightIn(min = 44.sdp)
                    .padding(horizontal = 16.sdp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the order code column all remaining width. That pushes the
                // service icon and indicators to the header's end.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = 4.sdp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = card.orderCode,
                        color = primaryTextColor,
                        fontSize = 28.ssp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 40.ssp,
                    )
                    // The identity line appears only when non-blank. sspAtLeast stops its font and
                    // line height from scaling below 8sp and 12sp on small screens.
                    if (card.orderIdentity.isNotBlank()) {
                        androidx.compose.material3.Text(
                            text = card.orderIdentity,
                            color = primaryTextColor,
                            fontSize = 14.sspAtLeast(minSp = 8f),
                            lineHeight = 20.sspAtLeast(minSp = 12f),
                        )
                    }
                }
                KdsOrderServiceIcon(
                    serviceType = card.serviceType,
                )
                Spacer(modifier = Modifier.width(6.sdp))
                // The urge icon and its trailing spacer are added together, so gaps stay even when
                // the icon is absent.
                if (card.urged) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_kds_notice),
                        contentDescription = null,
                        modifier = Modifier
                            .width(24.sdp)
                            .height(24.sdp),
                        tint = primaryTextColor,
                    )
                    Spacer(modifier = Modifier.width(6.sdp))
                }
                if (rushText.isNotBlank()) {
                    androidx.compose.material3.Text(
                        text = rushText,
                        color = primaryTextColor,
                        fontSize = 20.ssp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 28.ssp,
                    )
                    Spacer(modifier = Modifier.width(6.sdp))
                }
                // When the resolved elapsed text is blank, both the clock icon and the text are
                // left out.
                if (elapsedText.isNotBlank()) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_kds_elapsed_time),
                        contentDescription = null,
                        modifier = Modifier
                            .width(24.sdp)
                            .height(24.sdp),
                        tint = primaryTextColor,
                    )
                    Spacer(modifier = Modifier.width(6.sdp))
                    androidx.compose.material3.Text(
                        text = elapsedText,
                        color = primaryTextColor,
                        fontSize = 20.ssp,
                        lineHeight = 28.ssp,
                    )
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.sdp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The weighted notes column keeps the quantity at the right edge, top-aligned.
                // With no note lines the column is empty but the quantity still shows.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.sdp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    card.noteLines.forEach { note ->
                        Text(
                            text = note,
                            color = primaryTextColor,
                            fontSize = 30.ssp,
                            lineHeight = 38.ssp,
                        )
                    }
                }
                Text(
                    text = card.quantityText,
                    color = primaryTextColor,
                    fontSize = 30.ssp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 38.ssp,
                )
            }
            // Copying the id into a local lets the null check below smart-cast it to non-null for
            // listOf.
            val orderId = card.orderId
            // Example: manual pickup on, card not completed, stage WAIT_PASS and orderId 42 gives
            // one action for orderIds [42], keyed by this card's itemId. Failing any single
            // condition hides the action.
            if (pickupManualEnabled && !card.completed && card.stage == KdsStageTabType.WAIT_PASS && orderId != null) {
                KdsPickupActions(orderIds = listOf(orderId), targetKey = "merged-${card.itemId}")
            }
        }
    }
}

@Composable
/**
 * 绘制并单菜品详情面板主体。
 *
 * 顶部菜品名与总数、汇总文本、明细卡片列表与底部操作按钮均在这里组装。
 */
fun KdsMergedDishDetailPanel(
    panel: KdsMergedDishDetailPanelUiState,
    onFooterClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    pickupManualEnabled: Boolean = false,
) {
    // 按 itemId 去重，itemId 为空的卡片全部保留
    val detailCards = remember(panel.cards) {
        // HashSet.add returns false for an id already seen, so later cards with that itemId are
        // dropped while list order is kept. For example, itemIds [5, null, 5, 7, null] become [5,
        // null, 7, null]. remember recomputes only when panel.cards changes.
        val seenItemIds = hashSetOf<Long>()
        panel.cards.filter { card ->
            card.itemId == null || seenItemIds.add(card.itemId)
        }
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(20.sdp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The dish name takes the leftover width and auto-sizes from 32sp down to 20sp within two
        // lines, leaving the total count at the right.
        Row(
            modifier = Modifier.Companion
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CoreAutoSizeText(
                text = panel.dishName.resolve(),
                modifier = Modifier.Companion.weight(1f),
                color = Color.White,
                maxFontSize = 32.ssp,
                minFontSize = 20.ssp,
                fontWeight = FontWeight.Medium,
                style = androidx.compose.ui.text.TextStyle(lineHeight = 40.ssp),
                maxLines = 2,
            )
            Text(
                text = panel.totalCountText,
                color = Color.White,
                fontSize = 32.ssp,
                fontWeight = FontWeight.Medium,
                lineHeight = 40.ssp,
            )
        }
        Row(
            modifier = Modifier
                .Companion
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            androidx.compose.material3.Text(
                text = panel.summaryText.resolve(),
                color = Color(0xCCFFFFFF),
                fontSize = 24.ssp,
                lineHeight = 30.ssp,
            )
        }
        // weight(1f) makes the list fill the height left between the summary and the footer, so
        // the footer and group actions stay on screen. The parent must give this column a bounded
        // height.
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(20.sdp),
        ) {
            // Cards with an itemId get keys that are unique because of the earlier de-duplication.
            // Cards without one fall back to index and order code, e.g. index 3 with code "A12"
            // gives "merged_detail_fallback:3:A12". The separate prefixes keep the two kinds from
            // colliding. Per-card pickup is also switched off once the panel is completed.
            itemsIndexed(
                items = detailCards,
                key = { index, card -> card.itemId?.let { "merged_detail:$it" } ?: "merged_detail_fallback:$index:${card.orderCode}" },
            ) { _, card ->
                KdsMergedDishDetailCard(
                    card = card,
                    pickupManualEnabled = pickupManualEnabled && !panel.completed,
                )
            }
        }
        // The footer reacts to clicks only while enabled. It shows a rollback icon for a completed
        // panel and a done-all icon otherwise. Color.Unspecified keeps each drawable's own colors.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(KdsDesignTokens.cardFooterBackground)
                .clickable(enabled = enabled, onClick = onFooterClick)
                .heightIn(min = 60.sdp)
                .padding(vertical = 12.sdp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(id = if (panel.completed) R.drawable.ic_kds_rollback else R.drawable.ic_kds_done_all),
                contentDescription = null,
                modifier = Modifier
                    .width(32.sdp)
                    .height(32.sdp),
                tint = Color.Unspecified,
            )
            Spacer(modifier = Modifier.width(8.sdp))
            com.selvero.xyxpos.core.ui.text.CoreActionButtonText(
                text = panel.footerText.resolve(),
                color = KdsDesignTokens.selectedOrange,
                fontSize = 24.ssp,
                minFontSize = 20.ssp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                style = androidx.compose.ui.text.TextStyle(lineHeight = 30.ssp),
            )
        }
        // Eligible order ids come from the full panel.cards list, not the de-duplicated one, and
        // distinct collapses repeats. For example, eligible cards with orderIds 10, 10 and 11 give
        // [10, 11]. If manual pickup is off or the panel is completed, the list is empty and the
        // group action is hidden.
        val groupOrderIds = remember(panel.cards, panel.completed, pickupManualEnabled) {
            if (!pickupManualEnabled || panel.completed) {
                emptyList()
            } else {
                panel.cards.filter { !it.completed && it.stage == KdsStageTabType.WAIT_PASS }.mapNotNull { it.orderId }.distinct()
            }
        }
        if (groupOrderIds.isNotEmpty()) {
            // The "group-" target key prefix keeps this action's key apart from the per-card
            // "merged-" keys.
            KdsPickupActions(orderIds = groupOrderIds, targetKey = "group-${panel.groupKey}")
        }
    }
}

/**
 * A black background and a 950x1536 size let the white header text and the full panel height show
 * in the preview.
 */
@Preview(
    name = "并单菜品详情面板",
    showBackground = true,
    backgroundColor = 0xFF000000,
    widthDp = 950,
    heightDp = 1536,
)
@Composable
private fun KdsMergedDishDetailPanelPreview() {
    // The preview builds the screen state for the WAIT_PASS stage, dish view and dine-in filter.
    // The !! below throws if that state carries no merged detail panel.
    val screenState = KdsPreviewData.buildScreenUiState(
        selectedStage = KdsStageTabType.WAIT_PASS,
        selectedView = KdsViewTabType.DISH,
        selectedServiceFilter = KdsServiceFilterType.DINE_IN,
        selectedQuickFilter = KdsQuickFilterType.ALL,
    )
    OrderSystemTheme {
        KdsMergedDishDetailPanel(
            panel = screenState.mergedDetailPanel!!,
            modifier = Modifier
                .background(KdsDesignTokens.pageBackground)
                .padding(20.sdp),
        )
    }
}

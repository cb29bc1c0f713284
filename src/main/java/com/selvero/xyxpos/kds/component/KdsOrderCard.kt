/*
 * Draws one kitchen display order card as a fixed-size rounded surface. The card stacks four parts
 * from top to bottom: a colored header, a scrolling list that holds the summary and the item rows,
 * a footer action bar, and, only for an active WAIT_PASS card with an order id, a pickup action
 * area. All selection state comes from the caller. `selectedItemIds` decides which rows show as
 * checked and sets the count shown in the footer. `onSelectAllClick` fires both from the header
 * multi-select button and from a long press on any item row. The two previews build their state
 * from `KdsPreviewData` and render the first order card.
 */
package com.selvero.xyxpos.kds.component

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.kds.KdsPreviewData
import com.selvero.xyxpos.kds.R
import com.selvero.xyxpos.kds.bean.KdsCardActionType
import com.selvero.xyxpos.kds.bean.KdsOrderCardUiState
import com.selvero.xyxpos.kds.bean.KdsOrderItemUiState
import com.selvero.xyxpos.kds.bean.KdsQuickFilterType
import com.selvero.xyxpos.kds.bean.KdsServiceFilterType
import com.selvero.xyxpos.kds.bean.KdsStageTabType
import com.selvero.xyxpos.kds.bean.KdsViewTabType

/**
 * 功能：渲染单个订单卡片，包含头部信息、商品列表和底部操作栏。
 * 业务：订单卡片 UI 入口，按订单结构拆分为头部、汇总、商品和动作区。
 *
 * @param card 当前订单卡片展示数据。
 * @param modifier 卡片根节点修饰符。
 * @param isActive 是否为当前激活卡片，激活且处于 WAIT_PASS 阶段时展示取餐操作区。
 * @param multiSelectMode 是否处于多选模式。
 * @param selectedItemIds 当前已选中的商品标识集合。
 * @param actionsEnabled 是否允许卡片内的点击操作。
 * @param onSelectAllClick 点击卡片头部多选按钮时的回调。
 * @param onFooterClick 点击底部动作按钮时的回调。
 * @param onItemClick 点击商品条目时的回调。
 */
@Composable
fun KdsOrderCard(
    card: KdsOrderCardUiState,
    modifier: Modifier = Modifier,
    isActive: Boolean = false,
    multiSelectMode: Boolean = false,
    selectedItemIds: Set<Long> = emptySet(),
    actionsEnabled: Boolean = true,
    onSelectAllClick: () -> Unit = {},
    onFooterClick: () -> Unit = {},
    onItemClick: (KdsOrderItemUiState) -> Unit = {},
) {
    // Forced to zero outside multi-select mode, so leftover ids do not affect the footer. For
    // example, three selected ids with multiSelectMode false give 0, and the footer then shows the
    // normal stage action text.
    val selectedCount = if (multiSelectMode) selectedItemIds.size else 0
    val isCompleted = card.stage == KdsStageTabType.COMPLETED

    // The caller's modifier is applied before the fixed width and height. A caller's padding
    // therefore adds space around the 418 by 742 sdp card instead of shrinking it.
    Surface(
        modifier = modifier
            .width(418.sdp)
            .height(742.sdp)
            ,
        shape = RoundedCornerShape(10.sdp),
        color = KdsDesignTokens.cardBackground,
    ) {
        Column {
            KdsOrderCardHeader(
                state = card,
                multiSelectMode = multiSelectMode,
                actionsEnabled = actionsEnabled,
                onSelectAllClick = onSelectAllClick,
            )

            // Weight 1f gives the list all the height left after the header, the footer and any
            // pickup actions. The footer stays pinned at the bottom while long item lists scroll.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 20.sdp, vertical = 20.sdp),
                verticalArrangement = Arrangement.spacedBy(16.sdp),
            ) {
                // The ":summary" suffix keeps this key from matching any item key. Item fallback
                // keys end in a numeric index, and LazyColumn rejects duplicate keys.
                item(
                    key = "${card.cardKey}:summary"
                ) {
                    KdsOrderCardSummary(
                        state = card,
                    )
                }

                // Items with an itemId are keyed by that id, so those ids must be unique within a
                // card. Items without an id fall back to the card key plus their position. Such
                // items can never show as checked, because isChecked requires a non-null id. A
                // long press on any row calls the same callback as the header multi-select button.
                itemsIndexed(
                    items = card.items,
                    key = { index, item -> item.itemId ?: "${card.cardKey}:$index" },
                ) { index, item ->
                    KdsOrderItemRow(
                        state = item,
                        isOrderCompleted = isCompleted,
                        index = index,
                        multiSelectMode = multiSelectMode,
                        isChecked = item.itemId != null && item.itemId in selectedItemIds,
                        isEnabled = actionsEnabled,
                        onClick = { onItemClick(item) },
                        onLongClick = onSelectAllClick,
                    )
                }
            }

            // Gets the forced-to-zero selectedCount, so the footer label and its enabled state
            // follow multi-select mode.
            KdsOrderCardFooter(
                state = card,
                multiSelectMode = multiSelectMode,
                selectedCount = selectedCount,
                actionsEnabled = actionsEnabled,
                onClick = onFooterClick,
            )

            // All three conditions must hold: a non-null orderId, isActive true, and stage
            // WAIT_PASS. Otherwise nothing is drawn below the footer. When the pickup actions are
            // shown, they take their height from the weighted item list, not from the fixed card
            // size.
            card.orderId?.takeIf { isActive && card.stage == KdsStageTabType.WAIT_PASS }
                ?.let {
                    KdsPickupActions(orderId = it)
                }
        }
    }
}

/**
 * 功能：渲染卡片头部的订单号、倍率、多选按钮、服务标记和等待时间。
 * 业务：头部连接订单倍率、服务标记和经过时间。
 *
 * @param state 当前订单卡片展示数据。
 * @param multiSelectMode 是否处于多选模式。
 * @param actionsEnabled 是否允许点击多选按钮。
 * @param onSelectAllClick 点击头部多选徽标时的回调。
 */
@Composable
private fun KdsOrderCardHeader(
    state: KdsOrderCardUiState,
    multiSelectMode: Boolean,
    actionsEnabled: Boolean,
    onSelectAllClick: () -> Unit,
) {
    // A null rush multiplier becomes an empty string, and the rush icon and label below are then
    // skipped.
    val rushText = state.rushMultiplierText?.resolve().orEmpty()
    val elapsedText = state.elapsedText.resolve()

    val isCompleted = state.stage == KdsStageTabType.COMPLETED
    // The completed stage overrides the priority-based colors. Every completed card gets the same
    // header background and dark content color, whatever its priorityLevel.
    val backgroundColor = if (isCompleted) {
        KdsDesignTokens.completedBackground
    } else {
        state.priorityLevel.toHeaderBackgroundColor()
    }

    val contentColor = if (isCompleted) {
        Color(0xFF1F2937)
    } else {
        state.priorityLevel.toHeaderContentColor()
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(100.sdp)
            .background(
                backgroundColor,
            )
            .padding(horizontal = 20.sdp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Takes all the width not used by the elapsed-time block. Its two rows are placed by
        // offsets inside the 100 sdp height: the first spans 16 to 56 sdp and the second spans 54
        // to 86 sdp.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(100.sdp)
            ,
        ){
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.sdp)
                    .offset(y = 16.sdp)
                    .align(Alignment.TopStart)
                ,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f lets the order code give up space first. The rush label and the
                // multi-select button keep their natural widths, and a long code is cut to one
                // line with an ellipsis.
                Text(
                    text = state.orderCode,
                    modifier = Modifier.weight(1f),
                    color = contentColor,
                    fontSize = 28.ssp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 40.ssp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Each optional header element is followed by an 8 sdp spacer, so the following
                // element keeps its gap whichever elements are present.
                if (rushText.isNotBlank()) {
                    Icon(
                        painter = painterResource(R.drawable.ic_kds_rush_fast_forward),
                        contentDescription = null,
                        modifier = Modifier.size(24.sdp),
                        tint = contentColor,
                    )
                    Spacer(modifier = Modifier.width(8.sdp))
                    Text(
                        text = rushText,
                        color = contentColor,
                        fontSize = 18.ssp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 26.ssp,
                    )
                    Spacer(modifier = Modifier.width(8.sdp))
                }
                // This branch runs only when multiSelectMode is true, so `selected` is always true
                // here and the button always draws its selected style. The card must also allow
                // both a stage action and item selection.
                if (multiSelectMode && state.canPerformStageAction && state.supportsItemSelection) {
                    KdsOrderMultiSelectButton(
                        selected = multiSelectMode,
                        enabled = actionsEnabled,
                        color = contentColor,
                        onClick = onSelectAllClick,
                    )
                }

            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(32.sdp)
                    .offset(y = 54.sdp)
                    .align(Alignment.TopStart)
                    ,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Sits in the lower header row, under the order code.
                KdsOrderServiceIcon(serviceType = state.serviceType)

            }



        }

        //右侧时间
        if (elapsedText.isNotBlank()) {
            // The whole elapsed-time block, including its 12 sdp gap, is left out when the
            // resolved text is blank.
            Spacer(modifier = Modifier.width(12.sdp))
            Row(
                modifier = Modifier
                    .height(32.sdp),

                horizontalArrangement = Arrangement.spacedBy(8.sdp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_kds_elapsed_time),
                    contentDescription = null,
                    modifier = Modifier.size(32.sdp),
                    tint = contentColor,
                )
                // Turning off font padding keeps the 18 ssp text vertically centered against the
                // 32 sdp icon inside the 32 sdp row.
                Text(
                    text = elapsedText,
                    color = contentColor,
                    style = TextStyle(
                        fontSize = 18.ssp,
                        lineHeight = 26.ssp,
                        platformStyle = PlatformTextStyle(
                            includeFontPadding = false
                        )
                    ),
                )
            }
        }

    }
}

/**
 * 功能：订单卡片头部的多选按钮。
 * 业务：圆角胶囊样式的多选开关按钮。
 *
 * @param selected 当前是否处于多选模式。
 * @param enabled 当前是否允许点击。
 * @param color 按钮文字主色。
 * @param onClick 点击按钮时的回调。
 */
@Composable
private fun KdsOrderMultiSelectButton(
    selected: Boolean,
    enabled: Boolean,
    color: Color,
    onClick: () -> Unit,
) {
    // The 999 sdp corner radius is far larger than half the 44 sdp height, so both ends round
    // fully into a pill. The clip is applied before the background and the click, so the fill and
    // the touch ripple follow the rounded shape.
    Box(
        modifier = Modifier
            .height(44.sdp)
            .clip(RoundedCornerShape(999.sdp))
            .background(
                if (selected) {
                    // Used when selected, together with the selectedOrange text color. The
                    // unselected branch instead tints with the header content color at 14 percent
                    // alpha.
                    Color(0xFFFFF3E8)
                } else {
                    color.copy(alpha = 0.14f)
                }
            )
            .clickable(
                enabled = enabled,
                onClick = onClick,
            )
            .padding(horizontal = 12.sdp),
        contentAlignment = Alignment.Center,
    ) {
        // Passes 20 ssp as both the font size and the minimum font size.
        CoreActionButtonText(
            text = stringResource(R.string.kds_multi_select),
            color = if (selected) KdsDesignTokens.selectedOrange else color,
            fontSize = 20.ssp,
            minFontSize = 20.ssp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * 功能：卡片内容区顶部的桌号、进度文本和订单备注。
 * 业务：承载订单的摘要信息。
 *
 * @param state 当前订单卡片展示数据。
 */
@Composable
private fun KdsOrderCardSummary(
    state: KdsOrderCardUiState,
) {
    // Completed cards draw the table code, the progress text and the note in the disabled color.
    // All other stages use the secondary color.
    val summaryColor = if (state.stage == KdsStageTabType.COMPLETED) {
        KdsDesignTokens.disabledText
    } else {
        KdsDesignTokens.secondaryText
    }

    Column {
    Row(
        modifier = Modifier
            .fillMaxWidth()
        ,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = state.tableCode,
            color = summaryColor,
            fontSize = 22.ssp,
            lineHeight = 30.ssp,
        )
        // The weighted spacer pushes the progress text to the right edge, with the table code on
        // the left.
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = state.progressText,
            color = summaryColor,
            fontSize = 22.ssp,
            lineHeight = 30.ssp,
        )
    }
    // A blank note is skipped entirely, so it adds no empty line or extra spacing.
    if (state.orderNote.isNotBlank()) {
        Text(
            text = state.orderNote,
            color = summaryColor,
            fontSize = 24.ssp,
            fontWeight = FontWeight.Medium,
            lineHeight = 30.ssp,
        )
    }
    }
}

/**
 * 功能：渲染单个商品条目，展示商品名称、数量、标签和备注。
 * 业务：商品项的视觉结构单元，负责订单卡内商品主信息展示。
 *
 * @param state 当前商品条目展示数据。
 * @param isOrderCompleted 当前订单卡是否属于已完成分组。
 * @param index 当前商品条目的序号。
 * @param multiSelectMode 当前订单卡是否处于多选模式。
 * @param isChecked 当前商品条目是否已被选中。
 * @param isEnabled 当前商品条目是否允许点击。
 * @param onClick 点击商品条目时的回调。
 * @param onLongClick 长按商品条目时的回调，为 null 时条目没有长按操作。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun KdsOrderItemRow(
    state: KdsOrderItemUiState,
    isOrderCompleted: Boolean,
    index: Int,
    multiSelectMode: Boolean,
    isChecked: Boolean,
    isEnabled: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
) {
    // Kotlin binds && tighter than ||, so this works out to `state.completed || isOrderCompleted`.
    // Every row in a completed order is grayed. In an active order, only completed items are
    // grayed, and only those also get a strike-through on the name.
    val itemColor = if (state.completed && !isOrderCompleted || isOrderCompleted) {
        Color(0xFFC9CDD4)
    } else {
        Color(0xFF1F2937)
    }

    // Modifier order matters here. The clip comes before the background, so the checked highlight
    // has rounded corners. The click handling comes before the padding, so the touch area includes
    // the padding. When onLongClick is null, the row has no long-press action.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(8.sdp))
            .background(if (isChecked) Color(0xFFFFF3E8) else Color.Transparent)
            .combinedClickable(
                enabled = isEnabled,
                onLongClick = onLongClick,
                onClick = onClick,
            )
            .padding(
                horizontal = if (multiSelectMode) 6.sdp else 0.sdp,
                vertical = 6.sdp
            ),
        verticalArrangement = Arrangement.spacedBy(8.sdp),
    ) {
        // In multi-select mode the row order is checkbox, name, urged icon, tag chip, then
        // quantity. Only the name is weighted, so it shrinks from 24 to 20 ssp and then wraps to
        // at most two lines before the other elements are squeezed.
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (multiSelectMode) {
                // A null onCheckedChange makes the checkbox display-only. Selecting an item
                // happens through the row's onClick, and the caller then passes back an updated
                // selectedItemIds.
                Checkbox(
                    checked = isChecked,
                    onCheckedChange = null,
                )
                Spacer(modifier = Modifier.width(6.sdp))
            }
            //菜品名称
            CoreAutoSizeText(
                text = state.name.resolve(),
                modifier = Modifier.weight(1f),
                color = itemColor,
                maxFontSize = 24.ssp,
                minFontSize = 20.ssp,
                fontWeight = FontWeight.Medium,
                style = TextStyle(
                    lineHeight = 30.ssp
                ),
                textDecoration = if (state.completed && !isOrderCompleted) TextDecoration.LineThrough else TextDecoration.None,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Urged items get an orange notice icon between the name and the tag.
            if (state.urged) {
                Icon(painter = painterResource(R.drawable.ic_kds_notice), contentDescription = null, tint = KdsDesignTokens.selectedOrange, modifier = Modifier.size(24.sdp))
                Spacer(modifier = Modifier.width(8.sdp))
            }
            // A null or blank tag shows no chip. A non-blank tag is drawn as white 12 ssp text on
            // a dark rounded background.
            val tagText = state.tagText?.resolve().orEmpty()
            if (tagText.isNotBlank()) {
                Box(
                    modifier = Modifier
                        .background(Color(0xFF1F2937), RoundedCornerShape(6.sdp))
                        .padding(horizontal = 8.sdp,vertical = 2.sdp)
                ) {
                    Text(
                        text = tagText,
                        color = Color.White,
                        fontSize = 12.ssp,
                        lineHeight = 16.ssp,
                    )
                }
                Spacer(modifier = Modifier.width(8.sdp))
            }
            // The quantity uses the same gray or dark color as the name.
            Text(
                text = state.quantityText,
                color = itemColor,
                fontSize = 24.ssp,
                fontWeight = FontWeight.Medium,
                lineHeight = 30.ssp,
            )

        }
        // Each note line is drawn as its own Text, in order. In multi-select mode the lines are
        // indented 48 sdp from the start.
        state.noteLines.forEach { noteText ->
            Text(
                text = noteText,
                color = if (isOrderCompleted) {
                    KdsDesignTokens.disabledText
                } else {
                    KdsDesignTokens.secondaryText
                },
                fontSize = 20.ssp,
                lineHeight = 28.ssp,
                modifier = Modifier.padding(start = if (multiSelectMode) 48.sdp else 0.sdp),
            )
        }
    }
}

/**
 * 功能：渲染订单卡片底部动作按钮区域。
 * 业务：承接卡片阶段动作的主入口。
 *
 * @param state 当前订单卡片展示数据。
 * @param multiSelectMode 当前卡片是否处于多选模式。
 * @param selectedCount 当前已选中的商品数量。
 * @param actionsEnabled 是否允许点击动作区域。
 * @param onClick 点击动作区域时的回调。
 */
@Composable
private fun KdsOrderCardFooter(
    state: KdsOrderCardUiState,
    multiSelectMode: Boolean,
    selectedCount: Int,
    actionsEnabled: Boolean,
    onClick: () -> Unit,
) {
    // The first matching branch wins. If canPerformStageAction is false, footerText is shown in
    // any mode. In multi-select mode with 2 selected, the advance format string is filled with 2.
    // In multi-select mode with 0 selected, the generic select-an-item prompt is shown. Otherwise
    // the label is stageActionText.
    val footerText = when {
        !state.canPerformStageAction -> state.footerText.resolve()
        multiSelectMode && selectedCount > 0 -> stringResource(R.string.kds_advance_format, selectedCount)
        multiSelectMode -> stringResource(com.selvero.xyxpos.core.R.string.core_common_select_an_item)
        else -> state.stageActionText.resolve()
    }
    val textColor: Color = if (state.canPerformStageAction ){
        KdsDesignTokens.selectedOrange
    } else {
        KdsDesignTokens.secondaryText
    }

    // Example: multi-select mode with 0 selected makes the footer non-clickable even though the
    // stage action is allowed. Selecting one item enables it again.
    val canInteract = actionsEnabled && state.canPerformStageAction && (!multiSelectMode || selectedCount > 0)

    // The click handling is applied before the height and the padding, so the whole 48 sdp bar
    // responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                KdsDesignTokens.cardFooterBackground,
            )
            .clickable(
                enabled = canInteract,
                onClick = onClick,
            )
            .height(48.sdp)
            .padding(horizontal = 20.sdp, vertical = 8.sdp)
            ,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The action icon appears only outside multi-select mode. The `when` is used as a value,
        // so it must cover every KdsCardActionType entry. An unspecified tint keeps the drawable's
        // own colors.
        if (state.canPerformStageAction && !multiSelectMode) {
            Icon(
                painter = painterResource(
                    when (state.actionType) {
                        KdsCardActionType.ADVANCE -> R.drawable.ic_kds_done_all
                        KdsCardActionType.ROLLBACK -> R.drawable.ic_kds_rollback
                    }
                ),
                contentDescription = null,
                modifier = Modifier.size(32.sdp),
                tint = Color.Unspecified,
            )
            Spacer(modifier = Modifier.width(8.sdp))
        }
        CoreActionButtonText(
            text = footerText,
            color = textColor,
            fontSize = 20.ssp,
            minFontSize = 20.ssp,
            style = TextStyle(lineHeight = 28.ssp),
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * 功能：提供订单卡片单卡预览。
 * 业务：预览一张常规待加工订单卡，便于独立检查头部、商品和底部按钮视觉。
 */
@OrderPreviews
@Composable
private fun KdsOrderCardPreview() {
    // Builds screen state for the WAIT_GARNISH order view with no filters and takes its first
    // card. `first()` throws if that state has no order cards.
    val state = KdsPreviewData.buildScreenUiState(
        selectedStage = KdsStageTabType.WAIT_GARNISH,
        selectedView = KdsViewTabType.ORDER,
        selectedServiceFilter = KdsServiceFilterType.ALL,
        selectedQuickFilter = KdsQuickFilterType.ALL,
    ).orderCards.first()
    OrderSystemTheme {
        KdsOrderCard(
            card = state,
            modifier = Modifier.padding(20.sdp),
        )
    }
}

/**
 * 功能：提供订单卡片多选态预览。
 * 业务：预览多选模式下卡片头部开关、商品区勾选和底部动作文案的差异。
 */
@OrderPreviews
@Composable
private fun KdsOrderCardMultiSelectPreview() {
    // Pre-selects the first two items that have a non-null itemId. If fewer such items exist, the
    // set is smaller and the footer count shrinks to match.
    val state = KdsPreviewData.buildScreenUiState(
        selectedStage = KdsStageTabType.WAIT_GARNISH,
        selectedView = KdsViewTabType.ORDER,
        selectedServiceFilter = KdsServiceFilterType.ALL,
        selectedQuickFilter = KdsQuickFilterType.ALL,
    ).orderCards.first()
    OrderSystemTheme {
        // With multi-select on, this shows the pill button in the header, checkboxes on the rows,
        // and the advance label with the selected count in the footer.
        KdsOrderCard(
            card = state,
            modifier = Modifier.padding(20.sdp),
            multiSelectMode = true,
            selectedItemIds = state.items.mapNotNull { it.itemId }.take(2).toSet(),
        )
    }
}

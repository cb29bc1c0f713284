/*
 * Shows a confirmation dialog for enabling or disabling one row on the Goods, Ingredient or
 * Practice tab, and submits that change through GoodsStatusSyncManager. The dialog picks its title
 * and message from the tab and the requested state, shows the item name under them, and latches a
 * submitting flag so onConfirm runs at most once while it stays composed. The suspend submit
 * function cleans the ids, may first send a whole-goods change, then either batch-submits package
 * or specification ids or submits only the first id according to the tab. A private pill-shaped
 * button draws both dialog actions.
 */
package com.selvero.xyxpos.pos.goods

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.data.goods.GoodsStatusChangedItem
import com.selvero.xyxpos.core.data.goods.GoodsStatusSyncManager
import com.selvero.xyxpos.core.data.goods.GoodsStatusTargetType
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.goods.GoodsManageTab

/**
 * 門店商品管理 - 啟用/停用確認彈窗
 * 統一用於 商品 / 成分 / 做法 三個 Tab 的行啟用/停用切換
 */

@Composable
fun GoodsManageStatusChangeDialog(
    tab: GoodsManageTab,
    goodsName: String,
    newIsPublish: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Grey used only for the item-name line beneath the description.
    val secondaryTextColor = Color(0xFF828487)

    // 防护提交期间重复点击
    val isSubmitting = remember { mutableStateOf(false) }

    // Both values are declared without initialisers and assigned exactly once by the if chains
    // below, which pick from four string resources each.
    val title: String
    val description: String

    // 做法 Tab 顯示 停用/啟用，其他 Tab 顯示 移除/恢復
    title = if (tab == GoodsManageTab.Practice && newIsPublish) stringResource(R.string.pos_deactivate)
    else if (tab == GoodsManageTab.Practice) stringResource(R.string.pos_enable)
    else if (newIsPublish) stringResource(R.string.pos_remove)
    else stringResource(R.string.pos_restore_2)
    // Traced: Practice with newIsPublish true gives the disable-preparation text, and Practice
    // with false gives enable-preparation. Any other tab gives remove-this-item for true and
    // restore-this-item for false, matching the title chosen above.
    description = if (tab == GoodsManageTab.Practice && newIsPublish) stringResource(R.string.pos_disable_this_preparation)
    else if (tab == GoodsManageTab.Practice) stringResource(R.string.pos_enable_this_preparation)
    else if (newIsPublish) stringResource(R.string.pos_remove_this_item)
    else stringResource(R.string.pos_restore_this_item)

    // The dialog has a fixed size of 620 by 330 dp, an 18 dp corner radius and a plain white
    // background, all handed to BaseDialog.
    val config = BaseDialogConfig(
        widthDp = 620.0f,
        heightDp = 330.0f,
        cornerRadiusDp = 18.0f,
        background = DialogBackground.ColorBackground(Color.White),
    )
    // Dismissing the dialog, the scaffold's close action and the cancel button all call the same
    // onDismiss. None of them reset isSubmitting.
    BaseDialog(
        onDismiss = onDismiss,
        config = config
    ) {
        // The scaffold places the title at 36 sp, the description texts as content and the two
        // equal-weight buttons as actions, with 24 sdp horizontal padding.
        CoreDialogScaffold(
            title = title,
            onClose = onDismiss,
            titleFontSize = 36f,
            horizontalPadding = 24.sdp,
            actions = {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(sdp(16)),
                    verticalAlignment = Alignment.Top
                ) {
                    // 取消按鈕
                    StatusChangeButton(
                        text = stringResource(com.selvero.xyxpos.core.R.string.core_common_cancel),
                        isPrimary = false,
                        modifier = Modifier.weight(1f),
                        onClick = onDismiss
                    )
                    // 確認按鈕
                    StatusChangeButton(
                        text = stringResource(com.selvero.xyxpos.core.R.string.core_common_confirm),
                        isPrimary = true,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            if (!isSubmitting.value) {
                                // The flag is set before onConfirm runs. A second tap that lands
                                // before recomposition has disabled the button is therefore still
                                // rejected by the check above. The flag is never cleared here, so
                                // confirm stays disabled until the dialog leaves composition and
                                // is shown again.
                                isSubmitting.value = true
                                onConfirm()
                            }
                        },
                        enabled = !isSubmitting.value
                    )
                }
            },
            content = {
                    Text(
                        text = description,
                        fontSize = ssp(24),
                        color = Color(0xFF19191C),
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Text(
                        text = goodsName,
                        fontSize = ssp(20),
                        color = secondaryTextColor,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )
            }
        )
    }
}

/**
 * 提交商品管理状态变更（商品/成分/做法/套餐/规格）
 * @param tab 当前 tab
 * @param itemIds 待变更的 id 列表
 * @param newEnabled 新的启用状态
 * @param targetType 套餐或规格时按该类型批量提交，否则按 tab 提交第一个 id
 * @param wholeGoodsId 不为空时先提交整个商品的状态
 * @return 成功返回 true，失败返回 false
 */

suspend fun submitGoodsManageStatusChange(
    tab: GoodsManageTab,
    itemIds: List<Long>,
    newEnabled: Boolean,
    targetType: GoodsStatusTargetType?,
    wholeGoodsId: Long?
): Boolean {
    // Zero, negative and duplicate ids are dropped, and first-seen order is kept. For example, [0,
    // 5, 5, 3] becomes [5, 3]. An empty result returns false before anything is submitted, even
    // when wholeGoodsId is set.
    val normalizedIds = itemIds.filter { it > 0 }.distinct()
    if (normalizedIds.isEmpty()) {
        return false
    }
    // The whole-goods change goes out first as a single GOODS item. If the returned ids lack
    // wholeGoodsId, the function returns false and no item-level change is sent.
    if (wholeGoodsId != null) {
        val combinedResult = GoodsStatusSyncManager.submitLocalChanges(
            listOf(
                GoodsStatusChangedItem(
                    targetType = GoodsStatusTargetType.GOODS,
                    targetId = wholeGoodsId,
                    enabled = newEnabled
                )
            ),
            triggerType = "goods_manage_whole_goods_status"
        ).requireComplete()
        if (!combinedResult.contains(wholeGoodsId)) {
            return false
        }
    }
    // Only PACKAGE and SPECIFICATION select the batch path. Null or any other target type falls
    // through to the per-tab path below.
    val normalizedCombinationTarget = targetType?.takeIf {
        it == GoodsStatusTargetType.PACKAGE || it == GoodsStatusTargetType.SPECIFICATION
    }
    if (normalizedCombinationTarget != null) {
        val explicitItems = normalizedIds.map { itemId ->
            GoodsStatusChangedItem(
                targetType = normalizedCombinationTarget,
                targetId = itemId,
                enabled = newEnabled
            )
        }
        // Each trigger tag names the kind of target being changed, so package and specification
        // submissions are tagged differently.
        val triggerType = if (normalizedCombinationTarget == GoodsStatusTargetType.PACKAGE) {
            "goods_manage_package_status"
        } else {
            "goods_manage_specification_status"
        }
        val explicitIds = GoodsStatusSyncManager.submitLocalChanges(
            explicitItems,
            triggerType = triggerType
        ).requireComplete()
        // Success requires every submitted id in the result. Sending [5, 3] and getting back only
        // [5] returns false.
        return normalizedIds.all { it in explicitIds }
    }
    // The tab path submits only the first id and ignores the rest. For example, [5, 3] on the
    // Goods tab changes only 5. The emptiness check above guarantees first() has an element.
    val firstId = normalizedIds.first()
    return when (tab) {
        GoodsManageTab.Goods -> {
            // The result counts as success only if the returned collection contains firstId.
            val result = GoodsStatusSyncManager.submitLocalChanges(
                items = listOf(
                    GoodsStatusChangedItem(
                        targetType = GoodsStatusTargetType.GOODS,
                        targetId = firstId,
                        enabled = newEnabled
                    )
                ),
                triggerType = "goods_manage_goods_status"
            ).requireComplete()
            firstId in result
        }
        GoodsManageTab.Ingredient -> {
            // This follows the same single-item shape as the Goods branch, but with INGREDIENT as
            // the target type and its own trigger tag.
            val combinedResult = GoodsStatusSyncManager.submitLocalChanges(
                items = listOf(
                    GoodsStatusChangedItem(
                        targetType = GoodsStatusTargetType.INGREDIENT,
                        targetId = firstId,
                        enabled = newEnabled
                    )
                ),
                triggerType = "goods_manage_ingredient_status"
            ).requireComplete()
            firstId in combinedResult
        }
        GoodsManageTab.Practice -> {
            // Practice rows bypass GoodsStatusSyncManager, and the Boolean from
            // GoodsPracticeStatusUpdater.update is returned as is.
            GoodsPracticeStatusUpdater.update(firstId, newEnabled)
        }
    }
}

/**
 * When the button is disabled, the disabled colours override the primary or secondary ones. An
 * outline shows only on an enabled secondary button; otherwise the border is transparent.
 */
@Composable
private fun StatusChangeButton(
    text: String,
    isPrimary: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    val bgColor = when {
        !enabled -> CoreButtonTokens.disabledContainer
        isPrimary -> CoreButtonTokens.primaryContainer
        else -> CoreButtonTokens.secondaryContainer
    }
    val contentColor = when {
        !enabled -> CoreButtonTokens.disabledContent
        isPrimary -> CoreButtonTokens.primaryContent
        else -> CoreButtonTokens.secondaryContent
    }
    val borderColor = when {
        enabled && !isPrimary -> CoreButtonTokens.outline
        else -> Color.Transparent
    }
    // Clipping comes before clickable so the touch ripple stays inside the pill. Padding comes
    // after clickable so the whole padded area is tappable.
    Box(
        modifier = modifier
            .clip(CoreButtonTokens.pillShape)
            .background(bgColor, CoreButtonTokens.pillShape)
            .border(sdp(1f), borderColor, CoreButtonTokens.pillShape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = sdp(18)),
        contentAlignment = Alignment.Center
    ) {
        // The label stays centred by the Box's contentAlignment and is coloured from the same
        // enabled and primary state as the background.
        Text(
            text = text,
            fontSize = ssp(24),
            color = contentColor,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * 預覽
 */
@Preview(showBackground = true, widthDp = 1280, heightDp = 800)
@Composable
private fun GoodsManageStatusChangeDialogPreview() {
    // The preview renders the Goods tab with newIsPublish true, so it shows the remove title and
    // the remove-this-item message inside the app theme.
    OrderSystemTheme {
        GoodsManageStatusChangeDialog(
            tab = GoodsManageTab.Goods,
            goodsName = "Thick Cut Crab Meat Teriyaki",
            newIsPublish = true,
            onDismiss = {},
            onConfirm = {}
        )
    }
}

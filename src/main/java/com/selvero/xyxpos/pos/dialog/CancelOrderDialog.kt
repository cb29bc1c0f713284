/*
 * Shows a cancel or void dialog for one order, with reason texts read from ShopInfoManager's shop
 * note state for the given note type. The user picks a preset or custom reason, sets the waste
 * option and the recheckout choice, then confirms. The three selections are held in remember state
 * keyed on orderId, so opening the dialog for another order resets them. While isOperatingOrder is
 * true, dismissal and both toggles are ignored, the reason section gets enabled = false, and
 * confirm is disabled. CancelOrderDamageOption draws the waste row used inside the dialog.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.ShopNoteType
import com.selvero.xyxpos.core.data.shop.toDefaultShopNoteText
import com.selvero.xyxpos.core.data.shop.toShopNoteTexts
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCheckboxIndicator
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R

@Composable
//退单或销毁订单原因弹窗，默认原因来自店铺原因配置。
fun CancelOrderReasonDialog(
    orderId: Long,
    customReasonOptionTag: ShopNoteType? = ShopNoteType.CANCEL_REASON,
    onDismiss: () -> Unit,
    onConfirm: (reason: String, returnStock: Boolean, recheckout: Boolean) -> Unit,
    isOperatingOrder: Boolean = false,
) {
    //这一段是在从 ShopInfoManager 读取原因列表，并把它转换成两份界面状态：
    //reasons: 当前可点击的预设原因文本列表
    //defaultReasonText: 默认选中或默认填充哪个原因
    //reasonState: 当前用户真正选中的原因内容，包含它来源于预设还是自定义
    val shopNoteState by ShopInfoManager.shopNoteState.collectAsStateWithLifecycle()
    // A null tag falls back to CANCEL_REASON, so both the list and the default always come from a
    // concrete note type.
    val reasons = remember(shopNoteState, customReasonOptionTag) {
        shopNoteState.toShopNoteTexts(customReasonOptionTag ?: ShopNoteType.CANCEL_REASON)
    }
    val defaultReasonText = remember(shopNoteState, customReasonOptionTag) {
        shopNoteState.toDefaultShopNoteText(customReasonOptionTag ?: ShopNoteType.CANCEL_REASON)
    }
    // Keyed on orderId, reasons and the default text, so a new order or changed shop configuration
    // discards the previous selection and starts again from the default.
    val reasonState = remember(orderId, reasons, defaultReasonText) {
        mutableStateOf(OperationReasonSelectionUiState.fromDefaultReason(defaultReasonText, reasons))
    }
    // The waste checkbox starts unchecked, and confirm sends its inverse as returnStock. Checking
    // it yields returnStock = false, and leaving it unchecked yields true.
    val returnStockToggle = remember(orderId) { mutableStateOf(false) }
    val recheckoutToggle = remember(orderId) { mutableStateOf(true) }
    // This is recomputed on every recomposition from the current selection and preset list.
    // Confirm stays disabled while it is blank.
    val resolvedReason = reasonState.value.resolvedReason(reasons)
    // 操作进行中时忽略关闭请求
    val dismissAction: () -> Unit = remember(isOperatingOrder, onDismiss) {
        { if (!isOperatingOrder) onDismiss() }
    }
    OrderActionPanel(dismissAction) {
        // The void title is used only for ORDER_VOID_REASON. Any other tag, including null, gets
        // the cancel-order title.
        OrderActionPanelContent(
            title = stringResource(
            if (customReasonOptionTag == ShopNoteType.ORDER_VOID_REASON) R.string.pos_void else R.string.pos_ui_cancel_order
        ),
            confirmEnabled = !isOperatingOrder && resolvedReason.isNotBlank(),
            // The panel's toggle carries the recheckout choice here.
            printKitchen = recheckoutToggle.value,
            onPrintKitchenChanged = { if (!isOperatingOrder) recheckoutToggle.value = it },
            onDismiss = dismissAction,
            onConfirm = {
                onConfirm(resolvedReason, !returnStockToggle.value, recheckoutToggle.value)
            },
        ) {
            OrderActionReasonSection(
                reasons = reasons,
                state = reasonState.value,
                enabled = !isOperatingOrder,
                onChange = { reasonState.value = it },
            )
            CancelOrderDamageOption(
                checked = returnStockToggle.value,
                onCheckedChange = { if (!isOperatingOrder) returnStockToggle.value = it },
            )
        }
    }
}

/**
 * Draws a full-width checkbox row at least 44.sdp high. Tapping anywhere on the row reports the
 * opposite of checked.
 */
@Composable
fun CancelOrderDamageOption(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    //点击整行切换复选框
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.sdp)
            .clickable { onCheckedChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The indicator is given no click handler, so the row's clickable is the only place that
        // flips the value.
        CoreDialogCheckboxIndicator(
            checked = checked,
            onCheckedChange = null,
            checkedColor = Color(0xFFFF5C00),
        )
        Spacer(modifier = Modifier.width(12.sdp))
        Text(
            text = stringResource(R.string.pos_waste_all_items),
            color = Color(0xFF364153),
            fontSize = 24.ssp,
            lineHeight = 36.ssp,
        )
    }
}

/**
 * The theme is given empty content, so this preview shows only the themed background and none of
 * the dialog.
 */
@Preview(showBackground = true, widthDp = 1556, heightDp = 960)
@Composable
private fun CancelOrderDialogPreview() {
    OrderSystemTheme {}
}

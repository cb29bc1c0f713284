/*
 * Renders a confirmation dialog for order operations and the pill-shaped buttons it uses.
 * OrderOperationConfirmDialog puts a CoreDialogScaffold inside a BaseDialog and passes the same
 * onDismiss to the dialog, the scaffold's close control and the cancel button, so every exit
 * except confirm reaches one callback. The composable holds no visibility state, so it is shown
 * for as long as the caller keeps composing it. The preview renders it with sample text.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

/**
 * 作用：
 * 展示订单操作确认统一弹框。
 * 对外提供：OrderOperationConfirmDialog。
 *
 * 交互说明：
 * - 输入：title 标题；message 确认提示文案；confirmText 红色确认按钮文案；
 *   onDismiss 取消或关闭回调；onConfirm 继续执行当前业务操作。
 * - 输出：当前弹框点击取消、关闭或点击弹框外区域时回调 onDismiss；点击确认按钮回调 onConfirm。
 *
 * @param title 弹框标题。
 * @param message 弹框中间的确认提示文案。
 * @param confirmText 红色确认按钮文案。
 * @param onDismiss 取消或关闭弹框回调。
 * @param onConfirm 确认继续业务流程的回调。
 */
@Composable
fun OrderOperationConfirmDialog(
    title: String,
    message: String,
    confirmText: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // The config gives a fixed corner radius, a white background and a maxWidthDp cap, so the
    // dialog stops widening past that width on large screens.
    BaseDialog(
        onDismiss = onDismiss,
        config = BaseDialogConfig(
            // 用户输入：允许点击业务弹框外侧关闭当前操作确认弹框。
            // 交互输出：点击外部等同于取消按钮。
            dismissOnClickOutside = true,
            // 用户输入：保留业务弹框外侧深色半透明遮罩，突出操作确认层级。
            // 交互输出：弹框覆盖在当前界面上方。
            scrimColor = Color(0x66221D1F),
            cornerRadiusDp = 18f,
            background = DialogBackground.ColorBackground(Color.White),
            maxWidthDp = 760f
        )
    ) {
        // onClose also receives onDismiss, so the scaffold's close control acts exactly like
        // Cancel. The horizontal padding uses plain dp, while the button spacing uses sdp.
        CoreDialogScaffold(
            title = title,
            onClose = onDismiss,
            scrollable = false,
            horizontalPadding = 28.dp,
            actions = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.sdp()),
                    verticalAlignment = Alignment.Top
                ) {
                    // Both buttons have weight 1f, so they share the row equally after the 16.sdp
                    // gap; for a 600-unit row, each gets (600 - 16) / 2 = 292. The cancel label
                    // comes from a shared core string resource and cannot be changed by the
                    // caller.
                    OrderOperationDialogButton(
                        text = stringResource(R.string.core_common_cancel),
                        color = Color(0xFFEDEDED),
                        textColor = Color(0xFF5B5F66),
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f),
                    )
                    // The confirm label comes from the caller. The button height has only a
                    // minimum, so a long label can wrap and make this button taller. The row's Top
                    // alignment then keeps both buttons' top edges level.
                    OrderOperationDialogButton(
                        text = confirmText,
                        color = Color(0xFFFF5C00),
                        textColor = Color.White,
                        onClick = onConfirm,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        ) {
            // A line height of 36 against a font size of 24 gives 1.5x line spacing for multi-line
            // messages.
            Text(
                text = message,
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF5B5F66),
                fontSize = 24.ssp(),
                textAlign = TextAlign.Center,
                lineHeight = 36.ssp(),
            )
        }
    }
}

/**
 * 作用：
 * 渲染订单操作确认弹框底部操作按钮。
 * 对外提供：OrderOperationDialogButton。
 *
 * 交互说明：
 * - 输入：text 按钮文案；color 按钮背景色；textColor 按钮文案颜色；onClick 点击回调。
 * - 输出：点击时回调 onClick。
 * - 关联文件：供当前文件中的 OrderOperationConfirmDialog 的取消/红色确认按钮调用。
 *
 * @param text 按钮文案。
 * @param color 按钮背景色。
 * @param textColor 按钮文案颜色。
 * @param modifier 按钮布局修饰符。
 * @param onClick 按钮点击回调。
 */
@Composable
fun OrderOperationDialogButton(
    text: String,
    color: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The caller's modifier comes first, so the Row's weight applies to the outer box. The
    // background is drawn before clickable and the padding is added after it, so the whole pill,
    // padding included, reacts to taps. heightIn sets only a minimum, which lets wrapped text grow
    // the button.
    Box(
        modifier = modifier
            .heightIn(min = 72.sdp())
            .background(color = color, shape = CircleShape)
            .clickable(
                onClick = onClick,
            )
            .padding(horizontal = 10.sdp(), vertical = 12.sdp()),
        contentAlignment = Alignment.Center
    ) {
        // Both buttons share this size and weight and differ only in text color, so their text
        // styling stays consistent.
        CoreActionButtonText(
            text = text,
            color = textColor,
            fontSize = 24.ssp(),
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * 作用：订单操作确认统一弹框预览。
 * 对外提供：当前文件私有 Compose 入口。
 */
@Preview(showBackground = true)
@Composable
private fun OrderOperationConfirmDialogPreview() {
    // Wrapping the preview in OrderSystemTheme lets theme-dependent parts of the scaffold render
    // as they would in the app.
    OrderSystemTheme {
        // The empty callbacks mean the preview buttons do nothing when clicked.
        OrderOperationConfirmDialog(
            title = "Confirm Mark as Ready for Pickup?",
            message = "Would you like to confirm the action?",
            confirmText = "Mark as Ready to Pickup",
            onDismiss = {},
            onConfirm = {},
        )
    }
}

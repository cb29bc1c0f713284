/*
 * Shows a confirmation dialog for revoking a member transaction. It places a centered message and
 * a row of two equal-width pill buttons inside BaseDialog and CoreDialogScaffold. Each
 * caller-supplied text can come from a literal or from a string resource id, and a non-null id
 * always wins over the literal. Cancel calls onDismiss, as does the dialog's own dismiss callback,
 * while only the orange button calls onConfirm.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.res.stringResource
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
 * 会员交易页撤销确认弹窗。
 */
@Composable
fun MemberTransactionRevokeConfirmDialog(
    title: String,
    message: String,
    confirmButtonText: String,
    titleResId: Int? = null,
    messageResId: Int? = null,
    confirmButtonTextResId: Int? = null,
    titleFormatArgs: List<String> = emptyList(),
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // When titleResId is set, the resource is formatted with titleFormatArgs spread as varargs;
    // for example, a resource "Revoke %1$s" with args ["A"] yields "Revoke A". Otherwise the plain
    // title is used.
    val resolvedTitle = titleResId?.let { stringResource(it, *titleFormatArgs.toTypedArray()) } ?: title
    // The dialog is fixed at 660 dp wide with 10 dp corners and a white fill; the two leading
    // booleans are passed positionally to BaseDialogConfig.
    BaseDialog(
        onDismiss = onDismiss,
        config = BaseDialogConfig(
            true,
            Color(0x3319191C),
            true,
            widthDp = 660f,
            cornerRadiusDp = 10f,
            background = DialogBackground.ColorBackground(Color.White)
        )
    ) {
        // The close icon is hidden, so inside the scaffold the two buttons are the only controls
        // that close the dialog; onClose is still wired to onDismiss.
        CoreDialogScaffold(
            title = resolvedTitle,
            onClose = onDismiss,
            showCloseButton = false,
            horizontalPadding = 32.dp,
            contentSpacing = 28.dp,
            actions = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.sdp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The cancel label always comes from the shared core resource, and callers
                    // cannot override it.
                    MemberTransactionDialogButton(
                        text = stringResource(R.string.core_common_cancel),
                        containerColor = Color.White,
                        contentColor = Color(0xFF364153),
                        borderColor = Color(0xFFD1D5DC),
                        modifier = Modifier.weight(1f),
                        onClick = onDismiss
                    )
                    // A non-null confirmButtonTextResId takes precedence over confirmButtonText.
                    MemberTransactionDialogButton(
                        text = confirmButtonText,
                        textResId = confirmButtonTextResId,
                        containerColor = MemberCenterStyle.brandOrange,
                        contentColor = Color.White,
                        borderColor = Color.Transparent,
                        modifier = Modifier.weight(1f),
                        onClick = onConfirm
                    )
                }
            }
        ) {
            // The message resource is read without format args, so unlike the title it gets no
            // placeholder values.
            Text(
                text = messageResId?.let { stringResource(it) } ?: message,
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF6A7282),
                fontSize = 26.ssp,
                textAlign = TextAlign.Center,
                lineHeight = 39.ssp
            )
        }
    }
}

/**
 * 会员交易页统一底部按钮样式。
 */
@Composable
fun MemberTransactionDialogButton(
    text: String,
    textResId: Int? = null,
    containerColor: Color,
    contentColor: Color,
    borderColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The caller's modifier, such as the row weight, is applied first. The fill is drawn before
    // clickable, so the click feedback appears over the pill. heightIn lets the button grow taller
    // than 76 sdp for wrapped text.
    Box(
        modifier = modifier
            .heightIn(min = 76.sdp)
            .background(color = containerColor, shape = CircleShape)
            .clickable(onClick = onClick)
            .then(
                if (borderColor.alpha > 0f) {
                    Modifier.border(1.sdp, borderColor, CircleShape)
                } else {
                    // The empty Modifier leaves the chain unchanged.
                    Modifier
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        // As in the dialog, a non-null textResId replaces the literal text.
        CoreActionButtonText(
            text = textResId?.let { stringResource(it) } ?: text,
            modifier = Modifier.padding(horizontal = 12.sdp, vertical = 10.sdp),
            color = contentColor,
            fontSize = 28.ssp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * The preview passes no resource ids, so the literal Chinese strings are rendered, and both
 * callbacks do nothing.
 */
@Preview(name = "Member Transaction Revoke Confirm", showBackground = true)
@Composable
private fun MemberTransactionRevokeConfirmDialogPreview() {
    OrderSystemTheme {
        MemberTransactionRevokeConfirmDialog(
            title = "确认撤销消费记录",
            message = "收钱吧数据也会被同步撤销。",
            confirmButtonText = "撤销",
            onDismiss = {
            },
            onConfirm = {

            }
        )
    }
}

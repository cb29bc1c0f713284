/*
 * Shows a read-only information dialog for one payment terminal, built entirely from a
 * PaymentTerminalInfoDialogUiState and holding no state of its own. The public dialog puts a white
 * card inside CoreFormDialog with three parts: a title row, a grey info block and a single
 * right-aligned button. The close control in the title row and the button both call the same
 * onDismiss, so the caller decides when the dialog goes away. Private helpers draw the block and
 * the button, and a preview feeds in sample data.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.dialog.CoreFormDialog
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.setting.bean.payment.PaymentTerminalInfoDialogUiState

/**
 * Nothing here hides the dialog: when onDismiss fires from either the title row or the button, the
 * caller must stop composing it. The same 720 is given both to CoreFormDialog and to the Surface
 * width.
 */
@Composable
fun PaymentTerminalInfoDialog(
    uiState: PaymentTerminalInfoDialogUiState,
    onDismiss: () -> Unit
) {
    CoreFormDialog(
        onDismiss = onDismiss,
        widthDp = 720f
    ) {
        Surface(
            shape = RoundedCornerShape(sdp(16)),
            color = Color.White,
            modifier = Modifier.width(sdp(720))
        ) {
            // spacedBy(sdp(20)) adds a gap only between the title row, the info block and the
            // button row, with no gap before the first child or after the last.
            Column(
                modifier = Modifier.padding(sdp(32)),
                verticalArrangement = Arrangement.spacedBy(sdp(20)),
                horizontalAlignment = Alignment.Start
            ) {
                CoreDialogTitleRow(onClose = onDismiss) {
                    Text(
                        text = uiState.title,
                        fontSize = ssp(30),
                        fontWeight = FontWeight.SemiBold,
                        color = Color.Black
                    )
                }

                PaymentTerminalInfoBlock(uiState = uiState)

                // Arrangement.End moves the only button to the right edge, because the row fills
                // the card's full width.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    PaymentTerminalDialogButton(
                        text = stringResource(R.string.core_common_got_it),
                        onClick = onDismiss
                    )
                }
            }
        }
    }
}

/**
 * Fields are drawn in a fixed order: terminal name, then status, then description, then the
 * requirement lines.
 */
@Composable
private fun PaymentTerminalInfoBlock(uiState: PaymentTerminalInfoDialogUiState) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = Color(0xFFF9FAFB),
                shape = RoundedCornerShape(sdp(12))
            )
            .padding(sdp(20)),
        verticalArrangement = Arrangement.spacedBy(sdp(12)),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = uiState.terminalName,
            fontSize = ssp(26),
            fontWeight = FontWeight.Medium,
            color = Color(0xFF111827)
        )
        // Newlines inside statusText become extra lines of text, as the two-line status in the
        // preview shows. This text uses the same colour value as the button background.
        Text(
            text = uiState.statusText,
            fontSize = ssp(22),
            fontWeight = FontWeight.Medium,
            color = Color(0xFFFF5C00)
        )
        Text(
            text = uiState.description,
            fontSize = ssp(22),
            color = Color(0xFF4B5563)
        )
        // Each requirement is drawn as its own line with a "- " prefix, so the preview's four
        // entries give four lines. An empty list leaves the description as the last child, and
        // spacedBy adds no gap after it.
        uiState.requirementLines.forEach { requirement ->
            Text(
                text = "- $requirement",
                fontSize = ssp(20),
                color = Color(0xFF6B7280)
            )
        }
    }
}

/**
 * The order of the modifiers matters. The background comes before padding, so the pill shape
 * covers the padded area and the minimum height. clickable also comes before padding, so taps on
 * the padding hit the button as well.
 */
@Composable
private fun PaymentTerminalDialogButton(
    text: String,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .background(Color(0xFFFF5C00), CoreButtonTokens.pillShape)
            .heightIn(min = sdpAtLeast(60, 44f))
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(32), vertical = sdp(14)),
        contentAlignment = Alignment.Center
    ) {
        CoreActionButtonText(
            text = text,
            color = Color.White,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * The preview frame is 720 wide to match the card width, and the sample state includes a two-line
 * status and four requirements.
 */
@Preview(showBackground = true, widthDp = 720, heightDp = 360)
@Composable
private fun PaymentTerminalInfoDialogPreview() {
    OrderSystemTheme {
        PaymentTerminalInfoDialog(
            uiState = PaymentTerminalInfoDialogUiState(
                title = "NewPay",
                terminalName = "NewPay",
                statusText = "未就绪\nis your doing",
                description = "NewPay 是系统内置支付方式，可在设置里添加。",
                requirementLines = listOf(
                    "需要设备序列号、客户ID、写卡ID",
                    "不要求 MID",
                    "需要本地测试地址",
                    "需要生产地址"
                )
            ),
            onDismiss = {}
        )
    }
}

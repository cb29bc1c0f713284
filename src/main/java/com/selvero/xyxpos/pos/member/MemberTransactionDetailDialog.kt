/*
 * Shows a member transaction's details as a fixed-size modal dialog of label and value rows.
 * MemberTransactionDetailDialog wraps a CoreDialogScaffold, which carries the title and close
 * action, inside a BaseDialog. It emits one MemberTransactionDetailFieldRow per field, in list
 * order. Back press, an outside tap and the close button all call the same onDismiss, and the
 * dialog never hides itself, so the caller must stop composing it.
 */
package com.selvero.xyxpos.pos.member

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.bean.member.MemberTransactionDetailFieldUiState

/**
 * The width and height go to BaseDialogConfig as widthDp and heightDp, and the title size goes to
 * CoreDialogScaffold's titleFontSize as an integer.
 */
private const val TRANSACTION_DETAIL_DIALOG_WIDTH_DP = 800f
private const val TRANSACTION_DETAIL_DIALOG_HEIGHT_DP = 969f
private const val TRANSACTION_DETAIL_DIALOG_TITLE_SP = 36

@Composable
fun MemberTransactionDetailDialog(
    title: String,
    fields: List<MemberTransactionDetailFieldUiState>,
    onDismiss: () -> Unit,
) {
    // Routes system back to onDismiss while this dialog is composed, alongside dismissOnBackPress
    // in the config below.
    BackHandler(onBack = onDismiss)
    BaseDialog(
        onDismiss = onDismiss,
        config = BaseDialogConfig(
            dismissOnBackPress = true,
            scrimColor = Color(0x3319191C),
            dismissOnClickOutside = true,
            widthDp = TRANSACTION_DETAIL_DIALOG_WIDTH_DP,
            heightDp = TRANSACTION_DETAIL_DIALOG_HEIGHT_DP,
            contentPaddingDp = 10f,
            background = DialogBackground.ColorBackground(Color.White),
        ),
    ) {
        CoreDialogScaffold(
            title = title,
            onClose = onDismiss,
            titleFontSize = TRANSACTION_DETAIL_DIALOG_TITLE_SP,
        ) {
            // An empty fields list leaves a scaffold with only its title and close control.
            fields.forEach { field ->
                MemberTransactionDetailFieldRow(field)
            }
        }
    }
}

@Composable
private fun MemberTransactionDetailFieldRow(
    field: MemberTransactionDetailFieldUiState,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = field.labelResId?.let { stringResource(it) } ?: field.label,
            fontSize = 20.ssp(),
            color = Color(0xB3364153),
        )
        // The weighted empty Box takes all leftover width, holding the label at the start and
        // pushing the value to the row's end.
        Box(modifier = Modifier.weight(1f))
        Text(
            text = field.valueResId?.let { stringResource(it) } ?: field.value,
            fontSize = 20.ssp(),
            color = Color(0xFF364153),
            textAlign = TextAlign.End,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun MemberTransactionDetailDialogPreview() {
    OrderSystemTheme {
        // Sample fields are built from literal strings, so both texts come from the plain label
        // and value.
        MemberTransactionDetailDialog(
            title = "Transaction Details",
            fields = listOf(
                MemberTransactionDetailFieldUiState("Transaction ID", "0004"),
                MemberTransactionDetailFieldUiState("Mode", "Recharge"),
                MemberTransactionDetailFieldUiState("Card Balance", "$10"),
                MemberTransactionDetailFieldUiState("Discount Balance", "$5"),
                MemberTransactionDetailFieldUiState("Points", "12"),
                MemberTransactionDetailFieldUiState("Discount", "10%"),
            ),
            onDismiss = {},
        )
    }
}

/*
 * Shows a dialog where the user picks one erase option from a list, with each option labelled by
 * its expectedEraseAmountText and the chosen amount repeated below the list.
 * OrderEraseOptionDialog wraps the content in AutoSizeDialog and BaseDialog.
 * OrderEraseOptionDialogContent holds the highlighted option as local state and passes it to
 * onOptionSelected only when confirm is pressed. The cancel button calls onEraseClear. The close
 * icon and an outside click call onDismiss. DialogButton draws both action buttons from the shared
 * CoreButtonTokens.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderEraseOptionUiState

import java.math.BigDecimal

/**
 * Hands the same onDismiss to the outer AutoSizeDialog and the inner BaseDialog, so each layer's
 * dismiss path reaches the caller.
 */
@Composable
fun OrderEraseOptionDialog(
    options: List<OrderEraseOptionUiState>,
    onDismiss: () -> Unit,
    onOptionSelected: (OrderEraseOptionUiState) -> Unit,
    onEraseClear: () -> Unit,
) {
    AutoSizeDialog(
        onDismiss = onDismiss,
    ) {
        // An outside click dismisses the dialog, its width is capped at 720, and the background is
        // plain white.
        BaseDialog(
            onDismiss = onDismiss,
            config = BaseDialogConfig(
                dismissOnClickOutside = true,
                maxWidthDp = 720f,
                contentPaddingDp = 24f,
                background = DialogBackground.ColorBackground(
                    color = Color.White,
                ),
            ),
        ) {
            OrderEraseOptionDialogContent(
                options = options,
                onDismiss = onDismiss,
                onOptionSelected = onOptionSelected,
                onEraseClear = onEraseClear,
            )
        }
    }
}

/**
 * Has no dialog window of its own, which is why the preview below can render it directly.
 */
@Composable
internal fun OrderEraseOptionDialogContent(
    options: List<OrderEraseOptionUiState>,
    onDismiss: () -> Unit,
    onOptionSelected: (OrderEraseOptionUiState) -> Unit,
    onEraseClear: () -> Unit,
) {
    // Starts with the preselected option, otherwise the first one.
    var selectedId by remember(options) {
        // Because remember is keyed on options, a new list instance resets the choice; an empty
        // list leaves selectedId null.
        mutableStateOf(options.firstOrNull { it.selected }?.id ?: options.firstOrNull()?.id)
    }
    // Looked up by id on every recomposition, and null when options is empty. A null here makes
    // the amount show a formatted zero and makes confirm do nothing.
    val selectedOption = options.firstOrNull { it.id == selectedId }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = sdp(24), vertical = sdp(24)),
    ) {
        CoreDialogTitleRow(
            title = { Text(text = "抹零") },
            onClose = onDismiss,
        )
        Spacer(modifier = Modifier.height(sdp(16)))
        // A one-unit grey divider sits between the title and the list, and a matching one follows
        // the list.
        Box(modifier = Modifier.fillMaxWidth().height(sdp(1)).background(Color(0xFFE4E4E4)))
        Spacer(modifier = Modifier.height(sdp(8)))

        // The height cap of 360 keeps a long option list scrolling inside the dialog instead of
        // stretching it.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = sdp(360)),
            verticalArrangement = Arrangement.spacedBy(sdp(12)),
        ) {
            // Ids serve as LazyColumn keys, so they must be unique within options, since duplicate
            // keys are rejected.
            items(options, key = { option -> option.id }) { option ->
                val isSelected = option.id == selectedId
                // The selected row is shown only by its border colour. A tap changes only the
                // local selectedId and tells the caller nothing.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(CoreButtonTokens.pillShape)
                        .border(
                            width = sdp(1),
                            color = if (isSelected) CoreButtonTokens.primaryContainer else CoreButtonTokens.outline,
                            shape = CoreButtonTokens.pillShape,
                        )
                        .clickable { selectedId = option.id }
                        .padding(horizontal = sdp(16), vertical = sdp(12)),
                ) {
                    // A null amount text gives an empty row that can still be tapped and selected.
                    Text(
                        text = option.expectedEraseAmountText.orEmpty(),
                        fontSize = ssp(20),
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(sdp(8)))
        Box(modifier = Modifier.fillMaxWidth().height(sdp(1)).background(Color(0xFFE4E4E4)))
        Spacer(modifier = Modifier.height(sdp(16)))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column {
                Text(
                    text = stringResource(R.string.pos_rounding_amount),
                    color = Color(0xFF19191C),
                    fontSize = ssp(20),
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(modifier = Modifier.height(sdp(8)))
                // Falls back to a formatted zero when nothing is selected or the selected option
                // has no amount text, so the line is never empty.
                Text(
                    text = selectedOption?.expectedEraseAmountText
                        ?: CoreMoneyFormatter.format(BigDecimal.ZERO),
                    color = Color(0xFFFF5C00),
                    fontSize = ssp(24),
                    fontWeight = FontWeight.Bold,
                )
            }
            // The weighted spacer takes up the free width and pushes both buttons to the right
            // edge.
            Spacer(modifier = Modifier.weight(1f))
            // Cancel calls onEraseClear, not onDismiss, so any closing of the dialog after it is
            // left to that callback.
            DialogButton(
                text = stringResource(com.selvero.xyxpos.core.R.string.core_common_cancel),
                primary = false,
                onClick = onEraseClear,
            )
            Spacer(modifier = Modifier.size(sdp(12)))
            val confirmText = stringResource(com.selvero.xyxpos.core.R.string.core_common_confirm)
            // Keyed on selectedOption and the callback, the click lambda stays the same object
            // until either one changes. With nothing selected a press is simply ignored.
            val onConfirm = remember(selectedOption, onOptionSelected) {
                {
                    // The null check smart-casts because selectedOption is a local val captured by
                    // the lambda.
                    if (selectedOption != null) {
                        onOptionSelected(selectedOption)
                    }
                }
            }
            DialogButton(
                text = confirmText,
                primary = true,
                onClick = onConfirm,
            )
        }
    }
}

/**
 * Draws a pill button between 140 and 220 wide and at least 72 high. The primary style fills and
 * borders with primaryContainer; the other style uses secondaryContainer with an outline border.
 */
@Composable
private fun DialogButton(
    text: String,
    primary: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .widthIn(min = sdp(140), max = sdp(220))
            .heightIn(min = sdp(72))
            .clip(CoreButtonTokens.pillShape)
            .background(
                color = if (primary) CoreButtonTokens.primaryContainer else CoreButtonTokens.secondaryContainer,
                shape = CoreButtonTokens.pillShape,
            )
            .border(
                width = sdp(1),
                color = if (primary) CoreButtonTokens.primaryContainer else CoreButtonTokens.outline,
                shape = CoreButtonTokens.pillShape,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(8), vertical = sdp(8)),
        contentAlignment = Alignment.Center,
    ) {
        CoreActionButtonText(
            text = text,
            fontSize = ssp(24),
            color = if (primary) CoreButtonTokens.primaryContent else CoreButtonTokens.secondaryContent,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * With an empty list, the preview shows an empty list area, a zero amount and a confirm button
 * that does nothing.
 */
@Preview(name = "抹零弹窗", widthDp = 720, heightDp = 480, showBackground = true)
@Composable
private fun OrderEraseOptionDialogPreview() {
    OrderSystemTheme {
        OrderEraseOptionDialogContent(
            options = emptyList(),
            onDismiss = {},
            onOptionSelected = {},
            onEraseClear = {},
        )
    }
}

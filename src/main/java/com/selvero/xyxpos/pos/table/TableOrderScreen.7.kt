package com.selvero.xyxpos.pos.table

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.data.desk.DeskModelEntity
import com.selvero.xyxpos.core.data.desk.DeskQueryResult
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreDropdownSelector
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskDialogUiState
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskRightPanelMode

@Composable
private fun OperationChip(
    options: List<DeskModelEntity>,
    selectedOperationId: Long?,
    enabled: Boolean,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
    onSelect: (DeskModelEntity) -> Unit,
) {
    val allText = stringResource(com.selvero.xyxpos.pos.R.string.pos_all_table_types)
    CoreDropdownSelector(
        options,
        selectedOperationId,
        enabled,
        allText,
        { model -> model.id },
        // The entry with id -1 stands for all table types.
        { model -> if (model.id == -1L) allText else model.name ?: "" },
        onOpen,
        onDismiss,
        onSelect,
    )
}

// Applies one guest-count keypad key to the dialog state.
private fun OpenDeskDialogUiState.handleGuestCountAction(
    key: String,
): OpenDeskDialogUiState {
    // Blank, non-numeric or non-positive text counts as 1.
    val currentCount = guestCount.toIntOrNull()?.coerceAtLeast(1) ?: 1
    val nextCount = when (key) {
        "CLEAR" -> 1
        "+" -> currentCount + 1
        "-" -> (currentCount - 1).coerceAtLeast(1)
        "BACKSPACE" -> guestCount.dropLast(1).toIntOrNull()?.coerceAtLeast(1) ?: 1
        else -> {
            // Until the count has been edited, a typed digit replaces the shown value instead of
            // appending, so typing 4 over the default 1 gives 4, not 14.
            val nextText = if (!guestCountEdited && key.all { it.isDigit() }) {
                key
            } else {
                if (guestCount == "0") key else "$guestCount$key"
            }
            // Text that does not parse, such as a digit string past Int range, keeps the current
            // count.
            nextText.toIntOrNull()?.coerceAtLeast(1) ?: currentCount
        }
    }
    // CLEAR resets the edited flag, so the next digit replaces the 1 again.
    return copy(
        guestCount = nextCount.coerceAtLeast(1).toString(),
        guestCountEdited = key != "CLEAR",
        rightPanelMode = OpenDeskRightPanelMode.GuestCountKeyboard,
    )
}

internal fun OpenDeskDialogUiState.toOpenDeskRemarkText(): String {
    val selectedTagsText = remarkTags
        .filter { it.selected }
        .joinToString("、") { it.label }
    // Tags come first, then the custom remark. Blank parts are dropped, so tags A and B with
    // remark " x " give "A、B、x".
    return listOf(selectedTagsText, customRemark)
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .joinToString("、")
}

private fun emptyDeskQueryResult(): DeskQueryResult =
    DeskQueryResult(emptyList(), emptyList(), emptyList(), emptyMap())

private fun DeskQueryResult.hasDeskData(): Boolean =
    areas.isNotEmpty() || models.isNotEmpty() || desks.isNotEmpty()

@Preview(showBackground = true, widthDp = 1180, heightDp = 760)
@Composable
fun TableOrderScreenPreview() {
    OrderSystemTheme {
        TableOrderScreen(emptyDeskQueryResult(), false, "")
    }
}

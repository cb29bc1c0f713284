package com.selvero.xyxpos.pos.handover

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

// Setter behind the table section's delegated selection state.
private fun updateSelectedTableKeys(
    selectedTableKeys: MutableState<Set<String>>,
    updated: Set<String>
) {
    // Replaces the whole set, so callers pass the complete selection rather than only added or
    // removed keys.
    selectedTableKeys.value = updated
}

// Inverts the bottom bar's checked flag and reports it.
private fun toggleBottomBarSelection(
    onConfirmHandover: (Boolean) -> Unit,
    selected: Boolean
) {
    // The callback gets the already flipped value, so callers store what it passes instead of
    // negating it again.
    onConfirmHandover(!selected)
}

@Preview
@Composable
private fun ShiftHandoverDetailHeaderCardPreview() {
    OrderSystemTheme {
        ShiftHandoverDetailCardsPreview()
    }
}

@Preview
@Composable
private fun ShiftHandoverDetailCardsPreview() {
    OrderSystemTheme {
        ShiftHandoverBottomBar(false, {}, true, {}, {}, Modifier)
    }
}

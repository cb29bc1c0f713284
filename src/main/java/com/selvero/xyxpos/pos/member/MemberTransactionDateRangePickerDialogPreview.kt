/*
 * Previews the transaction date-range picker with fixed start and end dates, where dismiss and
 * confirm do nothing.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

/**
 * 预览：日期范围选择弹窗
 */
@Preview(name = "日期范围选择弹窗")
@Composable
private fun MemberTransactionDateRangePickerDialogPreview() {
    // Confirm receives two values, and this preview discards both.
    MemberTransactionDateRangePickerDialog(
        initialBeginDate = "2026-02-01",
        initialEndDate = "2026-02-13",
        onDismiss = {},
        onConfirm = { _, _ -> }
    )
}

/*
 * Previews the transaction detail dialog with a localized title and one sample record's detail
 * fields.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.pos.R

/**
 * 预览：交易详情弹窗
 */
@Preview(name = "交易详情弹窗")
@Composable
private fun MemberTransactionDetailDialogPreview() {
    val detailTitle = stringResource(R.string.pos_transaction_details)
    // Reads the third record, so the preview data needs at least three records.
    val detailFields =
        getPreviewMemberTransactionUiState().records[2].detailFields

    MemberTransactionDetailDialog(
        title = detailTitle,
        fields = detailFields,
        onDismiss = {}
    )
}

/*
 * Holds the texts a member transaction revoke dialog shows. Each is a ready string, and most also
 * have an optional resource id that defaults to null. Reason options also come as a resource-id
 * list, and the submit button and confirm title also have format-argument lists; these default to
 * empty.
 */
package com.selvero.xyxpos.pos.bean.member

/**
 * refundAmountText and deductGiftAmountText have no resource-id field. Nothing here makes
 * reasonOptions and reasonOptionResIds the same length.
 */
data class MemberTransactionRevokeDialogUiState(
    val title: String,
    val warningText: String,
    val refundAmountText: String,
    val deductGiftAmountText: String,
    val refundMethodText: String,
    val reasonOptions: List<String>,
    val customReasonPlaceholder: String,
    val submitButtonText: String,
    val confirmTitle: String,
    val confirmMessage: String,
    val confirmButtonText: String,
    val titleResId: Int? = null,
    val warningTextResId: Int? = null,
    val refundMethodTextResId: Int? = null,
    val reasonOptionResIds: List<Int> = emptyList(),
    val customReasonPlaceholderResId: Int? = null,
    val submitButtonTextResId: Int? = null,
    val confirmTitleResId: Int? = null,
    val confirmMessageResId: Int? = null,
    val confirmButtonTextResId: Int? = null,
    val submitButtonArguments: List<String> = emptyList(),
    val confirmTitleArguments: List<String> = emptyList()
)

/*
 * Converts a list of remote member balance records into transaction row UI states by passing the
 * requested member name as the fallback name, together with the payment-reference and
 * operator-name lookups.
 */
package com.selvero.xyxpos.pos.member

import com.selvero.xyxpos.core.data.member.MemberBalanceRecordEntity
import com.selvero.xyxpos.core.data.member.MemberTransactionPaymentReference
import com.selvero.xyxpos.pos.bean.member.MemberTransactionRecordUiState

suspend fun loadMemberTransactionRecordUiStates(
    remoteRecords: List<MemberBalanceRecordEntity>,
    requestedMemberName: String,
    paymentReferences: Map<String, MemberTransactionPaymentReference>,
    operatorNamesByRecordId: Map<Long, String>
): List<MemberTransactionRecordUiState> {
    // The function adds nothing beyond argument renaming; the lookup maps are keyed by string and
    // by record id as the extension requires.
    return remoteRecords.toMemberTransactionRecordUiStates(
        fallbackMemberName = requestedMemberName,
        paymentReferences = paymentReferences,
        operatorNamesByRecordId = operatorNamesByRecordId
    )
}

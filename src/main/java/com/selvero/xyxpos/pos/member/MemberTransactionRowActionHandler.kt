/*
 * Handles an action raised on one transaction row by storing that row's id in one of two shared
 * holders. DETAIL sets the detail id and REVOKE_RECHARGE sets the revoke id.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.pos.bean.member.MemberTransactionRecordUiState
import com.selvero.xyxpos.pos.bean.member.MemberTransactionRowActionType

internal class MemberTransactionRowActionHandler(
    private val record: MemberTransactionRecordUiState,
    private val detailRecordId: MutableState<Long?>,
    private val revokeRecordId: MutableState<Long?>,
) : (MemberTransactionRowActionType) -> Unit {

    /**
     * Only the holder that matches the action changes. The other holder keeps its previous id.
     */
    override fun invoke(actionType: MemberTransactionRowActionType) {
        when (actionType) {
            MemberTransactionRowActionType.DETAIL -> detailRecordId.value = record.id
            MemberTransactionRowActionType.REVOKE_RECHARGE -> revokeRecordId.value = record.id
        }
    }
}

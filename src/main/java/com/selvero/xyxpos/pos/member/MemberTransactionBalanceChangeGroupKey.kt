/*
 * Private data class whose generated equals and hashCode compare all six fields.
 */
package com.selvero.xyxpos.pos.member

private data class MemberTransactionGroupBalanceChangeKey(
    val shopId: Long,
    val memberId: Long,
    val source: String,
    val payNo: String,
    val action: String,
    val transactionGroup: String,
)

/*
 * Typed updates for a member's detail view: full profile, consumption time, or balance-history
 * summary.
 */
package com.selvero.xyxpos.core.data.member

sealed interface MemberDetailUpdate {
    data class Profile(val member: MemUserEntity) : MemberDetailUpdate

    data class Consumption(val occurredAt: String?) : MemberDetailUpdate

    data class History(val summary: MemberBalanceHistorySummary) : MemberDetailUpdate
}

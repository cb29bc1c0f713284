/*
 * Merges a MemberDetailUpdate into the member-center detail state and returns a new copy. A
 * profile update rebuilds the state from the member record but keeps the latest consumption date,
 * the consumption rows and three balance summary rows. Consumption and history updates supply
 * those values, so a profile refresh does not wipe them. Consumption updates set the latest date
 * and the recent-spending row. History updates rewrite the three summary rows, which are matched
 * by label resource id.
 */
package com.selvero.xyxpos.pos.member

import com.selvero.xyxpos.core.data.member.MemberDetailUpdate
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberCenterMemberDetailUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterMetricItemUiState
import com.selvero.xyxpos.pos.bean.member.MemberTransactionDatePreset

fun MemberCenterMemberDetailUiState.applyDetailUpdate(
    update: MemberDetailUpdate
): MemberCenterMemberDetailUiState = when (update) {
    is MemberDetailUpdate.Profile -> {
        // An update for a different member id is ignored, and the current state is returned
        // unchanged.
        if (update.member.id != id) {
            this
        } else {
            val refreshed = update.member.toMemberCenterDetailUiState()
            // Balance metrics that come from history summaries, kept from the current state.
            val protectedDataLabels = setOf(
                R.string.pos_total_stored_value,
                R.string.pos_cumulative_top_up_amount,
                R.string.pos_cumulative_gift_amount
            )
            val protectedLatestConsumptionDate = latestConsumptionDate
            val protectedConsumptions = consumptions
            refreshed.copy(
                latestConsumptionDate = protectedLatestConsumptionDate,
                balances = refreshed.balances.map { item ->
                    if (item.labelResId in protectedDataLabels) {
                        // If the current state has no row with this label, the freshly built row
                        // is kept.
                        balances.firstOrNull { it.labelResId == item.labelResId } ?: item
                    } else {
                        item
                    }
                },
                consumptions = protectedConsumptions
            )
        }
    }
    is MemberDetailUpdate.Consumption -> {
        val displayDate = MemberTransactionDatePreset.formatDisplayDate(update.occurredAt)
            .ifBlank { "--" }
        copy(
            latestConsumptionDate = displayDate,
            consumptions = consumptions.map { item ->
                if (item.labelResId == R.string.pos_recent_spending) {
                    // valueResId is cleared so that the row carries the date text itself.
                    item.copy(value = displayDate, valueResId = null)
                } else {
                    item
                }
            }
        )
    }
    is MemberDetailUpdate.History -> copy(
        balances = balances.map { item ->
            val value = when (item.labelResId) {
                R.string.pos_total_stored_value -> update.summary.totalStoredAmount
                R.string.pos_cumulative_top_up_amount -> update.summary.cumulativeTopUpAmount
                R.string.pos_cumulative_gift_amount -> update.summary.cumulativeGiftAmount
                else -> null
            }
            // Rows other than the three summary labels get null here and keep their current value.
            value?.let {
                item.copy(value = CoreMoneyFormatter.formatDisplayNumber(it), valueResId = null)
            } ?: item
        }
    )
}

/*
 * Pairs an order card with the action callback, so invoking this no-argument handler passes that
 * card to it.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.kds.bean.KdsOrderCardUiState

internal class KdsOrderCardActionClick(
    private val onOrderCardActionClick: (KdsOrderCardUiState) -> Unit,
    private val card: KdsOrderCardUiState
) : () -> Unit {
    override fun invoke() {
        onOrderCardActionClick(card)
    }
}

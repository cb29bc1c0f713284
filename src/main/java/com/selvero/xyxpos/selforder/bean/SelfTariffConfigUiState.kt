/*
 * Screen state for the fee, tax and payment-method lists; the defaults start in loading with empty
 * lists and no failure.
 */
package com.selvero.xyxpos.selforder.bean

data class SelfTariffConfigUiState(
    val loading: Boolean = true,
    val additionalFees: List<SelfTariffEntryUiState> = emptyList(),
    val taxFees: List<SelfTariffEntryUiState> = emptyList(),
    val paymentMethods: List<SelfTariffEntryUiState> = emptyList(),
    val loadFailed: Boolean = false,
)

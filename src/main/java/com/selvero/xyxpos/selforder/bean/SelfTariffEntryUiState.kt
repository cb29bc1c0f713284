/*
 * One named tariff item with an id and an on/off flag.
 */
package com.selvero.xyxpos.selforder.bean

data class SelfTariffEntryUiState(
    val id: Long,
    val name: String,
    val enabled: Boolean,
)

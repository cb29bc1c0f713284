/*
 * Reads the shop's settlement config on the IO dispatcher. It maps additional fees, taxes and shop
 * payment-channel bindings into tariff UI entries. The current shop id is captured before the
 * reads and passed to ShopDataScope.requireUnchanged before any UI state is built.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopRuntimeConfigManager
import com.selvero.xyxpos.selforder.bean.SelfTariffConfigUiState
import com.selvero.xyxpos.selforder.bean.SelfTariffEntryUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SelfTariffConfigRepository {
    suspend fun load(): SelfTariffConfigUiState = withContext(Dispatchers.IO) {
        val shopId = ShopDataScope.requireCurrentShopId()
        val config = ShopRuntimeConfigManager.settlementConfig()
        // Indexes pay channels by id so each binding can look up its channel. With duplicate ids,
        // the last one is kept.
        val payChannelMap = config.payChannels.associateBy { it.id }
        val additionalFees = config.additionalFees
        val taxFees = config.taxFees
        val shopPayChannels = config.shopPayChannels
        ShopDataScope.requireUnchanged(shopId)
        // A fee is enabled only when its status is exactly true, so a null status shows as
        // disabled.
        SelfTariffConfigUiState(
            false,
            additionalFees = additionalFees.map { fee ->
                SelfTariffEntryUiState(
                    id = fee.id,
                    name = fee.name.orEmpty(),
                    enabled = fee.status == true
                )
            },
            taxFees = taxFees.map { fee ->
                SelfTariffEntryUiState(
                    id = fee.id,
                    name = fee.name.orEmpty(),
                    enabled = fee.status == true
                )
            },
            paymentMethods = shopPayChannels.map { binding ->
                val payChannel = binding.channelId?.let { payChannelMap[it] }
                // The name falls back from the binding's name to the channel's name, then to its
                // code. A null or unknown channelId leaves the channel null for both fallbacks and
                // the availability check.
                SelfTariffEntryUiState(
                    id = binding.id,
                    name = binding.name.orEmpty().ifBlank { payChannel?.name.orEmpty() }
                        .ifBlank { payChannel?.code.orEmpty() },
                    enabled = binding.isAvailablePayment(payChannel)
                )
            }
        )
    }

}

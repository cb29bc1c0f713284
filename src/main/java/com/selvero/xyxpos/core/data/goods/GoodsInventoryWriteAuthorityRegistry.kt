/*
 * Holds one process-wide provider of inventory write authority and answers queries through it. An
 * owner installs a provider under a token, and only that same token can clear it. Clearing swaps
 * in a provider that reports every shop as unavailable. Exceptions thrown by the provider become
 * Unavailable results, and an answer for a different shop is rejected.
 */
package com.selvero.xyxpos.core.data.goods

object GoodsInventoryWriteAuthorityRegistry {
    private const val NO_OWNER = "unavailable"

    private data class Registration(
        val ownerToken: String,
        val provider: GoodsInventoryWriteAuthorityProvider
    )

    /**
     * Volatile so that the unsynchronized reads in currentAuthority see the latest registration,
     * while writes go through the synchronized methods.
     */
    @Volatile
    private var registration: Registration = Registration(
        ownerToken = NO_OWNER,
        provider = unavailableProvider("authority_provider_not_installed")
    )

    @Synchronized
    fun installProvider(
        ownerToken: String,
        authorityProvider: GoodsInventoryWriteAuthorityProvider
    ) {
        require(ownerToken.isNotBlank()) { "库存权威 provider ownerToken 不能为空" }
        /**
         * Overwrites any existing registration, whoever owns it.
         */
        registration = Registration(ownerToken, authorityProvider)
    }

    @Synchronized
    fun clearProvider(ownerToken: String): Boolean {
        require(ownerToken.isNotBlank()) { "库存权威 provider ownerToken 不能为空" }
        // A stale owner cannot release a provider installed later under another token, so false is
        // returned instead.
        if (registration.ownerToken != ownerToken) return false
        registration = Registration(
            ownerToken = NO_OWNER,
            provider = unavailableProvider("authority_provider_released")
        )
        return true
    }

    fun currentAuthority(shopId: Long): GoodsInventoryWriteAuthority {
        require(shopId > 0) { "库存写权查询缺少有效店铺" }
        val provider = registration.provider
        val authority = runCatching { provider.currentAuthority(shopId) }
            .getOrElse { failure ->
                GoodsInventoryWriteAuthority.Unavailable(
                    shopId = shopId,
                    reason = "authority_provider_failed:${failure::class.java.simpleName}"
                )
            }
        // A provider that answers for another shop makes this call throw rather than return that
        // answer.
        require(authority.shopId == shopId) {
            "库存写权店铺不匹配 expected=$shopId actual=${authority.shopId}"
        }
        return authority
    }

    fun requireCurrent(expected: GoodsInventoryWriteAuthority) {
        // Uses data-class equality, so a different revision or digest for the same node fails as
        // changed.
        check(
            expected is GoodsInventoryWriteAuthority.ServingMaster &&
                currentAuthority(expected.shopId) == expected
        ) { "MASTER_WRITE_AUTHORITY_CHANGED" }
    }

    private fun unavailableProvider(reason: String): GoodsInventoryWriteAuthorityProvider {
        return GoodsInventoryWriteAuthorityProvider { shopId ->
            GoodsInventoryWriteAuthority.Unavailable(shopId, reason)
        }
    }
}

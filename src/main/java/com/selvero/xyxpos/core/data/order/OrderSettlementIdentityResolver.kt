package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeBridge

/**
 * Local terminal identity resolver.
 *
 * Reads the local device binding (shop, terminal type) and, for manual
 * terminals, the current staff, then builds the identity via the policy.
 * The shop scope is checked before and after resolving.
 */
object OrderSettlementIdentityResolver {

    /**
     * Resolve current settlement identity for a local terminal.
     *
     * @throws IllegalArgumentException Missing device binding, binding not for
     *   the current shop, or manual terminal without staff identity
     */
    fun resolveLocal(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
    ): OrderSettlementIdentity {
        // Fail fast if the shop scope already changed, before reading the device binding.
        ShopDataScope.requireUnchanged(token)
        val shopId = token.shopId
        val binding = CoreDeviceRuntimeBridge.loadLocalDeviceBinding()
            ?: throw IllegalArgumentException("\u7ed3\u8d26\u7f3a\u5c11\u672c\u673a\u8bbe\u5907\u7ed1\u5b9a")
        // A null `bound` counts as unbound, the same as false.
        require(binding.shopId == shopId && binding.bound == true) {
            "\u7ed3\u8d26\u8bbe\u5907\u672a\u7ed1\u5b9a\u5f53\u524d\u5e97\u94fa"
        }
        val deviceType = BackendDeviceType.fromValue(binding.localDeviceTypeCode)
        // The staff session is read only for manual terminals, so self-service settles without a
        // staff login.
        val staff = when (deviceType) {
            BackendDeviceType.CASHIER,
            BackendDeviceType.SERVER ->
                PosStaffSession.loadCurrentStaffIdentitySnapshot(database, token)

            else -> null
        }
        // An unsupported device type throws IllegalStateException from the policy.
        return OrderSettlementIdentityPolicy.forLocalTerminal(
            deviceType = deviceType,
            staffId = staff?.first,
            staffName = staff?.second,
        ).also {
            // Checked again so that no identity is returned if the shop scope switched while it
            // was being resolved.
            ShopDataScope.requireUnchanged(token)
        }
    }
}

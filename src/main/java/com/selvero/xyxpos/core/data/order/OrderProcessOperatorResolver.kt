/*
 * Resolves who performed an order process under a shop data-scope token. It decides self-service
 * from the local device binding and then delegates the choice to OrderProcessOperatorPolicy. Each
 * read of outside state, such as the device binding, the member cache or the staff session, is
 * bracketed by ShopDataScope.requireUnchanged on the same token.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeBridge

internal object OrderProcessOperatorResolver {
    fun resolve(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        memberId: Long?
    ): Pair<Long, String?>? {
        ShopDataScope.requireUnchanged(token)
        return OrderProcessOperatorPolicy.resolve(
            selfService = isSelfService(token),
            memberId = memberId,
            memberName = {
                memberId?.let { MemberRemoteRepository.peekMemberIdentity(token.shopId, it)?.name }
            },
            staff = {
                PosStaffSession.loadCurrentStaffIdentitySnapshot(database, token)
            }
        ).also { ShopDataScope.requireUnchanged(token) }
    }

    fun resolveStaffIdentity(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken
    ): Pair<Long, String?>? {
        ShopDataScope.requireUnchanged(token)
        // Self-service devices get null without the staff session being read.
        return (if (isSelfService(token)) null
        else PosStaffSession.loadCurrentStaffIdentitySnapshot(database, token))
            .also { ShopDataScope.requireUnchanged(token) }
    }

    fun isSelfService(token: ShopDataScopeToken): Boolean {
        ShopDataScope.requireUnchanged(token)
        val binding = CoreDeviceRuntimeBridge.loadLocalDeviceBinding()
        ShopDataScope.requireUnchanged(token)
        // A binding for another shop or an unrecognised type code counts as not self-service, so a
        // self-service device bound to shop 7 gives false for a token of shop 8.
        val type = binding
            ?.takeIf { it.shopId == token.shopId }
            ?.localDeviceTypeCode
            ?.let { BackendDeviceType.fromValue(it) }
        return type == BackendDeviceType.SELF_SERVICE
    }
}

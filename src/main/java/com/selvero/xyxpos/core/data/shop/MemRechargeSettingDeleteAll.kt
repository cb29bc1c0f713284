/*
 * Wraps the DAO's batch delete as a function of a settings list, for use wherever a (List) -> Unit
 * is expected.
 */
package com.selvero.xyxpos.core.data.shop

import com.selvero.xyxpos.core.data.generated.dao.MemRechargeSettingDao
import com.selvero.xyxpos.core.data.member.MemRechargeSettingEntity

internal class MemRechargeSettingDeleteAll(
    private val receiver: MemRechargeSettingDao
) : (List<MemRechargeSettingEntity>) -> Unit {
    override fun invoke(settings: List<MemRechargeSettingEntity>) {
        // The whole list goes in one call.
        receiver.deleteAll(settings)
    }
}

/*
 * Checks whether the master role can switch to the member with the given serial. It requires
 * exactly one local member, which must be a cashier, and exactly one member with that serial that
 * can become master, then verifies links among the needed members.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.core.device.canBecomeMaster
import com.selvero.xyxpos.core.network.CoreOperationException
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.corebase.R
import java.util.concurrent.CancellationException

internal class ValidateMembers(
    private val targetSn: String,
) {
    suspend operator fun invoke(): Pair<List<CoreDeviceRuntimeInfo>, Set<String>> {
        val members = DeviceMasterSwitchCoordinator.activeMembers()
        val local = members.single { it.isLocal }
        check(local.deviceTypeCode == BackendDeviceType.CASHIER.value) {
            "ONLY_POS_CAN_SWITCH_MASTER"
        }
        val target = members.single { it.sn == targetSn }
        check(target.canBecomeMaster())
        return try {
            // A local target needs links to every member, and any other target needs only the
            // local member and itself.
            val required = if (target.isLocal) members else listOf(local, target)
            members to DeviceMasterSwitchCoordinator.verifyLinks(required, targetSn)
        } catch (error: Exception) {
            // Cancellation is rethrown unchanged, and any other failure becomes an
            // unreachable-devices error.
            if (error is CancellationException) throw error
            throw CoreOperationException(
                CoreText.resource(R.string.core_master_devices_unreachable),
                error,
            )
        }
    }
}

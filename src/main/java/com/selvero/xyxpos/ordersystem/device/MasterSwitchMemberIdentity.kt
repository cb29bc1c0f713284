/*
 * Checks that the device membership captured at prepare time still matches the current membership.
 * The comparison uses per-serial snapshots of id, type, host, local and unbind flags.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo

private data class MasterSwitchMemberIdentity(
    val deviceId: Long?,
    val deviceTypeCode: String,
    val isHost: Boolean?,
    val isLocal: Boolean,
    val unbindPending: Boolean,
)

/**
 * 主机切换 prepare 时的成员集合必须与当前成员集合一致，否则抛出异常。
 */
internal fun requireMasterSwitchMembersUnchanged(
    prepared: List<CoreDeviceRuntimeInfo>,
    current: List<CoreDeviceRuntimeInfo>,
) {
    /**
     * Each list must be non-empty with unique non-blank serials, otherwise IllegalStateException;
     * keying by sn makes the comparison ignore row order.
     */
    fun identities(rows: List<CoreDeviceRuntimeInfo>): Map<String, MasterSwitchMemberIdentity> {
        check(rows.isNotEmpty() && rows.all { it.sn.isNotBlank() } && rows.map { it.sn }.distinct().size == rows.size) {
            "INVALID_MASTER_SWITCH_MEMBERS rows=$rows"
        }
        return rows.associate {
            it.sn to MasterSwitchMemberIdentity(
                deviceId = it.deviceId,
                deviceTypeCode = it.deviceTypeCode,
                isHost = it.isHost,
                isLocal = it.isLocal,
                unbindPending = it.unbindPending,
            )
        }
    }
    /**
     * Any added, removed or altered member makes the maps unequal and throws.
     */
    check(identities(prepared) == identities(current)) {
        "MASTER_SWITCH_MEMBERS_CHANGED prepared=$prepared current=$current"
    }
}

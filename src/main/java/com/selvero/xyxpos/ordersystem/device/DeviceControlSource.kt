/*
 * Picks the member a control request comes from, failing with a coded error unless the SN is
 * non-blank and names exactly one eligible member.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo

// 只选择一个当前可控制的成员；重复条目不能伪装成附加设备。
internal fun requireDeviceControlSource(
    members: List<CoreDeviceRuntimeInfo>,
    sourceSn: String
): CoreDeviceRuntimeInfo {
    if (sourceSn.isBlank()) throw IllegalStateException("DEVICE_CONTROL_SOURCE_MISSING")
    // Local and pending-unbind entries are dropped, so two remote entries with the same SN fail
    // singleOrNull instead of either one being chosen.
    val matches = members.filter { it.sn == sourceSn && !it.unbindPending && !it.isLocal }
    return matches.singleOrNull()
        ?: throw IllegalStateException("DEVICE_CONTROL_SOURCE_NOT_MEMBER source=$sourceSn members=$members")
}

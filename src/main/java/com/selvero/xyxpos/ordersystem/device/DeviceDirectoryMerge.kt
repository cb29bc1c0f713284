/*
 * Builds a shop's device list by combining confirmed or backend membership with observed entries,
 * keyed by SN so each SN appears once and a later entry replaces an earlier one. mergeDeviceRoster
 * joins the current and saved rosters, then hands them to projectDeviceDirectory. That function
 * keeps confirmed identities and layers only live state on top. mergeBackendDeviceDirectory
 * instead uses the backend list as the base. reconcileAbsentMembers removes SNs that dropped out
 * of membership, reporting each failure.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.core.device.mergeDeviceIdentity
import java.util.concurrent.CancellationException

// 以后端目录为准，只保留后端已有、本机、未分配发现或待解绑的本地条目。
internal fun mergeBackendDeviceDirectory(
    backend: List<CoreDeviceRuntimeInfo>?,
    local: List<CoreDeviceRuntimeInfo>
): List<CoreDeviceRuntimeInfo> {
    // A null backend gives nothing to go by, so local entries pass through unchanged.
    if (backend == null) return local
    val merged = backend
        .associateBy { it.sn }
        .mapValues { (_, info) ->
            info.copy(
                deviceTypeCode = "",
                isHost = null
            )
        }
        .toMutableMap()
    local.forEach { info ->
        val base = merged[info.sn]
        // A local entry replaces the backend entry for its SN, filling a missing deviceId or a
        // blank name from it. A local SN the backend lacks survives only if it is local, an
        // unassigned discovery or pending unbind.
        if (base != null || info.isLocal || info.isUnassignedDiscovery() || info.unbindPending) {
            merged[info.sn] = info.copy(
                deviceId = info.deviceId ?: base?.deviceId,
                displayName = info.displayName.ifBlank { base?.displayName.orEmpty() }
            )
        }
    }
    return merged.values.toList()
}

// 把观测条目合并进确认成员，并排除已移除的 SN。
internal fun mergeDeviceDirectory(
    confirmed: List<CoreDeviceRuntimeInfo>,
    observed: List<CoreDeviceRuntimeInfo>,
    removedSns: Set<String>
): List<CoreDeviceRuntimeInfo> {
    val merged = confirmed.associateBy { it.sn }.toMutableMap()
    observed.forEach { info ->
        val base = merged[info.sn]
        // An offline remote observation whose deviceId is null or matching keeps the confirmed
        // entry, marked offline, with the observed unbind flag. For example, confirmed (A, id 5)
        // plus observed offline (A, id null) gives the confirmed A offline.
        merged[info.sn] = if (!info.isOnline && !info.isLocal && base != null &&
            (info.deviceId == null || info.deviceId == base.deviceId)
        ) {
            base.copy(isLocal = false, isOnline = false, unbindPending = info.unbindPending)
        } else {
            mergeDeviceIdentity(info, base)
        }
    }
    // Removed SNs are filtered after merging, so neither confirmed nor observed entries for them
    // survive.
    return merged.values.filterNot { it.sn in removedSns }
}

// 把观测状态投影到确认成员上；deviceId 不一致的观测条目不会覆盖确认身份。
internal fun projectDeviceDirectory(
    confirmed: List<CoreDeviceRuntimeInfo>?,
    observed: List<CoreDeviceRuntimeInfo>,
    excluded: Set<String>
): List<CoreDeviceRuntimeInfo> {
    if (confirmed == null) return observed.filterNot { it.sn in excluded }
    // associateBy keeps the last observed entry for each SN.
    val live = observed.associateBy { it.sn }
    val merged = confirmed.associate { base ->
        val current = live[base.sn]
        base.sn to when {
            // The local device's observation goes through mergeDeviceIdentity even when its
            // deviceId differs from the confirmed one.
            current != null && current.isLocal -> mergeDeviceIdentity(current, base)
            current != null && (current.deviceId == null || current.deviceId == base.deviceId) ->
                base.copy(
                    ipText = current.ipText.ifBlank { base.ipText },
                    isLocal = false,
                    isOnline = current.isOnline,
                    appVersion = if (current.isOnline) current.appVersion else base.appVersion,
                    unbindPending = base.unbindPending || current.unbindPending
                )
            else -> base.copy(
                isLocal = false,
                isOnline = false
            )
        }
    }.toMutableMap()
    // putIfAbsent never replaces a confirmed member. Other observed SNs are added only if they are
    // local, an unassigned discovery or pending unbind.
    observed.filter { it.isLocal || it.isUnassignedDiscovery() || it.unbindPending }
        .forEach { merged.putIfAbsent(it.sn, it) }
    return merged.values.filterNot { it.sn in excluded }
}

// 在线、尚无 deviceId、类型和主机角色都未知的发现条目。
private fun CoreDeviceRuntimeInfo.isUnassignedDiscovery(): Boolean =
    isOnline && deviceId == null && deviceTypeCode.isBlank() && isHost == null

// 合并当前名册与已保存名册，再按确认成员投影。
internal fun mergeDeviceRoster(
    current: List<CoreDeviceRuntimeInfo>,
    saved: List<CoreDeviceRuntimeInfo>,
    confirmed: List<CoreDeviceRuntimeInfo>?,
    excluded: Set<String>
): List<CoreDeviceRuntimeInfo> {
    val savedBySn = saved.associateBy { it.sn }
    val currentSns = current.mapTo(mutableSetOf()) { it.sn }
    // Current entries come first with their saved data merged in, then saved-only entries follow.
    // For example, current [A] and saved [A, B] give [A merged, B].
    val appended = current
        .map { mergeDeviceIdentity(it, savedBySn[it.sn]) } +
        saved.filterNot { it.sn in currentSns }
    return projectDeviceDirectory(confirmed, appended, excluded)
}

// 移除已知但不再是成员的 SN；跳过空值、本机 SN 和待解绑的 SN。
internal fun reconcileAbsentMembers(
    known: Set<String>,
    members: Set<String>,
    localSn: String,
    pendingUnbind: Set<String>,
    validateOrigin: () -> Unit,
    remove: (String) -> Unit,
    failed: (String, Exception) -> Unit
) {
    // validateOrigin sits outside the try, so if it throws, the loop stops at that SN.
    known.filter { it.isNotBlank() && it != localSn && it !in members && it !in pendingUnbind }
        .forEach { sn ->
            validateOrigin()
            try {
                remove(sn)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failed(sn, e)
            }
        }
}

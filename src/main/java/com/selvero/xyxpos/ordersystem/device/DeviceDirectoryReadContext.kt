/*
 * Wraps one directory read: confirmed members, an optional backend list and a validation callback.
 * project returns a result only after validate has returned both before and after merging.
 * mergeRoster sends roster merges through the same path.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo

// 一次目录读取的固定输入；投影前后都会调用验证回调。
internal class DeviceDirectoryReadContext(
    val members: List<CoreDeviceRuntimeInfo>?,
    private val backendMembers: List<CoreDeviceRuntimeInfo>? = null,
    private val validate: () -> Unit
) {
    fun requireCurrent() {
        validate()
    }

    fun project(
        observed: List<CoreDeviceRuntimeInfo>,
        excluded: Set<String>
    ): List<CoreDeviceRuntimeInfo> {
        requireCurrent()
        // When a backend list is present it is used instead of members, and excluded SNs are
        // filtered afterwards.
        val merged = backendMembers?.let { backend ->
            mergeBackendDeviceDirectory(backend, observed).filterNot { it.sn in excluded }
        } ?: projectDeviceDirectory(members, observed, excluded)
        requireCurrent()
        return merged
    }

    fun mergeRoster(
        current: List<CoreDeviceRuntimeInfo>,
        saved: List<CoreDeviceRuntimeInfo>,
        excluded: Set<String>
    ): List<CoreDeviceRuntimeInfo> =
        project(mergeDeviceRoster(current, saved, members, excluded), excluded)
}

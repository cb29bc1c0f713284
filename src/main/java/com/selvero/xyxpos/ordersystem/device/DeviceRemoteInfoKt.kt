/*
 * Converts device records to and from fastjson objects and maps the client's device roles to
 * backend type strings and display text. toDeviceRemoteInfo reads a JSON object, and toJsonObject
 * writes the same seventeen keys back. withUploadState and forLocalLanAnnouncement return altered
 * copies and leave the receiver unchanged. In forLocalLanAnnouncement a null localType clears type
 * to an empty string instead of keeping the remote value. toBackendDeviceType and
 * toSyncDeviceTypeOrNull pair the same six roles in opposite directions, so a new role must be
 * added to both.
 */
@file:JvmName("DeviceRemoteInfoKt")

package com.selvero.xyxpos.ordersystem.device

import androidx.annotation.StringRes
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.sync.model.SyncDeviceType

fun JSONObject.toDeviceRemoteInfo(): DeviceRemoteInfo {
    // Missing text keys become empty strings. deptId accepts a number or a numeric string, so "42"
    // gives 42 and "abc" gives null. A missing isLocal reads as true, which differs from the
    // constructor's false default.
    return DeviceRemoteInfo(
        id = getLong("id"),
        sn = getString("sn").orEmpty(),
        name = getString("name").orEmpty(),
        type = getString("type").orEmpty(),
        bind = getBoolean("bind"),
        host = getBoolean("host"),
        online = getBoolean("online"),
        deptId = getLong("deptId") ?: getString("deptId")?.toLongOrNull(),
        shopName = getString("shopName").orEmpty(),
        deviceConfig = getString("deviceConfig").orEmpty(),
        createBy = getString("createBy").orEmpty(),
        createTime = getString("createTime").orEmpty(),
        lastOnlineTime = getString("lastOnlineTime").orEmpty(),
        resolutionWidth = getInteger("resolutionWidth"),
        resolutionHigh = getInteger("resolutionHigh"),
        remainingMemory = getLong("remainingMemory"),
        isLocal = getBoolean("isLocal") ?: true,
    )
}

fun DeviceRemoteInfo.toJsonObject(): JSONObject {
    // isLocal is always written, so a record read back through toDeviceRemoteInfo keeps its own
    // flag rather than falling back to true.
    return JSONObject()
        .fluentPut("id", id)
        .fluentPut("sn", sn)
        .fluentPut("name", name)
        .fluentPut("type", type)
        .fluentPut("bind", bind)
        .fluentPut("host", host)
        .fluentPut("online", online)
        .fluentPut("deptId", deptId)
        .fluentPut("shopName", shopName)
        .fluentPut("deviceConfig", deviceConfig)
        .fluentPut("createBy", createBy)
        .fluentPut("createTime", createTime)
        .fluentPut("lastOnlineTime", lastOnlineTime)
        .fluentPut("resolutionWidth", resolutionWidth)
        .fluentPut("resolutionHigh", resolutionHigh)
        .fluentPut("remainingMemory", remainingMemory)
        .fluentPut("isLocal", isLocal)
}

/**
 * Only isLocal changes; every other field is carried over as is.
 */
fun DeviceRemoteInfo.withUploadState(isLocal: Boolean): DeviceRemoteInfo = copy(
    isLocal = isLocal,
)

/**
 * 局域网共享宣告时，使用本地设备的当前身份信息覆盖远端副本。
 */
fun DeviceRemoteInfo.forLocalLanAnnouncement(
    localType: SyncDeviceType?,
    localHost: Boolean?,
    localDisplayName: String,
): DeviceRemoteInfo = copy(
    name = localDisplayName.ifBlank { name },
    type = localType?.toBackendDeviceType().orEmpty(),
    host = localHost,
)

/**
 * 将客户端身份映射为联调设备列表使用的后端 `type` 值。
 */
fun SyncDeviceType.toBackendDeviceType(): String = when (this) {
    // Each role maps to one backend value, and the reverse pairs sit in toSyncDeviceTypeOrNull,
    // e.g. WAITER → SERVER → WAITER.
    SyncDeviceType.WAITER -> BackendDeviceType.SERVER.value
    SyncDeviceType.POS -> BackendDeviceType.CASHIER.value
    SyncDeviceType.SUB_DEVICE -> BackendDeviceType.KDS.value
    SyncDeviceType.AD_DISPLAY -> BackendDeviceType.AD.value
    SyncDeviceType.SELF_ORDER -> BackendDeviceType.SELF_SERVICE.value
    SyncDeviceType.DINING_QUEUE -> BackendDeviceType.DINING_QUEUE.value
}

/**
 * 设备用途对应的展示文案资源。
 */
@StringRes
fun SyncDeviceType.toDeviceTypeDisplayTextRes(): Int = when (this) {
    // Returns a string resource id, to be resolved against a Context.
    SyncDeviceType.WAITER -> R.string.core_common_server_app
    SyncDeviceType.POS -> R.string.core_common_cashier_pos
    SyncDeviceType.SUB_DEVICE -> R.string.core_common_kitchen_kds
    SyncDeviceType.AD_DISPLAY -> R.string.core_common_digital_signage
    SyncDeviceType.SELF_ORDER -> R.string.core_common_self_order_kiosk
    SyncDeviceType.DINING_QUEUE -> R.string.device_purpose_dining_queue
}

/**
 * 从联调接口返回的 `type` 值恢复为客户端内部设备类型。
 */
fun String.toSyncDeviceTypeOrNull(): SyncDeviceType? =
    when (BackendDeviceType.fromValue(this)) {
        // When fromValue gives null, the result is also null, so an unrecognised backend type
        // yields no client role.
        BackendDeviceType.SERVER -> SyncDeviceType.WAITER
        BackendDeviceType.CASHIER -> SyncDeviceType.POS
        BackendDeviceType.KDS -> SyncDeviceType.SUB_DEVICE
        BackendDeviceType.AD -> SyncDeviceType.AD_DISPLAY
        BackendDeviceType.SELF_SERVICE -> SyncDeviceType.SELF_ORDER
        BackendDeviceType.DINING_QUEUE -> SyncDeviceType.DINING_QUEUE
        null -> null
    }

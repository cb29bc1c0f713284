package com.selvero.xyxpos.core.device

import android.app.Activity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 本机与主机的连接状态：是否被阻断（需要主机却未连上）、主分机版本，供连接页和升级使用。
 */
object CoreMasterConnection {
    private val mutableState = MutableStateFlow(CoreMasterConnectionState())
    val state: StateFlow<CoreMasterConnectionState> = mutableState.asStateFlow()

    /** Opens the device list page; installed by the device module. */
    @Volatile
    var openDeviceList: ((Activity) -> Unit)? = null

    /**
     * Replaces the whole state. Omitted versions reset to "unknown" (blank local, null master) and
     * discovery to unconfirmed.
     */
    fun update(
        blocked: Boolean,
        isPos: Boolean = mutableState.value.isPos,
        localVersion: String = "",
        masterVersion: String? = null,
        discoveryConfirmed: Boolean = false
    ) {
        mutableState.value = CoreMasterConnectionState(
            blocked = blocked,
            isPos = isPos,
            localVersion = localVersion,
            masterVersion = masterVersion,
            discoveryConfirmed = discoveryConfirmed
        )
    }
}

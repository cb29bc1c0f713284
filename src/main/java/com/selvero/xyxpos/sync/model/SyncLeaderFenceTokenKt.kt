@file:JvmName("SyncLeaderFenceTokenKt")

package com.selvero.xyxpos.sync.model

/** 可担任主机的设备类型才能持有 Leader 权限。 */
fun SyncDeviceType.canHoldLeaderAuthority(): Boolean = canServeAsMaster()

package com.selvero.xyxpos.sync.model

import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment

/**
 * 主机状态：店铺、主机 SN、成为主机的时间与所属环境。
 */
data class SyncMasterState(
    val shopId: Long,
    val sn: String,
    val masterSinceMillis: Long,
    val environment: String = CoreSyncEnvironment.current
)

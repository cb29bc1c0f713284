package com.selvero.xyxpos.sync.model

/** 已发现设备在同店网络中的角色，供设备分配页展示。 */
enum class SyncPeerRole {
    /** 当前主 POS。 */
    MASTER,
}

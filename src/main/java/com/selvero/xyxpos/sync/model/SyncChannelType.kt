/*
 * Lists the sync connection channels; LAN is the only value.
 */
package com.selvero.xyxpos.sync.model

// 同步连接通道。
enum class SyncChannelType {
    LAN,
}

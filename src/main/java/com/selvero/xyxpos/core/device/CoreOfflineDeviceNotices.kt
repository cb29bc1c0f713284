/*
 * Tracks the serial numbers of devices that hold an offline notice, and each access to the set
 * synchronizes on the set itself.
 */
package com.selvero.xyxpos.core.device

/**
 * 离线设备提示：设备重新连上时撤掉它的提示；需要主机或重新加载设备列表时全部清空。
 */
object CoreOfflineDeviceNotices {
    private val noticedSns = mutableSetOf<String>()

    fun connected(sn: String) {
        // Removing a serial number that has no notice leaves the set unchanged.
        synchronized(noticedSns) { noticedSns.remove(sn) }
    }

    fun clear() {
        synchronized(noticedSns) { noticedSns.clear() }
    }
}

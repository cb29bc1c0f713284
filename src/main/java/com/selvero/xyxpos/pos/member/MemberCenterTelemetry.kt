/*
 * Writes two performance lines under the PageTrace tag. One holds the time from page open to
 * ready; the other holds heap and system memory figures along with the selected member id.
 */
package com.selvero.xyxpos.pos.member

import android.app.ActivityManager
import android.content.Context
import android.os.SystemClock
import com.selvero.xyxpos.core.log.CoreLogger

/**
 * 会员中心的页面耗时与内存状态记录，写入性能日志。
 */
internal object MemberCenterTelemetry {
    private const val TAG = "PageTrace"

    /**
     * 页面可见（恢复）时记录自打开起的耗时。openStartedAtMillis 取自 SystemClock.elapsedRealtime()。
     */
    fun markOpenFrameReady(context: Context, openStartedAtMillis: Long) {
        // Both values come from elapsedRealtime, so wall clock changes do not affect the
        // difference. A start value of 0 would log the full uptime.
        val cost = SystemClock.elapsedRealtime() - openStartedAtMillis
        CoreLogger.perf(TAG, "member_center_open_ready page=${context.javaClass.simpleName} cost=${cost}ms")
    }

    /**
     * 页面暂停时记录进程堆内存与系统可用内存，并附带当前选中的会员。
     */
    fun reportMemoryState(context: Context, selectedMemberId: Long?) {
        val runtime = Runtime.getRuntime()
        // Used heap is the allocated heap minus its free part, converted to KB by integer
        // division.
        val usedHeapKb = (runtime.totalMemory() - runtime.freeMemory()) / 1024
        val maxHeapKb = runtime.maxMemory() / 1024
        val memoryInfo = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(memoryInfo)
        CoreLogger.perf(
            TAG,
            "member_center_memory usedHeapKb=$usedHeapKb maxHeapKb=$maxHeapKb " +
                "availSysKb=${memoryInfo.availMem / 1024} lowMemory=${memoryInfo.lowMemory} " +
                "selectedMemberId=${selectedMemberId ?: "none"}"
        )
    }
}

/*
 * Runs every read in its own child coroutine inside one coroutineScope, so the reads run at the
 * same time and the function returns only after all of them finish. Each part is reported once,
 * through succeeded or failed.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.setting.bean.SettingLocalSnapshotPart
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * 并发读取设置中心互不依赖的本地快照。
 *
 * 每个读取单独启动；单个读取失败只回调 failed，不影响其他读取，取消异常继续抛出。
 */
internal suspend fun readLocalSettingSnapshots(
    reads: List<SettingLocalSnapshotRead>,
    succeeded: (SettingLocalSnapshotPart) -> Unit,
    failed: (SettingLocalSnapshotPart, Exception) -> Unit,
) {
    coroutineScope {
        reads.forEach { read ->
            launch {
                try {
                    read.readAndPublish()
                } catch (cancellation: CancellationException) {
                    // Rethrowing keeps cancellation from being reported as a read failure, so it
                    // still cancels the scope.
                    throw cancellation
                } catch (exception: Exception) {
                    failed(read.part, exception)
                    return@launch
                }
                succeeded(read.part)
            }
        }
    }
}

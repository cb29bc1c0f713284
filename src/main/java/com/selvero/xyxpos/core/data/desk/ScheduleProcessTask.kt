/*
 * Runs one queue processing pass, logging any failure except cancellation.
 */
package com.selvero.xyxpos.core.data.desk

import com.selvero.xyxpos.core.log.CoreLogger

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

/** 处理一轮待补报队列；取消异常继续抛出，其他异常只记录日志。 */
internal suspend fun CoroutineScope.scheduleProcessTask() {
    try {
        DeskStatusReportQueue.processPending()
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Throwable) {
        CoreLogger.e("DeskStatusReportQueue", "桌台状态补报队列处理失败", exception)
    }
}

/*
 * Runs background downloads with one job per key and at most two running at once. enqueue returns
 * null if the key is already in active; otherwise it launches the download. The completion handler
 * removes the key whether the job succeeds, fails or is cancelled, so the same key can be enqueued
 * again later.
 */
package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class BootstrapImageQueue(
  private val scope: CoroutineScope,
  private val onFailure: (Any, Exception) -> Unit =
    { key, failure ->
      CoreLogger.e(
        "DatabaseBootstrap",
        "原图后台缓存失败，下次触发重试 key=$key",
        failure
      )
    }
) {
  private val active = ConcurrentHashMap<Any, Boolean>()
  private val slots = Semaphore(permits = 2)

  fun enqueue(key: Any, download: suspend () -> Unit): Job? {
    if (active.putIfAbsent(key, true) != null) return null
    val job = scope.launchIsolated {
      try {
        // 最多同时进行两个下载。
        slots.withPermit {
          download()
        }
      } catch (cancelled: CancellationException) {
        // Cancellation is rethrown rather than reported, while other exceptions go to onFailure.
        throw cancelled
      } catch (failure: Exception) {
        onFailure(key, failure)
      }
    }
    job.invokeOnCompletion { active.remove(key) }
    return job
  }
}

/*
 * Values pass through an unbounded channel to one worker coroutine and are consumed in order. Each
 * value is tagged with the generation current at enqueue, so clearing can invalidate entries
 * already sent. Stop clears the queue and cancels the worker.
 */
package com.selvero.xyxpos.core.speech

import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

/**
 * 用唯一顺序消费协程保证同一语音队列不并发播报。
 *
 * 清空会递增代际，旧代际条目被消费前会被丢弃。
 */
class SerialSpeechQueue<T>(
    private val scope: CoroutineScope,
    private val consume: suspend (T) -> Unit
) {
    private data class Entry<T>(val value: T, val generation: Long)

    private val generation = AtomicLong()
    private val pending = Channel<Entry<T>>(Channel.UNLIMITED)
    private var worker: Job? = null

    fun enqueue(value: T) {
        val result = pending.trySend(Entry(value, generation.get()))
        // On an unlimited channel, trySend fails only when the channel is closed, and this check
        // turns that failure into an IllegalStateException.
        check(result.isSuccess) { "语音队列已关闭" }
    }

    @Synchronized
    fun start() {
        if (worker?.isActive == true) return
        worker = scope.launchIsolated {
            for (entry in pending) {
                if (entry.generation != generation.get()) continue
                try {
                    consume(entry.value)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    CoreLogger.e("AruzeSpeech", "realtime speech consume failed value=${entry.value}", error)
                }
            }
        }
    }

    /** 只清空待播条目，保留顺序消费协程。 */
    fun clear() {
        // Incrementing before draining means any old entry the drain loop misses is still skipped
        // by the worker's generation check.
        generation.incrementAndGet()
        while (pending.tryReceive().isSuccess) {
            // 非阻塞清空
        }
    }

    @Synchronized
    fun stop() {
        clear()
        worker?.cancel()
        worker = null
    }
}

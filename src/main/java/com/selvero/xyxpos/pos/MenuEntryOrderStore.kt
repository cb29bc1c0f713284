/*
 * Keeps one ordered list of strings per mode, with the boolean key choosing the waiter or the POS
 * mode, in a JSON array stored through an AtomicFile, plus an in-memory cache of confirmed lists.
 * load serves the cache or, on a miss, reads and parses the file under a mutex and caches the
 * result. save gives each request a revision, then writes asynchronously under the same mutex and
 * updates the cache only after the write finishes. peek reads the cache without locking, so it
 * returns null until a load or save for that mode has completed.
 */
package com.selvero.xyxpos.pos

import android.content.Context
import android.util.AtomicFile
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.log.CoreLogger
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * 菜单入口顺序。POS/服务员分别保存；最晚的保存请求获胜。
 */
object MenuEntryOrderStore {
    /**
     * One mutex serializes every read and write for both modes.
     */
    private val lock = Mutex()
    private val sequence = AtomicLong()
    /**
     * The sequence is shared by both modes, and this map holds the newest revision per mode; after
     * saves 1 and 2 for the waiter, latest[true] is 2, so job 1 exits if it reaches the lock
     * later.
     */
    private val latest = ConcurrentHashMap<Boolean, Long>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("MenuEntryOrder"))

    /**
     * The map is replaced whole rather than mutated, so an unlocked peek sees either the old map
     * or the new one.
     */
    @Volatile
    private var confirmed: Map<Boolean, List<String>> = emptyMap()

    fun peek(waiter: Boolean): List<String>? = confirmed[waiter]

    suspend fun load(context: Context, waiter: Boolean): List<String> =
        withContext(Dispatchers.IO) {
            lock.withLock {
                confirmed[waiter]?.let { return@withLock it }
                val file = index(context, waiter)
                // A backup file alone still counts as data, since AtomicFile.openRead can recover
                // from it.
                val body = if (file.baseFile.exists() || File(file.baseFile.path + ".bak").exists()) {
                    file.openRead().bufferedReader().use { it.readText() }
                } else "[]"
                val result = try {
                    val array = JSONArray(body)
                    // distinct keeps each first occurrence, so ["a","b","a"] becomes ["a","b"].
                    List(array.length()) { index -> array.getString(index) }.distinct()
                } catch (e: Exception) {
                    CoreLogger.e("MenuEntryOrder", "菜单顺序读取失败 waiter=$waiter path=${file.baseFile} body=$body", e)
                    // Nothing is cached on failure, so the next load reads the file again.
                    throw e
                }
                // A cancelled load does not populate the cache.
                currentCoroutineContext().ensureActive()
                confirmed = confirmed + (waiter to result)
                result
            }
        }

    fun save(
        context: Context,
        waiter: Boolean,
        actions: List<String>,
        onFailure: (Exception) -> Unit,
    ): Job {
        val appContext = context.applicationContext
        // Copying the list stops later changes by the caller from reaching the write.
        val snapshot = actions.toList()
        val revision = sequence.incrementAndGet()
        latest[waiter] = revision
        return scope.launchIsolated {
            try {
                lock.withLock {
                    // A newer save for the same mode supersedes this one.
                    if (latest[waiter] != revision) return@launchIsolated
                    currentCoroutineContext().ensureActive()
                    // Once started, the write always ends in finishWrite or failWrite, and a
                    // successful write updates the cache, even if the job is cancelled.
                    withContext(NonCancellable) {
                        val file = index(appContext, waiter)
                        val stream = file.startWrite()
                        try {
                            stream.write(JSONArray(snapshot).toString().toByteArray(Charsets.UTF_8))
                            file.finishWrite(stream)
                        } catch (total: Throwable) {
                            // failWrite discards the partial write and keeps the previous file.
                            file.failWrite(stream)
                            throw total
                        }
                        confirmed = confirmed + (waiter to snapshot)
                    }
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                CoreLogger.e("MenuEntryOrder", "菜单顺序保存失败 waiter=$waiter revision=$revision actions=$snapshot", error)
                // The failure callback runs on the main thread.
                withContext(Dispatchers.Main) { onFailure(error) }
            }
        }
    }

    internal fun index(context: Context, waiter: Boolean): AtomicFile = AtomicFile(
        File(context.applicationContext.filesDir, if (waiter) "menu_entry_order_waiter.json" else "menu_entry_order_pos.json"),
    )
}

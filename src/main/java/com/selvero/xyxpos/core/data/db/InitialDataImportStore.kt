/*
 * Stores, per shop id, a boolean flag named pending_<shopId> in the private SharedPreferences file
 * activation_import: begin sets it, complete removes it, and pending reads it with false as
 * default. Every write runs through updatePending on the IO dispatcher, serialized per shop by a
 * Mutex, committed synchronously and failed with an exception when commit returns false. The
 * caller-supplied validateOrigin is invoked before and after each step and may throw to abort.
 * completeConfirmed wraps complete so that a failed clear is only logged.
 */
package com.selvero.xyxpos.core.data.db

import android.content.Context

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.log.CoreLogger

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** 按门店保存初始数据导入的待处理标记。 */
object InitialDataImportStore {
    /**
     * One Mutex per shop id, created on first write and shared by begin and complete for that
     * shop.
     */
    private val writes = ConcurrentHashMap<Long, Mutex>()

    private fun preferences(context: Context) =
        context.getSharedPreferences("activation_import", Context.MODE_PRIVATE)

    fun pending(context: Context, shopId: Long): Boolean {
        val local = preferences(context).getBoolean("pending_$shopId", false)
        return local
    }

    suspend fun begin(context: Context, shopId: Long, validateOrigin: () -> Unit) =
        updatePending(context, shopId, true, "初始化开始标记保存失败", validateOrigin)

    suspend fun complete(context: Context, shopId: Long, validateOrigin: () -> Unit) =
        updatePending(context, shopId, false, "初始化完成标记保存失败", validateOrigin)

    /**
     * 正式导入已确认后清理待处理标记；清理失败时只记录日志而不抛出，取消仍然向上传播。
     */
    suspend fun completeConfirmed(
        context: Context,
        shopId: Long,
        confirmation: String,
        validateOrigin: () -> Unit,
    ): Unit = try {
        complete(context, shopId, validateOrigin)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Rethrows if the coroutine was cancelled meanwhile, and validateOrigin may throw, so
        // logging happens only while still active and valid.
        coroutineContext.ensureActive()
        validateOrigin()
        CoreLogger.e(
            "DatabaseBootstrap",
            "正式导入已确认，初始化标记清理失败 shopId=$shopId confirmation=$confirmation，保留已有记录及下次恢复责任",
            error,
        )
    }

    /** 在 IO 线程按门店加锁提交标记，每一步前后都校验协程仍活跃且来源有效。 */
    private suspend fun updatePending(
        context: Context,
        shopId: Long,
        pending: Boolean,
        failureDescription: String,
        validateOrigin: () -> Unit,
    ): Unit = withContext(Dispatchers.IO) {
        // A shopId of 0 or less throws IllegalArgumentException; through completeConfirmed it is
        // caught and logged.
        require(shopId > 0)
        val executionContext = coroutineContext
        fun validate() {
            executionContext.ensureActive()
            validateOrigin()
        }
        validate()
        val preferences = preferences(context)
        validate()
        val edit = preferences.edit()
        // Completion removes the key instead of writing false; pending() returns false for both.
        if (pending) edit.putBoolean("pending_$shopId", true) else edit.remove("pending_$shopId")
        validate()
        // 进入写锁后再校验一次，并记录写入前的标记值。
        writes.getOrPut(shopId) { Mutex() }.withLock {
            validate()
            // Read only to enrich the error text below.
            val previous = preferences.getBoolean("pending_$shopId", false)
            // commit writes synchronously and returns false on failure; the outer message is the
            // localized user text, the cause carries shop and flag details.
            if (!edit.commit()) {
                throw IllegalStateException(
                    context.getString(
                        R.string.initial_import_record_save_failed,
                    ),
                    IllegalStateException(
                        "$failureDescription shopId=$shopId wasPending=$previous pending=$pending",
                    ),
                )
            }
            validate()
        }
    }
}

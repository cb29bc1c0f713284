/*
 * Runs a blocking Retrofit call on a separate IO coroutine and suspends the caller until that
 * worker resumes it with the accepted body or an error. The caller's request-budget context is
 * captured and passed into the worker. A handoff registration is opened first and is finished
 * either by the worker's finally block or, if no worker was launched, by the outer finally.
 * Cancellation from the caller or from the handoff tracker cancels both the call and the worker.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreRequestBudget
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Call
import retrofit2.HttpException
import retrofit2.Response

/**
 * 母机业务网络请求的执行入口。
 *
 * Retrofit 调用在独立的 IO 作用域中同步执行，调用方只在协程内等待结果；
 * 取消时会调用 `call.cancel()` 并取消正在等待的工作协程。
 */
internal object MasterBusinessNetworkRequest {
    private const val TAG = "MasterBusinessNetwork"

    // 独立的 IO 作用域，子任务失败互不影响，异常交由统一处理器记录。
    private val requestScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler(TAG))

    suspend fun <T> execute(
        call: Call<ResponseBody>,
        validateOrigin: () -> Unit,
        requestContext: () -> String,
        accept: suspend (body: String) -> T,
    ): T {
        // Stops before the origin check and the registration if the caller is already cancelled.
        currentCoroutineContext().ensureActive()
        validateOrigin()
        // 请求预算上下文随工作协程一起传递。
        val budgetContext = CoreRequestBudget.captureContext()
        // Stays empty until the worker is launched, so an early cancelWaiting only cancels the
        // call.
        val waitingWorker = AtomicReference<Job>()
        val networkRequest = MasterBusinessHandoff.trackNetworkRequest {
            cancelWaiting(call, waitingWorker)
        }
        // Tells the outer finally whether the worker has taken over finishing the registration.
        var workerSubmitted = false

        try {
            // 工作协程执行调用并通过 continuation 回传结果或异常。
            return suspendCancellableCoroutine { continuation ->
                continuation.invokeOnCancellation { cancelWaiting(call, waitingWorker) }
                // An ATOMIC start cannot be cancelled before the body begins, so the worker's
                // finally still finishes the registration.
                val worker = requestScope.launch(budgetContext, start = CoroutineStart.ATOMIC) {
                    var body: String? = null
                    try {
                        currentCoroutineContext().ensureActive()
                        validateOrigin()
                        // The blocking execute is interruptible, so cancelling the worker
                        // interrupts its thread.
                        val response = runInterruptible { call.execute() }
                        // For example, a 404 usually has no body, so its error body text is read
                        // and rethrown with the same status and media type.
                        val responseBody = response.body() ?: response.errorBody()
                        val mediaType = responseBody?.contentType()

                        // 读取响应文本；非 2xx 响应以错误体文本重新包装为 HttpException。
                        body = responseBody?.use { it.string() }
                        if (!response.isSuccessful) {
                            throw HttpException(Response.error<ResponseBody>(body.orEmpty().toResponseBody(mediaType), response.raw()))
                        }
                        // A successful response with no body fails requireNotNull and is handled
                        // by the catch, as are failures from accept.
                        continuation.resume(accept(requireNotNull(body)))
                    } catch (error: Exception) {
                        // 失败日志附带请求上下文、响应文本与取消状态。
                        CoreLogger.e(TAG, "业务请求处理失败 request=${requestContext()} response=$body cancelled=${call.isCanceled}", error)
                        continuation.resumeWithException(error)
                    } finally {
                        networkRequest.finish()
                    }
                }
                waitingWorker.set(worker)
                // Handles a cancelWaiting that ran before the worker was stored.
                if (call.isCanceled) worker.cancel(CancellationException("业务网络等待已中止"))
                workerSubmitted = true
            }
        } finally {
            // 工作协程提交后由其负责结束网络请求登记。
            if (!workerSubmitted) networkRequest.finish()
        }
    }

    /**
     * Cancels the call first so a blocked execute returns, then cancels the worker if it has been
     * stored.
     */
    private fun cancelWaiting(call: Call<ResponseBody>, waitingWorker: AtomicReference<Job>) {
        call.cancel()
        waitingWorker.get()?.cancel(CancellationException("业务网络等待中止"))
    }

}

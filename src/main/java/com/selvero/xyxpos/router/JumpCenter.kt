/*
 * Turns a route Uri into an ACTION_VIEW Intent limited to the caller's own package and starts it,
 * with every public entry point funnelling into dispatchWithFlags. Each attempt first builds a
 * RouteClickKey from the source context identity, operation, Uri, normalized extras, combined
 * flags and options. An identical key within 600 ms of the last recorded one is dropped. The last
 * key and its uptime are shared state guarded by routeClickGate, and a failed build or launch
 * clears them so an immediate retry goes through. On success a page transition is marked and its
 * id added to the Intent; failures cancel that transition.
 */
package com.selvero.xyxpos.router

import android.app.Activity
import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import java.util.concurrent.CancellationException

/**
 * App 统一页面跳转中心。
 *
 * 职责：
 * 1. 拦截短时间重复路由点击，避免连续跳转形成页面栈循环。
 * 2. 统一构造 Intent，并约束 router 只能打开当前 App 包名下的目标。
 */
object JumpCenter {
    private const val TAG = "JumpCenter"
    private const val TAG_ROUTE_TRACE = "RouteTrace"
    /**
     * The duplicate window is measured in SystemClock uptime: an identical dispatch 599 ms after
     * the recorded one is ignored, while one at 600 ms proceeds.
     */
    private const val DUPLICATE_ROUTE_WINDOW_MILLIS = 600L
    /**
     * Equality key for duplicate detection; as a data class it matches only when every field is
     * equal, so the same Uri with a different extra value or flag set counts as a new route.
     */
    private data class RouteClickKey(
        val source: Int,
        val operation: String,
        val uri: String,
        val arguments: Any?,
        val flags: Int,
        val options: Any?
    )

    /**
     * Lock for lastRouteClickKey and lastRouteClickUptimeMillis, which are always read and written
     * together inside it, so concurrent dispatches see a consistent pair.
     */
    private val routeClickGate = Any()
    private var lastRouteClickKey: RouteClickKey? = null
    private var lastRouteClickUptimeMillis: Long = 0L

    /**
     * Legacy entry point: returns null when the route started or was dropped as a duplicate,
     * otherwise a short error text.
     */
    fun jump(
        context: Context,
        uri: Uri?,
        bundle: Bundle? = null
    ): String? {
        return dispatch(
            context = context,
            uri = uri,
            bundle = bundle
        ).toLegacyErrorOrNull()
    }

    fun dispatch(
        context: Context,
        uri: Uri?,
        bundle: Bundle? = null
    ): JumpDispatchResult {
        return dispatchWithFlags(context, uri, bundle, intArrayOf())
    }

    /**
     * FLAG_ACTIVITY_NO_ANIMATION also makes createRouteTransitionOptions return null, so neither
     * the system animation nor the router animation runs.
     */
    fun dispatchWithoutAnimation(
        context: Context,
        uri: Uri?,
        extras: Bundle? = null
    ): JumpDispatchResult {
        return dispatchWithFlags(
            context = context,
            uri = uri,
            arguments = extras,
            flags = intArrayOf(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        )
    }

    fun jumpWithFlags(
        context: Context,
        uri: Uri?,
        bundle: Bundle? = null,
        vararg flags: Int
    ): String? {
        return dispatchWithFlags(
            context = context,
            uri = uri,
            arguments = bundle,
            flags = flags
        ).toLegacyErrorOrNull()
    }

    /**
     * Shared path for every entry point, in a fixed order: duplicate check, Intent build, extras
     * and flags, transition id, then launch. The key is recorded before launching, so each failure
     * branch must release it.
     */
    private fun dispatchWithFlags(
        context: Context,
        uri: Uri?,
        arguments: Bundle? = null,
        flags: IntArray,
        operation: String = "jump",
        options: Bundle? = null,
        requestCode: Int? = null,
        useDefaultTransition: Boolean = true
    ): JumpDispatchResult {
        // traceStart comes from elapsedRealtime and only feeds the cost field in logRouteFinish;
        // the duplicate window uses a separate uptime reading.
        val traceStart = logRouteStart(
            operation = operation,
            context = context,
            uri = uri,
            arguments = arguments,
            extra = flags.joinToString("|")
        )
        val nowUptimeMillis = SystemClock.uptimeMillis()
        // source is the identity hash of the Context, so the same Uri opened from two different
        // Activity instances is not a duplicate. Flags are OR-ed into one int, so NEW_TASK and
        // CLEAR_TOP in either order give the same key.
        val key = RouteClickKey(
            source = System.identityHashCode(context),
            operation = operation,
            uri = uri.toTraceValue(),
            arguments = arguments.normalizeRouteValue(),
            flags = flags.fold(0) { acc, flag -> acc or flag },
            options = options.normalizeRouteValue()
        )
        // 重复点击拦截优先于 Intent 构造，避免无效 Intent 多余创建并统一覆盖各种入口。
        if (shouldIgnoreDuplicateRoute(key, nowUptimeMillis)) {
            logRouteFinish(
                operation = operation,
                context = context,
                uri = uri,
                startMillis = traceStart,
                result = "duplicate_ignored"
            )
            return JumpDispatchResult.DUPLICATE_IGNORED
        }
        // buildIntentOrNull returns null only for a null Uri; whether a target activity exists is
        // found out only when the launch is attempted.
        val intent = buildIntentOrNull(context, uri)
        if (intent == null) {
            // Clears the key that shouldIgnoreDuplicateRoute just recorded, so a retry is not
            // ignored as a duplicate.
            releaseFailedRouteAttempt(key, nowUptimeMillis)
            logRouteFinish(
                operation = operation,
                context = context,
                uri = uri,
                startMillis = traceStart,
                result = "route_not_found"
            )
            CoreProminentNoticeManager.showError(
                context.getString(com.selvero.xyxpos.corebase.R.string.core_page_open_failed_retry)
            )
            return JumpDispatchResult.ROUTE_NOT_FOUND
        }
        // Extras are copied before the transition id is added, so a caller extra that uses the
        // transition id key is overwritten.
        if (arguments != null) {
            intent.putExtras(arguments)
        }
        flags.forEach { flag ->
            intent.addFlags(flag)
        }
        // Marked only after the Intent is complete; both catch branches below call
        // cancelTransition with this id.
        val routeId = CorePageTransitionGate.markTransitionStarted()
        intent.putExtra("com.selvero.xyxpos.core.extra.PAGE_TRANSITION_ID", routeId)
        try {
            CoreLogger.perf(
                "FlowTrace",
                "stage=route.dispatch routeId=$routeId source=${context.javaClass.simpleName} uri=$uri"
            )
            // requestCode is non-null only when called from jumpWithResult, whose parameter is an
            // Activity, so the cast holds on that path. Caller options take precedence, and the
            // default animation is built only when useDefaultTransition is true.
            if (requestCode != null) {
                (context as Activity).startActivityForResult(
                    intent,
                    requestCode,
                    options ?: if (useDefaultTransition) createRouteTransitionOptions(context, intent) else null
                )
            } else {
                val transitionOptions = options ?: if (useDefaultTransition) {
                    createRouteTransitionOptions(context, intent)
                } else {
                    null
                }
                // The single-argument startActivity is used when there are no options, either from
                // jumpWithOptions passing null or from a no-animation flag.
                if (transitionOptions == null) {
                    context.startActivity(intent)
                } else {
                    context.startActivity(intent, transitionOptions)
                }
            }
            logRouteFinish(
                operation = operation,
                context = context,
                uri = uri,
                startMillis = traceStart,
                result = "success"
            )
            return JumpDispatchResult.STARTED
        } catch (error: ActivityNotFoundException) {
            CorePageTransitionGate.cancelTransition(routeId)
            releaseFailedRouteAttempt(key, nowUptimeMillis)
            CoreLogger.e(TAG, "route not found operation=$operation uri=$uri bundle=${key.arguments} flags=${intent.flags}", error)
            CoreProminentNoticeManager.showError(context.getString(com.selvero.xyxpos.corebase.R.string.core_page_open_failed_retry))
            logRouteFinish(operation, context, uri, traceStart, "route_not_found")
            return JumpDispatchResult.ROUTE_NOT_FOUND
        } catch (error: Throwable) {
            CorePageTransitionGate.cancelTransition(routeId)
            releaseFailedRouteAttempt(key, nowUptimeMillis)
            if (error is CancellationException) {
                throw error
            }
            CoreLogger.e(TAG, "route launch failed operation=$operation uri=$uri bundle=${key.arguments} flags=${intent.flags}", error)
            logRouteFinish(operation, context, uri, traceStart, "exception=${error.javaClass.simpleName}")
            if (error !is Exception) {
                throw error
            }
            CoreProminentNoticeManager.showError(context.getString(com.selvero.xyxpos.corebase.R.string.core_page_open_failed_retry))
            return JumpDispatchResult.FAILED
        }
    }

    /**
     * 带结果跳转。
     *
     * 该入口只允许传入 Activity。
     */
    fun jumpWithResult(
        activity: Activity,
        uri: Uri?,
        bundle: Bundle? = null,
        requestCode: Int
    ): String? {
        // The operation string includes the request code, so two result requests to the same Uri
        // with different codes are not duplicates of each other.
        return dispatchWithFlags(
            context = activity,
            uri = uri,
            arguments = bundle,
            flags = intArrayOf(),
            operation = "jump_result:$requestCode",
            options = null,
            requestCode = requestCode
        ).toLegacyErrorOrNull()
    }

    /**
     * 带 ActivityOptions 跳转。
     */
    fun jumpWithOptions(
        context: Context,
        uri: Uri?,
        bundle: Bundle? = null,
        options: Bundle? = null
    ): String? {
        // With useDefaultTransition false, a null options bundle launches with no router animation
        // instead of the default one.
        return dispatchWithFlags(
            context = context,
            uri = uri,
            arguments = bundle,
            flags = intArrayOf(),
            operation = "jump_options",
            options = options,
            requestCode = null,
            useDefaultTransition = false
        ).toLegacyErrorOrNull()
    }

    /**
     * 启动目标 Activity 成功后再关闭当前入口页。
     *
     * Router 失败时保持当前页。
     */
    fun dispatchAndFinish(
        activity: Activity,
        uri: Uri?,
        bundle: Bundle? = null,
        vararg flags: Int
    ): Boolean {
        // Returns false without dispatching, so a finishing or destroyed page neither launches a
        // target nor records a click key.
        if (activity.isFinishing || activity.isDestroyed) {
            return false
        }
        // Only STARTED finishes the entry Activity; a duplicate, a missing route or a launch
        // failure leaves it on screen.
        return when (dispatchWithFlags(activity, uri, bundle, flags)) {
            JumpDispatchResult.STARTED -> {
                activity.finish()
                true
            }
            JumpDispatchResult.DUPLICATE_IGNORED,
            JumpDispatchResult.ROUTE_NOT_FOUND,
            JumpDispatchResult.FAILED -> false
        }
    }

    /**
     * Duplicates map to null just like a real start, so callers of the String-returning methods
     * cannot tell the two apart.
     */
    private fun JumpDispatchResult.toLegacyErrorOrNull(): String? {
        return when (this) {
            JumpDispatchResult.STARTED,
            JumpDispatchResult.DUPLICATE_IGNORED -> null
            JumpDispatchResult.ROUTE_NOT_FOUND -> "route not found"
            JumpDispatchResult.FAILED -> "route launch failed"
        }
    }

    /**
     * 跳转到目标页并清理顶部干扰栈。
     */
    fun jumpNeedTop(
        context: Context,
        uri: Uri?,
        bundle: Bundle? = null,
        flags: Int = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    ): String? {
        // The single flags value becomes the whole vararg, so a caller-supplied value replaces the
        // NEW_TASK|CLEAR_TOP default instead of adding to it.
        return jumpWithFlags(context, uri, bundle, flags)
    }

    private fun buildIntentOrNull(context: Context, uri: Uri?): Intent? {
        if (uri == null) {
            CoreLogger.w(TAG, "buildIntentOrNull uri is null")
            return null
        }
        // Implicit VIEW intent with the DEFAULT category; setPackage restricts resolution to
        // activities of the running app whose intent filters match the Uri.
        return Intent(Intent.ACTION_VIEW, uri).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            setPackage(context.packageName)
        }
    }

    private fun shouldIgnoreDuplicateRoute(
        routeKey: RouteClickKey,
        nowUptimeMillis: Long = SystemClock.uptimeMillis()
    ): Boolean {
        // Only a non-ignored dispatch updates the stored key and time, so taps inside the window
        // do not extend it. For example, taps at 0, 400 and 700 ms run the first and third.
        return synchronized(routeClickGate) {
            val ignore =
                routeKey == lastRouteClickKey &&
                    nowUptimeMillis - lastRouteClickUptimeMillis < DUPLICATE_ROUTE_WINDOW_MILLIS
            if (!ignore) {
                lastRouteClickKey = routeKey
                lastRouteClickUptimeMillis = nowUptimeMillis
            }
            ignore
        }
    }

    private fun releaseFailedRouteAttempt(routeKey: RouteClickKey, attemptUptimeMillis: Long) {
        synchronized(routeClickGate) {
            // Releases only when the stored pair still matches this attempt; a newer key recorded
            // by another dispatch in the meantime is left intact.
            if (lastRouteClickKey == routeKey && lastRouteClickUptimeMillis == attemptUptimeMillis) {
                // 路由自身失败不应形成 600ms 的“假重复”，否则用户从错误页返回后立即重试会被忽略。
                lastRouteClickKey = null
                lastRouteClickUptimeMillis = 0L
            }
        }
    }

    private const val ROUTE_NOT_FOUND = "route not found"

    private fun createRouteTransitionOptions(context: Context, intent: Intent): Bundle? {
        // Infix `and` binds tighter than `!=`, so this tests whether the NO_ANIMATION bit is set;
        // when it is, no custom animation bundle is built.
        if (intent.flags and Intent.FLAG_ACTIVITY_NO_ANIMATION != 0) {
            return null
        }
        return ActivityOptions.makeCustomAnimation(
            context,
            R.anim.router_page_enter,
            R.anim.router_page_exit
        ).toBundle()
    }

    private fun logRouteStart(
        operation: String,
        context: Context,
        uri: Uri?,
        arguments: Bundle?,
        extra: String
    ): Long {
        val startMillis = SystemClock.elapsedRealtime()
        CoreLogger.perf(
            TAG_ROUTE_TRACE,
            "$operation start " +
                "source=${context.traceSourceName()} " +
                "uri=${uri.toTraceValue()} " +
                "bundleKeys=${arguments.traceKeys()} " +
                "extra=$extra"
        )
        return startMillis
    }

    private fun logRouteFinish(
        operation: String,
        context: Context,
        uri: Uri?,
        startMillis: Long,
        result: String
    ) {
        CoreLogger.perf(
            TAG_ROUTE_TRACE,
            "$operation finish " +
                "source=${context.traceSourceName()} " +
                "uri=${uri.toTraceValue()} " +
                "result=$result " +
                "cost=${SystemClock.elapsedRealtime() - startMillis}ms"
        )
    }

    private fun Context.traceSourceName(): String {
        return (this as? Activity)?.javaClass?.simpleName
            ?: javaClass.simpleName
    }

    /**
     * Keys are joined with "|"; a null or empty bundle yields "none".
     */
    private fun Bundle?.traceKeys(): String {
        val keys = this?.keySet().orEmpty()
        return keys.joinToString(prefix = "", postfix = "", separator = "|").ifBlank { "none" }
    }

    /**
     * A null Uri and an empty Uri string both log as "null"; this value is also the uri field of
     * RouteClickKey.
     */
    private fun Uri?.toTraceValue(): String {
        return this?.toString().orEmpty().ifBlank { "null" }
    }

    /**
     * Converts values into forms whose equals compares content, so identical extras produce equal
     * keys. A Bundle becomes a map from its sorted keys to normalized values, and any array
     * becomes a list of normalized elements, recursively. For example, a Bundle with "id" mapped
     * to intArrayOf(1, 2) becomes {id=[1, 2]}.
     */
    private fun Any?.normalizeRouteValue(): Any? {
        return when (this) {
            null -> null
            is Bundle -> keySet()
                .sorted()
                .associateWith { key ->
                    get(key).normalizeRouteValue()
                }
            else -> {
                // componentType is non-null only for arrays. Elements are read through
                // java.lang.reflect.Array, so primitive and object arrays are handled the same
                // way.
                val componentType = javaClass.componentType
                if (componentType == null) {
                    this
                } else {
                    buildList {
                        repeat(java.lang.reflect.Array.getLength(this@normalizeRouteValue)) { index ->
                            add(java.lang.reflect.Array.get(this@normalizeRouteValue, index).normalizeRouteValue())
                        }
                    }
                }
            }
        }
    }
}

/*
 * Pairs a recovery identity with a validation callback that requireCurrent runs. forExecution
 * wraps a source so each check first confirms a coroutine context is still active. Every wrapper
 * remembers the root source as publishedSource.
 */
package com.selvero.xyxpos.core.data.order

import kotlinx.coroutines.ensureActive
import kotlin.coroutines.CoroutineContext

/** 后台恢复的作用域授权；不持有活动 receipt 或 AppScope。 */
class BackendOrderRecoverySource private constructor(
    val identity: BackendOrderRecoveryIdentity,
    private val publishedSource: BackendOrderRecoverySource?,
    private val validatePublishedSource: () -> Unit
) {
    constructor(
        identity: BackendOrderRecoveryIdentity,
        validatePublishedSource: () -> Unit
    ) : this(identity, null, validatePublishedSource)

    fun requireCurrent() {
        validatePublishedSource()
    }

    /** 独立恢复事务只能绑定已由父动作发布并校验的恢复身份。 */
    fun forIndependentExecution(): BackendOrderRecoverySource {
        requireCurrent()
        // The caller gets the root source after the wrapped check passes, so later work is no
        // longer tied to the parent's context check.
        return publishedSource ?: this
    }

    fun forExecution(context: CoroutineContext): BackendOrderRecoverySource {
        val source = this
        return BackendOrderRecoverySource(
            identity = identity,
            publishedSource = publishedSource ?: this
        ) {
            // Once the captured context is cancelled, every later check throws before the outer
            // validation runs.
            context.ensureActive()
            source.requireCurrent()
        }
    }
}

/*
 * Isolates one publish action's ordinary failures from its caller.
 */
package com.selvero.xyxpos.core.data.order

import java.util.concurrent.CancellationException

/**
 * 执行发布步骤；取消照常向上抛出，其余异常交给 onFailure 处理。
 */
suspend fun committedPublicationStep(
    onFailure: (Exception) -> Unit,
    publish: suspend () -> Unit
) {
    try {
        publish()
    } catch (exception: CancellationException) {
        // CancellationException is an Exception, so without this branch onFailure would swallow
        // cancellation.
        throw exception
    } catch (error: Exception) {
        onFailure(error)
    }
}

/*
 * Turns a request context into a reusable validation callback.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

/**
 * requireCurrent runs each time the lambda is called, not when it is created.
 */
internal fun requireCurrentReference(context: DeviceControlRequestContext): () -> Unit = { context.requireCurrent() }

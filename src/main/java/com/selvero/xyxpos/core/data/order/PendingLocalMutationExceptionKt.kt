/*
 * Walks a throwable's cause chain and returns the first PendingLocalMutationException, tracking
 * visited throwables by identity so a cyclic chain returns null.
 */
@file:JvmName("PendingLocalMutationExceptionKt")

package com.selvero.xyxpos.core.data.order

import java.util.Collections
import java.util.IdentityHashMap

internal fun Throwable.pendingLocalMutationOrNull(): PendingLocalMutationException? {
    val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
    var current: Throwable? = this
    while (current != null && visited.add(current)) {
        if (current is PendingLocalMutationException) return current
        current = current.cause
    }
    return null
}

/*
 * Runs the encode lambda only when persisting to the outbox, and otherwise returns null.
 */
package com.selvero.xyxpos.sync.order

internal inline fun encodeOrderIntentForOutbox(
    persistToOutbox: Boolean,
    encode: () -> String,
): String? =
    if (persistToOutbox) encode() else null

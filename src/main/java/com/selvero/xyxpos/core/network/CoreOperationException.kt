package com.selvero.xyxpos.core.network

import com.selvero.xyxpos.core.ui.text.CoreText

/**
 * An operation that failed with text for the user, optionally caused by a lower failure.
 */
class CoreOperationException(
    val messageText: CoreText,
    cause: Throwable? = null,
) : RuntimeException(messageText.toString(), cause)

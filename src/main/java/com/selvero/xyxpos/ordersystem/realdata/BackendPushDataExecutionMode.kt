package com.selvero.xyxpos.ordersystem.realdata

/**
 * Classifies how a backend push data message is executed.
 */
enum class BackendPushDataExecutionMode {
    LOCAL_ADVERTISEMENT_WRITE,

    LOCAL_FENCED_WRITE,

    IGNORED,
}

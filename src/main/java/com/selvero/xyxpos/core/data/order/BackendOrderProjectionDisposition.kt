package com.selvero.xyxpos.core.data.order

internal enum class BackendOrderProjectionDisposition {
    APPLIED,
    UNCHANGED,
    IGNORED,
    RETRY,
}

/*
 * Four outcomes of a backend order projection, from applied to retry.
 */
package com.selvero.xyxpos.core.data.order

enum class BackendOrderProjectionDisposition {
    APPLIED,
    UNCHANGED,
    IGNORED,
    RETRY,
}

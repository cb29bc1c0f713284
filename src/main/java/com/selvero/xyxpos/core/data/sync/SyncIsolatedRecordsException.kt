/*
 * Failure that carries a record count in its message and wraps the cause.
 */
package com.selvero.xyxpos.core.data.sync

class SyncIsolatedRecordsException(
    count: Int,
    cause: Exception,
) : IllegalStateException("同步存在未完成的独立记录 count=$count", cause)

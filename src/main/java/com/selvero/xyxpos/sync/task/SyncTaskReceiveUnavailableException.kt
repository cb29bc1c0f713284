/*
 * An unchecked IllegalStateException that carries an error code alongside its message.
 */
package com.selvero.xyxpos.sync.task

class SyncTaskReceiveUnavailableException(
    val errorCode: String,
    message: String
) : IllegalStateException(message)

/*
 * An IllegalStateException for outbox identity conflicts that carries only a message.
 */
package com.selvero.xyxpos.core.data.sync

class SyncOutboxIdentityConflictException(
    message: String
) : IllegalStateException(message)

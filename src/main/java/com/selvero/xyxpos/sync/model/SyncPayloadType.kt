/*
 * Lists the five kinds of message a SyncPayload can carry.
 */
package com.selvero.xyxpos.sync.model

enum class SyncPayloadType {
    DISCOVERY,
    HEARTBEAT,
    COMMAND,
    DATA,
    ACK
}

/*
 * Result of trying to reserve an inbox event for processing.
 */
package com.selvero.xyxpos.core.data.sync

enum class SyncInboxReservation { ACQUIRED, ALREADY_PROCESSED, ALREADY_REJECTED, BUSY }

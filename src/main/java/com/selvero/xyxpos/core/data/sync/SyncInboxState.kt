/*
 * Inbox row states, stored by name in the state column.
 */
package com.selvero.xyxpos.core.data.sync

enum class SyncInboxState { RECEIVED, PROCESSED, REJECTED, FAILED }

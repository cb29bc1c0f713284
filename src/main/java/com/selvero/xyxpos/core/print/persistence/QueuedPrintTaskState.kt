/*
 * The two states a queued print task can be in; tasks start QUEUED.
 */
package com.selvero.xyxpos.core.print.persistence

enum class QueuedPrintTaskState {
    QUEUED,
    RUNNING
}

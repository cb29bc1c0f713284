/*
 * Lists the four kinds a SyncDataTaskMessage can report in its kind field.
 */
package com.selvero.xyxpos.sync.task

enum class SyncDataTaskMessageKind {
    START,
    CHUNK,
    COMPLETE,
    RESULT,
}

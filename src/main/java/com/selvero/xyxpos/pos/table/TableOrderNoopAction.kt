/*
 * A shared action that does nothing, for callers that need no response.
 */
package com.selvero.xyxpos.pos.table

internal val tableOrderNoopAction: () -> Unit = {}

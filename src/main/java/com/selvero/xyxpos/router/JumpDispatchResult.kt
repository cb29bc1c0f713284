/*
 * The outcome of one dispatch; only STARTED means the launch call returned without error.
 */
package com.selvero.xyxpos.router

enum class JumpDispatchResult {
    STARTED,
    DUPLICATE_IGNORED,
    ROUTE_NOT_FOUND,
    FAILED
}

package com.selvero.xyxpos.login

import com.selvero.xyxpos.router.JumpDispatchResult

/**
 * True only for STARTED; every other dispatch result counts as not started.
 */
fun JumpDispatchResult.startedLoginDestination(): Boolean = this == JumpDispatchResult.STARTED

/** Call form taking the router result as an argument. */
@JvmName("startedLoginDestinationOf")
fun startedLoginDestination(result: JumpDispatchResult): Boolean = result.startedLoginDestination()

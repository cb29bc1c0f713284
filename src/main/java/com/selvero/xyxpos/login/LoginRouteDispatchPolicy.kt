package com.selvero.xyxpos.login

import com.selvero.xyxpos.router.JumpDispatchResult

/**
 * True only for STARTED; every other dispatch result counts as not started.
 */
fun JumpDispatchResult.startedLoginDestination(): Boolean = this == JumpDispatchResult.STARTED

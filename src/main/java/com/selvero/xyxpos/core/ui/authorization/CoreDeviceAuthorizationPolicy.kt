/*
 * Yields staffId only if staffTerminal, loginEstablished and permitted all hold; otherwise null.
 */
package com.selvero.xyxpos.core.ui.authorization

fun deviceAuthorizationPasswordTarget(
    staffTerminal: Boolean,
    loginEstablished: Boolean,
    staffId: Long?,
    permitted: Boolean
): Long? = staffId?.takeIf { staffTerminal && loginEstablished && permitted }

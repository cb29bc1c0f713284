/*
 * Holds a mutable flag that starts active and can be switched off.
 */
package com.selvero.xyxpos.core.ui.authorization

internal class AuthorizedCallbackLifetime {
    var active = true
}

/*
 * Bundles one pending authorization: dialog message and context, the action, and staleness and
 * rejection callbacks.
 */
package com.selvero.xyxpos.core.ui.authorization

internal class CoreAuthorizedActionRequest(
    val id: Long,
    val code: String,
    val context: CoreAuthorizationContext,
    val action: () -> Unit,
    val isCurrent: () -> Boolean,
    val onRejected: () -> Unit,
    val deviceSettings: Boolean,
    val requirePassword: Boolean = false,
)

/*
 * No-op handler for when startup preparation completes first in the select.
 */
package com.selvero.xyxpos.core.cache

internal suspend fun startupReadyAwait() = Unit

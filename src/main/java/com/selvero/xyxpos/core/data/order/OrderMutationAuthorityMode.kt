/*
 * Says whether order writes are decided locally, remotely, or cannot proceed.
 */
package com.selvero.xyxpos.core.data.order

enum class OrderMutationAuthorityMode { LOCAL_AUTHORITY, REMOTE_AUTHORITY, UNAVAILABLE }

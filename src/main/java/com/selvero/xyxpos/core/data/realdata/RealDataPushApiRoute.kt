package com.selvero.xyxpos.core.data.realdata

import com.selvero.xyxpos.core.network.push.BackendPushActionType

/**
 * Push action types counted as data changes; any other action type is excluded.
 */
private val DATA_CHANGE_ACTIONS = setOf(
    BackendPushActionType.ADD,
    BackendPushActionType.UPDATE,
    BackendPushActionType.DELETE,
    BackendPushActionType.REFRESH
)

package com.selvero.xyxpos.pos.startorder

/**
 * Tag string for order workflow trace output in this package.
 */
private const val TAG_ORDER_WORKFLOW_TRACE = "OrderWorkflowTrace"

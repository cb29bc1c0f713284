/*
 * Lists the commands a dining queue can carry out.
 */
package com.selvero.xyxpos.core.diningqueue

enum class DiningQueueCommandAction { START, STOP, ISSUE, CALL, MISS, REQUEUE, RESET }

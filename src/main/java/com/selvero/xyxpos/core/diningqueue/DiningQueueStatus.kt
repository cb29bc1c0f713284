/*
 * Names three dining queue states: waiting, missed and seated.
 */
package com.selvero.xyxpos.core.diningqueue

enum class DiningQueueStatus { WAITING, MISSED, SEATED }

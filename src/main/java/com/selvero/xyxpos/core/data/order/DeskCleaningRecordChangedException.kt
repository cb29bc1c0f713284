/*
 * Illegal-state error carrying the fixed DESK_CLEAN_RECORD_CHANGED message code.
 */
package com.selvero.xyxpos.core.data.order

class DeskCleaningRecordChangedException :
    IllegalStateException("DESK_CLEAN_RECORD_CHANGED")

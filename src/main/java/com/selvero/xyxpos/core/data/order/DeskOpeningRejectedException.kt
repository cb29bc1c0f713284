/*
 * Thrown when the opening command's submission returns no record.
 */
package com.selvero.xyxpos.core.data.order

class DeskOpeningRejectedException : IllegalStateException("桌台已经使用，不能再次开桌覆盖现有记录")

/*
 * Wall-clock time source: each call returns System.currentTimeMillis(), which moves if the device
 * clock is changed.
 */
package com.selvero.xyxpos.sync

private object CurrentTimeMillisClock : () -> Long {
    override fun invoke(): Long {
        return System.currentTimeMillis()
    }
}

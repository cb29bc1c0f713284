/*
 * Reads and sets a descriptor's file status flags through fcntl; SerialPrinterIo uses them to
 * toggle O_NONBLOCK around a write. From API 30 Os.fcntlInt is called directly, and older releases
 * go through LegacySerialPrinterFcntl.
 */
package com.selvero.xyxpos.core.print.execute

import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants

import java.io.FileDescriptor
import java.io.IOException

internal object SerialPrinterDescriptorFlags {
    @Throws(ErrnoException::class, IOException::class)
    fun get(descriptor: FileDescriptor): Int = fcntl(descriptor, OsConstants.F_GETFL, 0)

    @Throws(ErrnoException::class, IOException::class)
    fun set(descriptor: FileDescriptor, flags: Int) {
        fcntl(descriptor, OsConstants.F_SETFL, flags)
    }

    @Throws(ErrnoException::class, IOException::class)
    private fun fcntl(fd: FileDescriptor, command: Int, arg: Int): Int {
        if (Build.VERSION.SDK_INT >= 30) return Os.fcntlInt(fd, command, arg)
        // Older releases lack Os.fcntlInt, so go through the legacy call on a duplicated descriptor.
        return ParcelFileDescriptor.dup(fd).use { duplicate ->
            LegacySerialPrinterFcntl.call(duplicate.fd, command, arg).also { result ->
                if (result < 0) throw ErrnoException("fcntl", -result)
            }
        }
    }
}

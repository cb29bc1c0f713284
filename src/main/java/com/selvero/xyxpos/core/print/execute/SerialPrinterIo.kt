/*
 * Writes a byte range to a serial printer descriptor under a deadline. The descriptor is switched
 * to non-blocking mode and Os.write repeats until count bytes are sent. On EAGAIN it polls for
 * writability in slices of at most 250 ms. The original flags are restored in finally, even when
 * the write throws.
 */
package com.selvero.xyxpos.core.print.execute

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd

import java.io.FileDescriptor
import java.io.IOException

internal object SerialPrinterIo {
    fun write(
        fd: FileDescriptor,
        bytes: ByteArray,
        offset: Int,
        count: Int,
        deadline: PrinterWriteDeadline,
    ) {
        val originalFlags = SerialPrinterDescriptorFlags.get(fd)
        // Non-blocking writes let the loop poll in short slices against the deadline.
        SerialPrinterDescriptorFlags.set(fd, originalFlags or OsConstants.O_NONBLOCK)
        try {
            var sent = 0
            while (sent < count) {
                // The return value is discarded, and the call runs before every write attempt,
                // including after EINTR and after each poll.
                deadline.remainingMillis()
                try {
                    val written = Os.write(fd, bytes, offset + sent, count - sent)
                    // A zero-byte write makes no progress and would spin, so it fails with
                    // IllegalStateException.
                    check(written > 0) { "serial printer wrote zero bytes sent=$sent count=$count" }
                    sent += written
                } catch (error: ErrnoException) {
                    if (error.errno == OsConstants.EINTR) continue
                    if (error.errno != OsConstants.EAGAIN) throw error
                    val descriptor = StructPollfd().apply {
                        this.fd = fd
                        events = OsConstants.POLLOUT.toShort()
                    }
                    // A timeout and readiness both lead back to another write. For example, with
                    // 90 ms left the wait is 90 ms, and with 5 s left it is 250 ms.
                    Os.poll(arrayOf(descriptor), minOf(250, deadline.remainingMillis()))
                    val blockingEvents =
                        OsConstants.POLLERR or OsConstants.POLLHUP or OsConstants.POLLNVAL
                    // Error, hangup or invalid-descriptor events end the write with an IOException
                    // that reports how many bytes were sent.
                    if ((descriptor.revents.toInt() and blockingEvents) != 0) {
                        throw IOException(
                            "serial printer poll failed events=${descriptor.revents.toInt()} sent=$sent count=$count"
                        )
                    }
                }
            }
        } finally {
            SerialPrinterDescriptorFlags.set(fd, originalFlags)
        }
    }
}

package com.galletec.app.media

import java.io.Closeable
import java.io.FileDescriptor

/** A platform-independent file-descriptor handle plus a way to release it. */
class FdHandle(val fd: FileDescriptor, private val closeFn: () -> Unit) : Closeable {
    /**
     * fd belongs to whatever closeFn releases. It must not be used after close.
     */
    override fun close() = closeFn()
}

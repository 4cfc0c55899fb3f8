package com.galletec.app.media

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * Abstracts where the input bytes come from and how they're opened, so the
 * blur pipelines work with both File paths and content:/file: Uris.
 */
class MediaSource private constructor(private val openFn: () -> FdHandle) {

    /** Opens the media; caller must close the returned handle. */
    fun open(): FdHandle = openFn()

    companion object {
        // Opening is deferred. Each open() makes a new stream and handle.
        fun fromFile(file: File): MediaSource = MediaSource {
            val fis = file.inputStream()
            // The fd stays valid only while fis is open, so closing the handle closes the stream.
            FdHandle(fis.fd) { fis.close() }
        }

        fun fromUri(context: Context, uri: Uri): MediaSource = MediaSource {
            // openFileDescriptor can return null. That case is turned into an
            // IllegalStateException.
            val pfd = context.contentResolver.openFileDescriptor(uri, "r")
                ?: error("cannot open $uri")
            FdHandle(pfd.fileDescriptor) { pfd.close() }
        }

        /** file: Uris point at real files; others are content. */
        fun fromAnyUri(context: Context, uri: Uri): MediaSource = when (uri.scheme) {
            "file" -> fromFile(File(uri.path ?: error("file uri without path")))
            else -> fromUri(context, uri)
        }
    }
}

package com.galletec.app.media

/** Thrown to abort a job on cancel. */
class CancelledException : RuntimeException("cancelled")

/*
 * Holds one shared job State that each update replaces whole and pushes to every registered
 * listener, and a new observer gets the current state at once.
 */
package com.galletec.app

import java.io.File

/**
 * Process-wide status of the current/last blur job, observable through listeners.
 */
object BlurJob {
    data class BatchItem(val name: String, val result: File? = null, val error: String? = null)

    data class State(
        val running: Boolean = false,
        val progress: Float = 0f,
        val message: String = "",
        val result: File? = null,
        val error: String? = null,
        val photo: Boolean = false,
        val batch: List<BatchItem> = emptyList(),
    )

    @Volatile
    private var current: State = State()

    @Volatile
    var cancelRequested = false

    private val listeners = mutableListOf<(State) -> Unit>()

    val state: State get() = current

    fun update(next: State) {
        current = next
        // Listeners are copied under the lock and called outside it, so a callback can add or
        // remove observers without a concurrent-modification error; callbacks run on the thread
        // that calls update.
        synchronized(listeners) { listeners.toList() }.forEach { it(next) }
    }

    fun observe(listener: (State) -> Unit) {
        synchronized(listeners) { listeners.add(listener) }
        listener(current)
    }

    fun removeObserver(listener: (State) -> Unit) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    fun reset(photo: Boolean) {
        cancelRequested = false
        // The cancel flag is cleared before the running state is published, so listeners never see
        // a new job together with an old cancellation.
        update(State(running = true, message = "starting", photo = photo))
    }
}

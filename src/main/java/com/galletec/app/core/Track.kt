package com.galletec.app.core

/**
 * One face (or person) followed over frames: its detections keyed by
 * frame index, plus the first and last frame it was seen in.
 */
class Track(val id: Int, val source: String = "face") {
    /** frame index → that frame's detection. */
    val boxes = LinkedHashMap<Int, Detection>()
    /**
     * -1 means no detection has been added yet.
     */
    var firstFrame = -1; private set
    var lastFrame = -1; private set

    val isPerson get() = source == "person"

    fun add(frame: Int, det: Detection) {
        // A repeated frame replaces that frame's detection. The frame range is unchanged.
        boxes[frame] = det
        // Frames may arrive out of order. Both bounds are widened independently.
        if (firstFrame < 0 || frame < firstFrame) firstFrame = frame
        if (frame > lastFrame) lastFrame = frame
    }

    /**
     * Inclusive and counting gaps: frames 5 and 9 alone give 5.
     */
    val span get() = if (firstFrame < 0) 0 else lastFrame - firstFrame + 1
    val peakScore get() = boxes.values.maxOfOrNull { it.score } ?: 0f
    val avgDiagonal get() = if (boxes.isEmpty()) 0f
        else boxes.values.sumOf { it.diagonal.toDouble() }.toFloat() / boxes.size
}

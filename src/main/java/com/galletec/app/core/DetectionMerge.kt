/*
 * Greedy non-maximum suppression visits detections from highest score down, keeps each one not yet
 * suppressed, and suppresses every later box whose iou with it exceeds the threshold.
 */
package com.galletec.app.core

object DetectionMerge {
    fun nms(input: List<Detection>, iouThreshold: Float): List<Detection> {
        if (input.isEmpty()) return emptyList()
        val sorted = input.sortedByDescending { it.score }
        val kept = ArrayList<Detection>(sorted.size)
        val suppressed = BooleanArray(sorted.size)
        for (i in sorted.indices) {
            if (suppressed[i]) continue
            val keep = sorted[i]
            kept.add(keep)
            for (j in i + 1 until sorted.size) {
                // The comparison is strict, so a box whose overlap exactly equals iouThreshold is
                // kept.
                if (!suppressed[j] && iou(keep, sorted[j]) > iouThreshold) suppressed[j] = true
            }
        }
        return kept
    }
}

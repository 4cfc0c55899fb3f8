/*
 * Computes intersection-over-union of two boxes, giving 0 when they don't overlap or the union
 * area isn't positive.
 */
package com.galletec.app.core

/** IoU of two boxes. */
fun iou(a: Detection, b: Detection): Float {
    val ix = maxOf(0f, minOf(a.x2, b.x2) - maxOf(a.x1, b.x1))
    val iy = maxOf(0f, minOf(a.y2, b.y2) - maxOf(a.y1, b.y1))
    val inter = ix * iy
    if (inter <= 0f) return 0f
    val union = a.width * a.height + b.width * b.height - inter
    return if (union <= 0f) 0f else inter / union
}

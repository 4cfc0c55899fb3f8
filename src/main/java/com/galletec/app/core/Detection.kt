package com.galletec.app.core

import kotlin.math.hypot

/** One detected box with its confidence score. */
data class Detection(
    val x1: Float,
    val y1: Float,
    val x2: Float,
    val y2: Float,
    val score: Float,
) {
    val width get() = x2 - x1
    val height get() = y2 - y1
    /**
     * Length of the box diagonal. A 30x40 box gives 50.
     */
    val diagonal get() = hypot(width, height)
}

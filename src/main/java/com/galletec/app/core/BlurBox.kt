package com.galletec.app.core

/** A region to blur as a whole, in pixel coords ([x1,y1,x2,y2]), same space as the detection boxes. */
data class BlurBox(val box: List<Int>)

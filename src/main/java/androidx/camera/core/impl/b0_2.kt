package androidx.camera.core.impl

/** Options passed along with a [Z_2] source. */
class b0_2

package androidx.camera.core.impl

class b0_2

package androidx.lifecycle

class L_2 {
    var a = 0
    var b = 0
    var c = true
    var d = true
    val f = ProcessRegistry()
}

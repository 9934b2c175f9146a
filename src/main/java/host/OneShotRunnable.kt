package host

class OneShotRunnable {
    var pending: Runnable? = null
}

package messaging

import android.os.Handler
import android.os.Looper

class PollingHandler(looper: Looper) : Handler(looper)

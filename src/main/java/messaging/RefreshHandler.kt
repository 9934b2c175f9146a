package messaging

import android.os.Handler
import android.os.Looper

class RefreshHandler(looper: Looper) : Handler(looper)

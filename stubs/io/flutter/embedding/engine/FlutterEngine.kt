/* Stand-in for Flutter's engine: it holds only the Dart side that the app's channels talk to. */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(val context: Context) {
    val dartExecutor = DartExecutor()
}

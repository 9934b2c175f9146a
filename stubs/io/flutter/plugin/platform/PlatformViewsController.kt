/* Stand-in for Flutter's PlatformViewsController. */
package io.flutter.plugin.platform

class PlatformViewsController {
    companion object {
        @JvmStatic
        fun b(controller: PlatformViewsController) {
            TODO()
        }
    }
}

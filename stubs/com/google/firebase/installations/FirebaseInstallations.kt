/* Stand-in for Firebase's FirebaseInstallations. */
package com.google.firebase.installations

class FirebaseInstallations {
    companion object {
        @JvmStatic
        fun d(installations: FirebaseInstallations) {
            TODO()
        }
    }
}

/*
 * Throws IllegalStateException on a false condition; a null message reads "null".
 */
package checks

object StateChecks {
    fun checkState(condition: Boolean, message: String?) {
        check(condition) { message.toString() }
    }
}

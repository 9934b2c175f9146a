/*
 * Reopener.cancel sets isCancelled on the pending reopen it drops.
 */
package camera2

class ScheduledReopen(val reopener: Reopener) {
    var isCancelled = false
}

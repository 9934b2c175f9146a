/*
 * An Exception subclass that carries only a message and no cause.
 */
package errors

class AnalysisCanceledException(message: String) : Exception(message)

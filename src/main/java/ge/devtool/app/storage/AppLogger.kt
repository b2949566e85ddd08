/*
 * Writes each log line to standard error as `level/tag: message`, adding the throwable's string
 * form in parentheses when one is given; the four level methods differ only in the letter they
 * pass.
 */
package ge.devtool.app.storage

/** The tool's log, written to standard error. */
object AppLogger {
    fun d(tag: String, message: String, throwable: Throwable? = null) = log("D", tag, message, throwable)

    fun i(tag: String, message: String, throwable: Throwable? = null) = log("I", tag, message, throwable)

    fun w(tag: String, message: String, throwable: Throwable? = null) = log("W", tag, message, throwable)

    fun e(tag: String, message: String, throwable: Throwable? = null) = log("E", tag, message, throwable)

    private fun log(level: String, tag: String, message: String, throwable: Throwable?) {
        System.err.println("$level/$tag: $message" + throwable?.let { " ($it)" }.orEmpty())
    }
}

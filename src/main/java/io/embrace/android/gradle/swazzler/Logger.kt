package io.embrace.android.gradle.swazzler

import org.gradle.api.logging.LogLevel
import org.gradle.api.logging.Logging

/**
 * Writes through Gradle's logger for a class. A message at or above the level set by
 * `embrace.logLevel` (warn when unset or unknown) is shown; one below it goes to Gradle's debug level.
 */
class Logger<T>(clazz: Class<*>) {

    private val logger = Logging.getLogger(clazz)

    @JvmOverloads
    fun debug(message: String, throwable: Throwable? = null) = log(LogLevel.DEBUG, message, throwable)

    @JvmOverloads
    fun info(message: String, throwable: Throwable? = null) = log(LogLevel.INFO, message, throwable)

    @JvmOverloads
    fun warn(message: String, throwable: Throwable? = null) = log(LogLevel.WARN, message, throwable)

    @JvmOverloads
    fun error(message: String, throwable: Throwable? = null) = log(LogLevel.ERROR, message, throwable)

    private fun log(level: LogLevel, message: String, throwable: Throwable?) {
        val gradleLevel = when {
            // Below the set level a message drops to Gradle debug. At or above it, debug and info
            // print as lifecycle: with level DEBUG, info shows; with WARN, it doesn't.
            level < embraceLogLevel -> LogLevel.DEBUG
            level == LogLevel.WARN || level == LogLevel.ERROR -> level
            else -> LogLevel.LIFECYCLE
        }
        logger.log(gradleLevel, message, throwable)
    }

    companion object {
        private val levels = listOf(LogLevel.DEBUG, LogLevel.INFO, LogLevel.WARN, LogLevel.ERROR)

        /**
         * Volatile because every logger on every thread reads this one setting.
         */
        @Volatile
        private var embraceLogLevel = LogLevel.WARN

        @JvmStatic
        fun newLogger(clazz: Class<*>): Logger<Any> = Logger(clazz)

        @JvmStatic
        fun setEmbraceLogLevel(level: String?) {
            // Matching ignores case, so "info" gives INFO; null or an unknown name falls back to
            // WARN.
            embraceLogLevel = levels.firstOrNull { it.name.equals(level, ignoreCase = true) } ?: LogLevel.WARN
        }
    }
}

package io.embrace.android.gradle.swazzler

/**
 * Thrown when the plugin fails to configure the build or to swazzle a class.
 */
class SwazzlerException @JvmOverloads constructor(message: String, cause: Throwable? = null) :
    RuntimeException(message, cause)

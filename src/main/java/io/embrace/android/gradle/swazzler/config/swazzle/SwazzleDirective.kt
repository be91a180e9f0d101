package io.embrace.android.gradle.swazzler.config.swazzle

/**
 * One swazzle directive: a `class` or `interface` name and the `methods` whose calls get a hook.
 */
data class SwazzleDirective(val directive: Map<String, Any>)

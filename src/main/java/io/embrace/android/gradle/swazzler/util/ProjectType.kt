package io.embrace.android.gradle.swazzler.util

/**
 * The kind of Android project being built, which decides the smart defaults.
 */
enum class ProjectType { UNITY, NATIVE, OTHER }

package io.embrace.android.gradle.swazzler.util

import com.android.build.gradle.AppExtension
import org.gradle.api.file.Directory

/**
 * Tells a Unity project (its symbols dir was found) or a native one (the android block sets a
 * CMake or ndk-build path) from any other.
 */
object ProjectTypeVerifier {
    fun getProjectType(rulesFilesFolderProvider: Directory?, androidExtension: AppExtension): ProjectType {
        val nativeBuild = androidExtension.externalNativeBuild
        // Order matters: a Unity project that also sets a native build path still counts as UNITY.
        return when {
            rulesFilesFolderProvider != null -> ProjectType.UNITY
            nativeBuild.cmake.path != null || nativeBuild.ndkBuild.path != null -> ProjectType.NATIVE
            else -> ProjectType.OTHER
        }
    }
}

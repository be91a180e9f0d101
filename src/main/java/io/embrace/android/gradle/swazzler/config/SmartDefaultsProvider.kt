package io.embrace.android.gradle.swazzler.config

import io.embrace.android.gradle.swazzler.util.ProjectType

private const val NDK_ENABLED_DEFAULT = false

/**
 * Provides "smart defaults": capabilities that are enabled by default only for some kind of projects
 * For now, this facility is mostly used for opt-in NDK features for projects that include C++ code
 *
 * Current implementation supports the same feature for all classes of projects. Different smart defaults can be
 * provided for each kind of project or class of project, by additional checks in the expression.
 * */
internal object SmartDefaultsProvider {
    /**
     * Determine the smart default for whether NDK should be enabled depending on the project configuration.
     *
     * @param projectType, the [ProjectType]
     * @return the enabled state of the feature; true if can be enabled by default, false otherwise
     */
    @JvmStatic
    fun getNdkEnabledSmartDefault(
        projectType: ProjectType,
    ): Boolean {
        return isNdkProject(projectType)
    }

    /**
     * Only Unity and native projects count as NDK projects, so NDK is on by default for those
     * alone.
     */
    private fun isNdkProject(projectType: ProjectType): Boolean {
        return projectType == ProjectType.UNITY || projectType == ProjectType.NATIVE
    }
}

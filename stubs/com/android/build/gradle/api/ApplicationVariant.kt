// Stand-in for the Android Gradle plugin's application variant: only the members the plugin calls.
package com.android.build.gradle.api

import org.gradle.api.file.FileCollection

class ApplicationVariant(
    val name: String,
    val flavorName: String,
    val buildType: BuildType,
    val versionName: String?,
    val versionCode: Int,
) {
    val generatedResFolders = mutableListOf<FileCollection>()

    fun registerGeneratedResFolders(folders: FileCollection) {
        generatedResFolders.add(folders)
    }

    class BuildType(val name: String)
}

/*
 * Locates a Unity project's symbols dir for one variant. getSymbolsDir first tries the archive
 * named in the Unity config, relative to the named project, and unzips it into a per-variant
 * folder under the scripting project's build dir. If no such file exists or extraction throws, it
 * falls back to unityLibrary/symbols, or gives null when that folder is absent. Instances come
 * only from of, which supplies the Sentry logger used for failures.
 */
package io.embrace.android.gradle.swazzler.util

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.UnityConfig
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import java.io.File
import java.util.zip.ZipFile
import org.gradle.api.file.Directory

/**
 * Finds a Unity project's symbols dir: the archive that `unity.symbols_archive_name` names,
 * unzipped under the build dir, else the `unityLibrary/symbols` folder.
 */
class UnitySymbolFilesManager private constructor(private val sentryLogger: SentryLogger) {

    private val logger = Logger.newLogger(UnitySymbolFilesManager::class.java)

    fun getSymbolsDir(
        namedProject: Directory,
        unityScriptingProject: Directory,
        variantInfo: AndroidCompactedVariantData,
        unityConfiguration: UnityConfig?,
    ): Directory? {
        val archive = unityConfiguration?.symbolsArchiveName?.let { namedProject.file(it).asFile }
        if (archive != null && archive.isFile) {
            // The variant name keys the folder, so debug and release extract to separate places,
            // e.g. build/intermediates/embrace/unity/release.
            val target = unityScriptingProject.dir("build/intermediates/embrace/unity/${variantInfo.name}")
            try {
                unzip(archive, target.asFile)
                return target
            } catch (e: Exception) {
                logger.warn("Could not extract Unity symbols from ${archive.path}", e)
                sentryLogger.sendException(e)
            }
        }
        // Reached with no archive configured, a missing archive or a failed extraction; the catch
        // above logs and reports but does not rethrow.
        val symbols = namedProject.dir("unityLibrary/symbols")
        return if (symbols.asFile.isDirectory) symbols else null
    }

    private fun unzip(archive: File, target: File) {
        ZipFile(archive).use { zip ->
            for (entry in zip.entries()) {
                val out = File(target, entry.name)
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    // A zip need not list a file's folders before the file, so each file entry
                    // creates its own parent dirs.
                    out.parentFile.mkdirs()
                    zip.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
                }
            }
        }
    }

    companion object {
        fun of(sentryLogger: SentryLogger) = UnitySymbolFilesManager(sentryLogger)
    }
}

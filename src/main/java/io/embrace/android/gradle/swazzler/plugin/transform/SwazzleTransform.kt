/*
 * The Transform API swazzling step. It builds one Javassist class pool from the boot classpath and
 * every input, then copies each directory input to its output location and swazzles its class
 * files there. Each jar is either copied unchanged, when the stored rules say it needs no
 * swazzling, or extracted to a temporary directory, swazzled and zipped back. current names the
 * item being processed, so any failure is sent to Sentry and rethrown as a SwazzlerException that
 * says where it happened.
 */
package io.embrace.android.gradle.swazzler.plugin.transform

import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.SwazzlerException
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleExecutor
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import io.embrace.android.gradle.swazzler.util.FileUtils
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javassist.ClassPool

/**
 * The Transform-API path: swazzles the classes of the project, its sub-projects and the external
 * libraries that the stored rules do not rule out.
 */
class SwazzleTransform(
    private val androidExtension: AppExtension,
    private val swazzlerExtension: SwazzlerExtension,
    private val manifest: SwazzleManifest,
    private val manager: SmartSwazzlingManager,
    private val sentryLogger: SentryLogger,
) : Transform() {

    override fun getName() = "embraceSwazzler"

    override fun getInputTypes(): Set<QualifiedContent.ContentType> = setOf(QualifiedContent.DefaultContentType.CLASSES)

    /**
     * Inputs of these scopes are consumed, so each one has to be written to the output or its
     * classes drop out of the build.
     */
    override fun getScopes(): MutableSet<QualifiedContent.Scope> = mutableSetOf(
        QualifiedContent.Scope.PROJECT,
        QualifiedContent.Scope.SUB_PROJECTS,
        QualifiedContent.Scope.EXTERNAL_LIBRARIES,
    )

    /**
     * Every run receives all inputs, so outputs are rebuilt from scratch each time.
     */
    override fun isIncremental() = false

    override fun transform(transformInvocation: TransformInvocation) {
        // Starts at the class pool so that a failure before any input is reached still names a
        // step.
        var current = "the class pool"
        try {
            val inputs = transformInvocation.inputs
            // The pool holds the JVM's classes, the Android boot classpath and every input, so
            // classes referenced across inputs can be resolved while swazzling.
            val pool = ClassPool().apply { appendSystemPath() }
            (androidExtension.bootClasspath + inputs.flatMap { it.directoryInputs + it.jarInputs }.map { it.file })
                .forEach { pool.appendClassPath(it.path) }
            val executor = SwazzleExecutor(pool, Swazzler(manifest, pool), swazzlerExtension, manager)
            val output = transformInvocation.outputProvider

            for (dir in inputs.flatMap { it.directoryInputs }) {
                current = dir.file.path
                val dest = output.getContentLocation(dir.name, getInputTypes(), getScopes(), Format.DIRECTORY)
                // Deleted first so classes removed from the input since the last run do not remain
                // in the output.
                dest.deleteRecursively()
                // Copies every file, class or not; the class files are then swazzled into this
                // copy.
                dir.file.copyRecursively(dest, overwrite = true)
                dir.file.walk().filter { it.isFile && FileUtils.isClassFile(it.name) }.forEach {
                    current = it.path
                    // A null artifact marks a directory input, which the manager does not record.
                    executor.swazzleFile(it, dest, null)
                }
            }
            for (jar in inputs.flatMap { it.jarInputs }) {
                current = jar.file.path
                val dest = output.getContentLocation(jar.name, getInputTypes(), getScopes(), Format.JAR)
                // False only when the stored rules list this jar with no swazzled class; such a
                // jar is copied byte for byte.
                if (!manager.needsSwazzling(jar.name)) {
                    jar.file.copyTo(dest, overwrite = true)
                    continue
                }
                // A fresh directory for each jar, removed in finally even when swazzling fails.
                val tmp = Files.createTempDirectory("embrace-swazzle").toFile()
                try {
                    swazzleJar(jar, dest, tmp, executor) { current = it }
                } finally {
                    tmp.deleteRecursively()
                }
            }
        } catch (e: Exception) {
            sentryLogger.sendException(e)
            // A failure in entry com/example/A.class of /libs/lib.jar reads "Swazzling failed
            // while processing /libs/lib.jar!com/example/A.class".
            throw SwazzlerException("Swazzling failed while processing $current", e)
        }
    }

    /** Extracts [jar] into [tmp], swazzles its classes there and writes it to [dest] under its entry names. */
    private fun swazzleJar(jar: JarInput, dest: File, tmp: File, executor: SwazzleExecutor, processing: (String) -> Unit) {
        // With encoding on, class file names change on disk only; the jar is written back under
        // the original entry names.
        val encode = swazzlerExtension.encodeExtractedFileNames.get()
        // Insertion order keeps the output jar's entries in the source jar's order.
        val entries = LinkedHashMap<String, String>() // extracted path -> entry name
        ZipFile(jar.file).use { zip ->
            for (entry in zip.entries().asSequence().filterNot { it.isDirectory }) {
                val path = if (encode && FileUtils.isClassFile(entry.name)) FileUtils.encodeFileName(entry.name) else entry.name
                val file = File(tmp, path).apply { parentFile.mkdirs() }
                zip.getInputStream(entry).use { input -> file.outputStream().use { input.copyTo(it) } }
                entries[path] = entry.name
            }
        }
        for ((path, name) in entries) {
            if (FileUtils.isClassFile(name)) {
                // Updates the caller's current item for the error message.
                processing("${jar.file.path}!$name")
                // The temporary directory is both the source root and the destination, so the
                // class is rewritten in place; the jar name is the artifact under which the
                // manager records the class.
                executor.swazzleFile(File(tmp, path), tmp, jar.name)
            }
        }
        // From here on, a failure is reported against the jar as a whole.
        processing(jar.file.path)
        ZipOutputStream(dest.outputStream()).use { out ->
            for ((path, name) in entries) {
                out.putNextEntry(ZipEntry(name))
                // Entries are written from the extracted files, which by now have been swazzled.
                File(tmp, path).inputStream().use { it.copyTo(out) }
                out.closeEntry()
            }
        }
    }
}

/*
 * Shared fixtures for the plugin tests. It provides a temp dir that is deleted at JVM shutdown,
 * the sample's Java sources compiled once on first use, and numbered copies of the sample project
 * evaluated through createProject and evaluate. Helpers run the Transform path and check swazzled
 * output by loading it in an isolated class loader.
 */
package io.embrace.android.gradle.swazzler

import example.createProject
import example.evaluate
import example.runTransforms
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import java.io.File
import java.net.URLClassLoader
import java.nio.file.Files
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import javax.tools.ToolProvider
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions.assertEquals

/**
 * Ends with a newline so more properties can follow; for example, NO_BUILD_DATA +
 * "embrace.testingCheckpoints=true" gives two lines.
 */
const val NO_BUILD_DATA = "embrace.disableCollectBuildData=true\n"
const val TRANSFORM_API = NO_BUILD_DATA + "embrace.useAsmTransformApi=false"
const val PLAIN_CLASS = "com/example/app/Plain.class"

val tempDir: File = Files.createTempDirectory("swazzler").toFile()
    .also { Runtime.getRuntime().addShutdownHook(Thread { it.deleteRecursively() }) }

/** The sample's classes compiled once: android/ (boot classpath), classes/ and lib.jar. */
val sampleClasses by lazy {
    File(tempDir, "bin").also { bin ->
        for ((source, target) in listOf("android" to "android", "app" to "classes", "lib" to "lib")) {
            val sources = File("sample/$source").walk().filter { it.isFile }.map { it.path }.toList()
            // android is compiled first because app and lib are both compiled against bin/android.
            ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", "$bin/$target", "-cp", "$bin/android", *sources.toTypedArray())
        }
        val lib = File(bin, "lib")
        // Entry names are paths relative to bin/lib, so lib.jar keeps the package folders.
        writeJar(File(bin, "lib.jar"), lib.walk().filter { it.isFile }.associate { it.relativeTo(lib).path to it.readBytes() })
    }
}

/**
 * Gives each evaluated project its own folder: project0, project1 and so on.
 */
private var projectCount = 0

val Project.embraceInternal: EmbraceExtensionInternal get() = extensions.getByType(EmbraceExtensionInternal::class.java)

fun Project.resourceXml(variant: String) = File(buildDir, "generated/embrace/res/$variant/values/embrace.xml").readText()

fun writeJar(file: File, entries: Map<String, ByteArray>) = file.also {
    JarOutputStream(file.outputStream()).use { out -> entries.forEach { (name, bytes) -> out.putNextEntry(JarEntry(name)); out.write(bytes) } }
}

fun sampleFile(path: String) = File(sampleClasses, path)

fun sampleBytes(path: String) = sampleFile(path).readBytes()

/**
 * Yields the throwable, then each cause in turn, stopping at the first null cause.
 */
fun causes(throwable: Throwable) = generateSequence(throwable) { it.cause }

/** A copy of sample/ with these gradle.properties and build script lines, made and evaluated by the example. */
fun evaluatedProject(properties: String = NO_BUILD_DATA, buildScript: String = "", setup: File.() -> Unit = {}) =
    File(tempDir, "project${projectCount++}").let { dir ->
        File("sample").copyRecursively(dir)
        // gradle.properties is replaced outright while build.gradle is appended to; setup runs
        // after both and before evaluation, so it can add or delete files.
        File(dir, "gradle.properties").writeText(properties)
        File(dir, "build.gradle").appendText("\n" + buildScript)
        dir.setup()
        createProject(dir, File(dir, "out")).also(::evaluate)
    }

/**
 * single() fails unless the transform produced exactly one output.
 */
fun runTransform(project: Project, vararg libraries: File) =
    runTransforms(project, sampleFile("classes"), project.file("out"), listOf(sampleFile("android")), libraries.toList()).single()

/** Loads the output and calls each swazzled method: the hook must run first, then the body. */
fun assertHooked(vararg roots: File) {
    // With a null parent, only these roots and the bootstrap classes are visible, so hooks and
    // sample classes cannot come from the test classpath.
    val loader = URLClassLoader(roots.map { it.toURI().toURL() }.toTypedArray(), null)
    fun call(className: String, method: String, vararg args: Any?) = loader.loadClass("com.example.$className")
        .run { methods.first { it.name == method }.invoke(getConstructor().newInstance(), *args) }
    call("app.ClickListener", "onClick", null)
    call("lib.LibClickListener", "onClick", null)
    call("app.PageClient", "onPageStarted", null, "u", null)
    val expected = "hook onClick com.example.app.ClickListener,body onClick,hook onClick com.example.lib.LibClickListener," +
        "body lib onClick,hook onPageStarted com.example.app.PageClient u,body onPageStarted u"
    // CALLS is read as a static field; each call must log its hook, then its body, in call order.
    assertEquals(expected.split(","), loader.loadClass("io.embrace.android.embracesdk.SwazzledHooks").getField("CALLS").get(null))
}

/*
 * Tests the plugin end to end on evaluated copies of the sample project. ApplyTest checks
 * per-variant resources, project type, the rejected swazzler.json and the injected SDK dependency.
 * SwazzlingTest runs the Transform and ASM paths over the compiled sample and loads the output.
 * ReportingTest points the plugin at a local ApiServer and checks Sentry.
 */
package io.embrace.android.gradle.swazzler

import apiserver.ApiServer
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.AndroidComponentsExtension
import example.createProject
import example.evaluate
import example.reportFailure
import example.runAsmFactories
import example.runTasks
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifestException
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.instrumentation.SwazzleClassVisitorFactory
import io.embrace.android.gradle.swazzler.util.ProjectType
import io.sentry.Sentry
import io.sentry.protocol.SentryId
import java.io.File
import java.util.jar.JarFile
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory

/** Applying the plugin: variant settings and the SDK dependency (issues 3, 6). */
class ApplyTest {
    /**
     * Checkpoints are turned on only by embrace.testingCheckpoints, and the test_checkpoints.txt
     * they write must hold started. Debug must carry app id abcde and release fghij, and the two
     * build ids must differ.
     */
    @Test fun configuresVariants() {
        val project = evaluatedProject(NO_BUILD_DATA + "embrace.testingCheckpoints=true")
        runTasks(project)
        val (debug, release) = listOf("debug", "release").map { project.resourceXml(it) }
        assertTrue(">abcde<" in debug && ">fghij<" in release)
        val buildId = Regex("build_id\">(\\w+)<")
        assertNotEquals(buildId.find(debug)!!.value, buildId.find(release)!!.value)
        assertTrue("started" in project.file("test_checkpoints.txt").readText())
    }

    @Test fun ndkEnabled() = listOf(null to true, "{\"ndk_enabled\": false}" to false).forEach { (config, ndkEnabled) ->
        val project = evaluatedProject(buildScript = "android.externalNativeBuild.cmake.path = file('CMakeLists.txt')") {
            // Touches every file under src, not only an embrace config: with null they are all
            // deleted and ndk is expected enabled, otherwise each file is overwritten with the
            // JSON.
            resolve("src").walk().filter { it.isFile }.forEach { if (config == null) it.delete() else it.writeText(config) }
        }
        runTasks(project)
        // The cmake path set in the build script is what makes the type NATIVE; no checkpoint file
        // appears because the default properties leave checkpoints off.
        assertEquals(ProjectType.NATIVE, project.embraceInternal.projectType.get())
        for (variant in listOf("debug", "release")) assertTrue("enabled\">$ndkEnabled<" in project.resourceXml(variant))
        assertFalse(project.file("test_checkpoints.txt").exists())
    }

    @Test fun swazzlerJsonFailsTheBuild() {
        // Evaluation errors arrive wrapped, so the message naming swazzler.json is searched along
        // the whole cause chain.
        val failure = assertThrows(Exception::class.java) { evaluatedProject { resolve("swazzler.json").writeText("{}") } }
        assertTrue(causes(failure).any { "swazzler.json" in "${it.message}" })
    }

    @Test fun sdkDependency() = listOf(
        "" to listOf("io.embrace:embrace-android-sdk:5.15.3"),
        "swazzler { disableDependencyInjection = true }" to listOf(),
    ).forEach { (buildScript, dependencies) ->
        val project = evaluatedProject(buildScript = buildScript)
        // Each dependency is flattened to group:name:version, so the default case expects exactly
        // one entry pinned at 5.15.3.
        assertEquals(dependencies, project.configurations.getByName("implementation").dependencies.map { "${it.group}:${it.name}:${it.version}" })
    }
}

/** Swazzling with the Transform or the ASM API, and its known issue (issues 4, 5, 8). */
class SwazzlingTest {
    private fun entryNames(jar: File) = JarFile(jar).use { file -> file.entries().toList().map { it.name } }

    /**
     * Runs once with and once without encodeExtractedFileNames. In both runs, the output jar's
     * entry names must match lib.jar's, and the class with nothing to swazzle must come out
     * byte-identical.
     */
    @Test fun transform() = listOf(false, true).forEach { encode ->
        val project = evaluatedProject(TRANSFORM_API, "swazzler { encodeExtractedFileNames = $encode }")
        val lib = sampleFile("lib.jar")
        val plainJar = writeJar(project.file("plain.jar"), mapOf(PLAIN_CLASS to sampleBytes("classes/$PLAIN_CLASS")))
        val output = runTransform(project, lib, plainJar)
        assertHooked(File(output, "classes"), sampleFile("android"), File(output, "lib.jar"))
        assertArrayEquals(sampleBytes("classes/$PLAIN_CLASS"), File(output, "classes/$PLAIN_CLASS").readBytes())
        assertEquals(entryNames(lib), entryNames(File(output, "lib.jar")))
        runTasks(project)
        // A second project on the same dir and out folder, created after the first run's tasks;
        // plain.jar now holds lib.jar's bytes and must pass through unchanged.
        val secondRun = createProject(project.projectDir, project.file("out")).also(::evaluate)
        lib.copyTo(plainJar, true)
        assertArrayEquals(plainJar.readBytes(), File(runTransform(secondRun, plainJar), "plain.jar").readBytes())
    }

    @Test fun malformedDirective() {
        assertThrows(SwazzleManifestException::class.java) { SwazzleManifest(Config()).register(mapOf("class" to "A")) }
    }

    @Test fun asm() = listOf("" to InstrumentationScope.ALL, "embrace.instrumentationScope=project" to InstrumentationScope.PROJECT).forEach { (property, scope) ->
        val project = evaluatedProject(NO_BUILD_DATA + property)
        val factories = listOf(SwazzleClassVisitorFactory::class.java to scope)
        val variants = project.extensions.getByType(AndroidComponentsExtension::class.java).variants
        // Both variants, debug and release, must each register exactly the one factory, with the
        // scope the property chose.
        assertEquals(listOf(factories, factories), variants.map { it.classVisitorFactories })
        if (scope == InstrumentationScope.ALL) {
            val output = project.file("out")
            runAsmFactories(project, sampleFile("classes"), output, listOf(sampleFile("android")), listOf(sampleFile("lib.jar")))
            // The only other root is the android classes, so LibClickListener has to be found in
            // asm/debug, which shows that library classes were instrumented under ALL.
            assertHooked(File(output, "asm/debug"), sampleFile("android"))
            assertArrayEquals(sampleBytes("classes/$PLAIN_CLASS"), File(output, "asm/debug/$PLAIN_CLASS").readBytes())
        }
    }

    @Test fun ironSourceWarning() {
        val project = evaluatedProject(TRANSFORM_API)
        val brokenJar = writeJar(project.file("x.jar"), mapOf("com/ironsource/A.class" to byteArrayOf(1)))
        // The entry holds a single byte rather than a valid class, so the transform fails.
        val failure = assertThrows(SwazzlerException::class.java) { runTransform(project, brokenJar) }
        val context = LoggerFactory.getILoggerFactory() as OutputEventListenerBackedLoggerContext
        val listener = context.outputEventListener
        val log = StringBuilder()
        // Copies log events into the buffer while still passing them on; the original listener is
        // put back at the end.
        context.setOutputEventListener { log.append(it); listener.onOutput(it) }
        reportFailure(project, RuntimeException("x"))
        // Only the failure from the ironsource jar should bring the hint naming
        // embrace.useAsmTransformApi; an unrelated RuntimeException must not.
        assertFalse("embrace.useAsmTransformApi" in log)
        reportFailure(project, failure)
        assertTrue("embrace.useAsmTransformApi" in log)
        context.setOutputEventListener(listener)
    }
}

/** Build data to the API, failures to Sentry, unless build data collection is off (issues 7, 9). */
class ReportingTest {
    @Test fun buildReport() = ApiServer().use { server ->
        val baseUrl = "embrace.baseUrl=http://127.0.0.1:${server.port}"
        evaluatedProject(NO_BUILD_DATA + baseUrl)
        // With build data collection off, the server must get nothing; the next evaluation must
        // send exactly one request.
        assertTrue(server.requests.isEmpty())
        val project = evaluatedProject(baseUrl)
        // ApiServer records method, URI and body in one string, so the JSON starts at the first
        // brace.
        val report = server.requests.single().run { JSONObject(substring(indexOf('{'))) }
        assertEquals(project.gradle.gradleVersion, report["gradle_version"])
        // build_id is read back from the extension for each variant, so the report must carry the
        // ids the plugin generated.
        val variants = mapOf("debug" to "abcde", "release" to "fghij").map { (variant, appId) ->
            mapOf("name" to variant, "app_id" to appId, "build_id" to project.embraceInternal.variants.getByName(variant).buildId.get())
        }
        assertEquals(variants, report.getJSONArray("variants").toList())
    }

    @Test fun sentry() = listOf(NO_BUILD_DATA, "").forEach { properties ->
        val failure = assertThrows(Exception::class.java) { evaluatedProject(properties + "embrace.instrumentationScope=nonsense") }
        assertTrue("embrace.instrumentationScope" in "${causes(failure).first { it is SwazzlerException }.cause?.message}")
        // Sentry is expected to be on only when build data collection is left on, and in that case
        // the failure must have produced an event.
        assertEquals(properties == "", Sentry.isEnabled())
        if (properties == "") assertNotEquals(SentryId.EMPTY_ID, Sentry.getLastEventId())
    }
}

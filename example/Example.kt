// The start: does Gradle's part of `gradle assembleDebug assembleRelease` for one Android application
// build, in-process through Gradle's ProjectBuilder, with the stand-in Android plugin of stubs/.
// Usage: <project dir> <classes dir> <output dir> [boot classpath dirs and library jars...]
package example

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import java.io.File
import java.lang.reflect.Proxy
import java.util.Properties
import java.util.jar.JarFile
import kotlin.system.exitProcess
import org.gradle.BuildResult
import org.gradle.api.Project
import org.gradle.api.internal.GradleInternal
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.properties.GradleProperties
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.tooling.Failure
import org.gradle.tooling.events.OperationCompletionListener
import org.gradle.tooling.events.task.TaskFailureResult
import org.gradle.tooling.events.task.TaskFinishEvent
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter

/** Makes the project on [projectDir] with its gradle.properties loaded; its build dir goes under [outDir]. */
fun createProject(projectDir: File, outDir: File): Project {
    // The Gradle user home and, two lines down, the build directory both go under the output
    // directory.
    val project = ProjectBuilder.builder().withProjectDir(projectDir.absoluteFile)
        .withGradleUserHomeDir(File(outDir.absoluteFile, "userHome")).build()
    project.buildDir = File(outDir.absoluteFile, "build")
    val properties = Properties()
    // A missing gradle.properties leaves the map empty instead of failing.
    File(projectDir, "gradle.properties").takeIf { it.isFile }?.reader()?.use { properties.load(it) }
    val values = properties.stringPropertyNames().associateWith { properties.getProperty(it) as Any }
    // Reflection swaps the gradleProperties field of the providers' private value-source factory,
    // so property lookups that go through it read the loaded file.
    val valueSources = field(project.providers, "valueSourceProviderFactory")
    declaredField(valueSources, "gradleProperties").set(
        valueSources,
        object : GradleProperties {
            override fun find(name: String) = values[name]
            // Merging returns a new map in which the passed entries override the file's values of
            // the same name.
            override fun mergeProperties(properties: Map<String, Any>) = values + properties
        },
    )
    return project
}

/** Evaluates the project's build.gradle and fires afterEvaluate. */
fun evaluate(project: Project) {
    // afterEvaluate callbacks registered while build.gradle runs are fired by hand through the
    // project's broadcaster.
    project.apply(mapOf("from" to File(project.projectDir, "build.gradle")))
    (project as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(project, project.state)
}

/** Runs the registered transforms over [classes] and [libraries]; returns the output dirs. */
fun runTransforms(project: Project, classes: File, outDir: File, bootClasspath: List<File>, libraries: List<File>): List<File> {
    val android = project.extensions.getByType(AppExtension::class.java)
    android.bootClasspath = bootClasspath
    // One input holds every library jar, named after its file without extension (e.g. lib.jar as
    // lib), plus the classes directory named classes.
    val input = TransformInput(libraries.map { JarInput(it.nameWithoutExtension, it) }, listOf(DirectoryInput("classes", classes)))
    // Transforms run in registration order, each into transforms/<name>; the result lists those
    // directories in that order.
    return android.transforms.map { transform ->
        val out = File(outDir, "transforms/${transform.getName()}")
        transform.transform(TransformInvocation(listOf(input), TransformOutputProvider(out)))
        println("transform ${transform.getName()}: output in $out")
        out.walk().filter { it.isFile }.forEach { println("  wrote $it") }
        out
    }
}

/** Runs each variant's class visitor factories over the classes (and, for scope ALL, the libraries). */
fun runAsmFactories(project: Project, classes: File, outDir: File, bootClasspath: List<File>, libraries: List<File>) {
    // Lookups search the app classes, then the libraries, then the boot classpath; the first root
    // holding a name wins.
    val roots = listOf(classes) + libraries + bootClasspath
    for (variant in project.extensions.getByType(AndroidComponentsExtension::class.java).variants) {
        for ((factoryClass, scope) in variant.classVisitorFactories) {
            println("variant ${variant.name}: ${factoryClass.name} with scope $scope")
            // Gradle's object factory can instantiate an abstract factory class.
            val factory = project.objects.newInstance(factoryClass) as AsmClassVisitorFactory<*>
            // Scope ALL also rewrites library classes; any other scope rewrites only the app
            // classes.
            val inputs = if (scope == InstrumentationScope.ALL) listOf(classes) + libraries else listOf(classes)
            // Directory-relative paths and jar entry names keep the input layout under
            // asm/<variant>.
            for ((path, bytes) in inputs.flatMap(::classFiles)) {
                val data = classData(ClassReader(bytes).className, roots)!!
                val out = File(outDir, "asm/${variant.name}/$path").apply { parentFile.mkdirs() }
                if (factory.isInstrumentable(data)) {
                    val writer = ClassWriter(ClassWriter.COMPUTE_MAXS)
                    val context = object : ClassContext {
                        override val currentClassData = data
                        // Dotted names from the factory become internal names before the search;
                        // an unknown class yields null.
                        override fun loadClassData(className: String) = classData(className.replace('.', '/'), roots)
                    }
                    ClassReader(bytes).accept(factory.createClassVisitor(context, writer), 0)
                    out.writeBytes(writer.toByteArray())
                    println("  instrumented ${data.className} -> $out")
                } else {
                    // Declined classes are copied unchanged, so each variant's output holds every
                    // input class.
                    out.writeBytes(bytes)
                }
            }
        }
    }
}

/** Runs the actions of every registered task. */
fun runTasks(project: Project) {
    // The loop runs over a copy, so tasks registered by actions are not run; only actions run,
    // without dependencies or up-to-date checks.
    for (task in project.tasks.toList()) {
        task.actions.forEach { it.execute(task) }
        println("task ${task.name}: wrote ${task.outputs.files.files.joinToString()}")
    }
}

/** Hands a failure to the build's listeners as Gradle does at build end. */
fun reportFailure(project: Project, failure: Throwable) {
    // The event proxy answers only getResult; the result proxy answers every method with the
    // one-element failure list.
    val event = proxy<TaskFinishEvent> { if (it == "getResult") proxy<TaskFailureResult> { listOf(toolingFailure(failure)) } else null }
    project.gradle.sharedServices.registrations.forEach { (it.service.get() as? OperationCompletionListener)?.onFinish(event) }
    (project.gradle as GradleInternal).buildListenerBroadcaster.buildFinished(BuildResult(project.gradle, failure))
}

/**
 * The message and description come from the throwable; any other method returns its cause as a
 * one-element list, or an empty list, nesting down the cause chain.
 */
private fun toolingFailure(t: Throwable): Failure = proxy { method ->
    when (method) {
        "getMessage" -> t.message
        "getDescription" -> t.toString()
        else -> listOfNotNull(t.cause?.let(::toolingFailure))
    }
}

/**
 * Proxy methods are answered by name alone; their arguments are ignored.
 */
private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T

/**
 * Takes the first class, from the runtime class upward, that declares the field; if none does,
 * first throws NoSuchElementException.
 */
private fun declaredField(target: Any, name: String) = generateSequence<Class<*>>(target.javaClass) { it.superclass }
    .first { type -> type.declaredFields.any { it.name == name } }.getDeclaredField(name).apply { isAccessible = true }

private fun field(target: Any, name: String): Any = declaredField(target, name).get(target)

/**
 * Any root that is not a directory is opened as a jar.
 */
private fun classFiles(root: File): List<Pair<String, ByteArray>> = if (root.isDirectory) {
    root.walk().filter { it.name.endsWith(".class") }.map { it.relativeTo(root).path to it.readBytes() }.toList()
} else {
    JarFile(root).use { jar ->
        jar.entries().toList().filter { it.name.endsWith(".class") }.map { it.name to jar.getInputStream(it).readBytes() }
    }
}

/**
 * Jars are reopened on every lookup; the result is null when no root holds the class.
 */
private fun readClass(internalName: String, roots: List<File>): ClassReader? = roots.firstNotNullOfOrNull { root ->
    if (root.isDirectory) {
        File(root, "$internalName.class").takeIf { it.isFile }?.let { ClassReader(it.readBytes()) }
    } else {
        JarFile(root).use { jar -> jar.getJarEntry("$internalName.class")?.let { ClassReader(jar.getInputStream(it).readBytes()) } }
    }
}

private fun classData(internalName: String, roots: List<File>): ClassData? {
    val reader = readClass(internalName, roots) ?: return null
    // The chain starts at the direct superclass and ends after the first name that is absent from
    // the roots or has no superclass; e.g. for PageClient it is WebViewClient, then
    // java/lang/Object.
    val superClasses = generateSequence(reader.superName) { readClass(it, roots)?.superName }.toList()
    val interfaces = mutableSetOf<String>()
    fun addInterfaces(name: String) {
        // Interfaces are followed into the interfaces they extend; the set's add guard walks each
        // one only once.
        readClass(name, roots)?.interfaces?.forEach { if (interfaces.add(it)) addInterfaces(it) }
    }
    (listOf(internalName) + superClasses).forEach(::addInterfaces)
    return object : ClassData {
        override val className = internalName.replace('/', '.')
        override val superClasses = superClasses.map { it.replace('/', '.') }
        override val interfaces = interfaces.map { it.replace('/', '.') }
    }
}

fun main(args: Array<String>) {
    // With fewer than three arguments, the destructuring throws before any build work.
    val (projectDir, classes, outDir) = args.take(3).map(::File)
    // Arguments ending in .jar are libraries; any other argument is a boot classpath entry.
    val (libraries, bootClasspath) = args.drop(3).map(::File).partition { it.name.endsWith(".jar") }
    val project = createProject(projectDir, outDir)
    val status = try {
        evaluate(project)
        project.extensions.getByType(EmbraceExtensionInternal::class.java).variants.forEach {
            println("variant ${it.name} configured: app id ${it.config.orNull?.appId}, build id ${it.buildId.orNull}")
        }
        project.configurations.getByName("implementation").dependencies.forEach {
            println("dependency implementation ${it.group}:${it.name}:${it.version}")
        }
        // Transforms, ASM factories and tasks each read the original classes, not one another's
        // output.
        runTransforms(project, classes, outDir, bootClasspath, libraries)
        runAsmFactories(project, classes, outDir, bootClasspath, libraries)
        runTasks(project)
        println("BUILD SUCCESSFUL")
        0
    } catch (e: Exception) {
        // Any Exception from the steps above reaches the build's listeners; the failure is then
        // printed with its cause chain and status 1 is returned.
        reportFailure(project, e)
        println("BUILD FAILED\n" + generateSequence<Throwable>(e) { it.cause }.joinToString("\n  caused by: "))
        1
    }
    exitProcess(status)
}

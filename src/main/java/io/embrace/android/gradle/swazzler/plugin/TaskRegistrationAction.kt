/*
 * For each application variant, registers a task named embraceGenerateResources plus the
 * capitalized variant name, which writes the variant's settings into an Android values file. The
 * task's output directory is handed to the variant as a generated resource folder built by that
 * task. The task's inputs are providers taken from the variant's entry in the internal extension,
 * so that entry must exist before this action runs, and its values are read only when the task
 * executes.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import org.gradle.api.Action
import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

/**
 * Registers the task that gives a variant the SDK's settings as an Android values resource.
 */
internal class TaskRegistrationAction(
    @Suppress("UNUSED_PARAMETER") androidExtension: AppExtension,
    private val project: Project,
    @Suppress("UNUSED_PARAMETER") swazzlerExtension: SwazzlerExtension,
) : Action<ApplicationVariant> {

    override fun execute(variant: ApplicationVariant) {
        val extension = project.extensions.getByType(EmbraceExtensionInternal::class.java)
        // getByName throws when no entry was created for this variant name.
        val entry = extension.variants.getByName(variant.name)
        // For a variant named freeDebug the task is embraceGenerateResourcesFreeDebug.
        val task = project.tasks.register(
            "embraceGenerateResources${variant.name.replaceFirstChar { it.uppercase() }}",
            GenerateEmbraceResourcesTask::class.java,
        ) { task ->
            task.appId.set(entry.config.map { it.appId })
            // This input is not optional, so the task fails if no build id has been recorded for
            // the variant by the time it runs.
            task.buildId.set(entry.buildId)
            task.ndkEnabled.set(extension.ndkEnabled)
            task.outputDir.set(entry.outputDir)
        }
        // builtBy makes every consumer of these resources depend on the task.
        variant.registerGeneratedResFolders(project.files(entry.outputDir).builtBy(task))
    }
}

/**
 * Writes `values/embrace.xml` with the variant's app id, build id and NDK flag.
 */
abstract class GenerateEmbraceResourcesTask : DefaultTask() {
    /**
     * When this has no value, the emb_app_id string is left out of the file.
     */
    @get:Input @get:Optional
    abstract val appId: Property<String>

    @get:Input
    abstract val buildId: Property<String>

    @get:Input
    abstract val ndkEnabled: Property<Boolean>

    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    @TaskAction
    fun generate() {
        // Gradle creates the output directory itself, but the values subdirectory has to be made
        // here.
        val values = outputDir.dir("values").get().asFile.apply { mkdirs() }
        val appIdLine = appId.orNull?.let { "    <string name=\"emb_app_id\">$it</string>\n" } ?: ""
        // The file is overwritten on each run; the build id and NDK flag are always written, the
        // app id only when present.
        values.resolve("embrace.xml").writeText(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n$appIdLine" +
                "    <string name=\"emb_build_id\">${buildId.get()}</string>\n" +
                "    <bool name=\"emb_ndk_enabled\">${ndkEnabled.get()}</bool>\n</resources>\n",
        )
    }
}

package io.embrace.android.gradle.swazzler.plugin.registration

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager
import org.gradle.api.Action
import org.gradle.api.Project

/**
 * Registers, for each variant, the task that saves the swazzling rules collected in this run.
 */
class SwazzlingRulesRegistration(
    private val project: Project,
    private val manager: SmartSwazzlingManager,
) : Action<ApplicationVariant> {

    override fun execute(variant: ApplicationVariant) {
        // For example, "release" gives "embraceSwazzlingRulesRelease". Every variant's task writes
        // the same storage file.
        project.tasks.register("embraceSwazzlingRules${variant.name.replaceFirstChar(Char::titlecase)}") { task ->
            task.outputs.file(manager.storage.file)
            // Saves whatever rules have been collected when the task runs.
            task.doLast { manager.saveRules() }
        }
    }
}

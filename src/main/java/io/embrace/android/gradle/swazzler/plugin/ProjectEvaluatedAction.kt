package io.embrace.android.gradle.swazzler.plugin

import org.gradle.api.Action
import org.gradle.api.Project

/**
 * Action that will be executed once the project running this plugin is evaluated.
 */
internal class ProjectEvaluatedAction(private val owner: PluginApplyAction) : Action<Project> {

    /**
     * Delegates to the plugin so exceptions are wrapped, reported and rethrown in one place.
     */
    override fun execute(evaluatedProject: Project) {
        owner.plugin.onProjectEvaluated(evaluatedProject, owner.swazzlerExtension)
    }
}

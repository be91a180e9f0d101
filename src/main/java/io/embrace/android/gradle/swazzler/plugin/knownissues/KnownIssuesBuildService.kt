/*
 * A build service that listens for finished tasks. When a task failed, it gathers the message and
 * description of every failure and of all their causes and passes them to the check for the
 * configured known issue. registerKnownIssueBuildService registers one service per issue type and
 * subscribes it to task completion through Gradle's build events registry, so the check runs for
 * each failed task.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.build.event.BuildEventsListenerRegistry
import org.gradle.tooling.Failure
import org.gradle.tooling.events.FailureResult
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener

/**
 * Told of each finished task; checks a failed task's failures against the known issue.
 */
abstract class KnownIssuesBuildService :
    BuildService<KnownIssuesBuildService.Params>, OperationCompletionListener {

    /**
     * The issue type is set once, when the service is registered.
     */
    interface Params : BuildServiceParameters {
        val type: Property<KnownIssueType>
    }

    enum class KnownIssueType { IRONSOURCE }

    override fun onFinish(event: FinishEvent) {
        // Results that are not a FailureResult, such as successful tasks, are ignored.
        val result = event.result as? FailureResult ?: return
        when (parameters.type.get()) {
            KnownIssueType.IRONSOURCE -> IronSourceIssue().check(result.failures.asSequence().flatMap(::messages))
        }
    }

    /**
     * Walks the cause tree depth-first: a failure A caused by B yields A's message, A's
     * description, then B's message and description.
     */
    private fun messages(failure: Failure): Sequence<String?> =
        sequenceOf(failure.message, failure.description) + failure.causes.asSequence().flatMap(::messages)
}

/**
 * Registers the build service for a known issue and subscribes it to task completion events.
 */
fun Project.registerKnownIssueBuildService(type: KnownIssuesBuildService.KnownIssueType) {
    // The type is part of the name, so each issue type gets its own service; for IRONSOURCE the
    // name is embraceKnownIssueIRONSOURCE.
    val service = gradle.sharedServices.registerIfAbsent("embraceKnownIssue$type", KnownIssuesBuildService::class.java) {
        it.parameters.type.set(type)
    }
    (this as ProjectInternal).services.get(BuildEventsListenerRegistry::class.java).onTaskCompletion(service)
}

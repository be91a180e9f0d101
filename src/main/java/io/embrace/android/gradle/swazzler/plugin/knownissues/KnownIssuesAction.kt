package io.embrace.android.gradle.swazzler.plugin.knownissues

import org.gradle.BuildResult
import org.gradle.api.Action

/**
 * Checks the build's failure against a known issue when the build finishes (Gradle before 6.1).
 */
class KnownIssuesAction(private val issue: IronSourceIssue) : Action<BuildResult> {
    override fun execute(result: BuildResult) {
        // A successful build has no failure, so nothing is checked.
        result.failure?.let { issue.check(it) }
    }
}

package io.github.cylalio.connekt.local

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll

/** Suspends until every job in [jobs] has completed. */
internal class JoinJobs(
    private val jobs: List<Job>
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is ignored; waiting happens on the given jobs regardless of which scope calls.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // An empty list returns at once; joining never cancels, and a failed job still counts as
        // complete.
        jobs.joinAll()
    }
}

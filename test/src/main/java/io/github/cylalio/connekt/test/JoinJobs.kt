package io.github.cylalio.connekt.test

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll

/** Suspends until every job in [jobs] has completed. */
internal class JoinJobs(
    private val jobs: List<Job>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        jobs.joinAll()
    }
}

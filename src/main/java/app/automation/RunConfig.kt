package app.automation

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Everything the native runner needs for one run. */
data class RunConfig(
    val name: String,
    val deviceSerial: String?,
    val key: String,
    val artifactDir: String?,
    val platform: DriverKind,
    val physical: Boolean,
    val timeoutMs: Long,
    val deviceSerials: List<String> = emptyList(),
    val shardSpec: ShardSpec? = null,
    val outputDir: String? = null,
    val explicitRunDir: Boolean = false,
    val scenarios: List<ScenarioSpec> = emptyList(),
    val trigger: RunTrigger? = null,
    val coverageMode: ReportMode = ReportMode.NONE,
    val mutation: ReportMode? = null,
    val tags: Map<String, String> = emptyMap(),
    val retry: RetryPolicy = RetryPolicy(),
    val claimHandlerFactory: ((String) -> ClaimHandler)? = null,
    val deviceSession: DeviceSession? = null,
    val outputRoot: String? = null,
    val isCancelled: () -> Boolean = { false },
)

/** How failed flows are retried. */
data class RetryPolicy(
    val retryFlaky: Boolean = false,
    val previousRetries: Int = 0,
    /** No retry was asked for. */
    val skip: Boolean = false,
)

/** How the flows of a run are split over its devices. */
data class ShardSpec(val mode: ShardMode, val count: Int)

/**
 * With 5 flows and count 2, STRIPED gives shard 0 the flows 0, 2, 4 and shard 1 the flows 1, 3.
 */
enum class ShardMode {
    /** Flow i goes to shard i mod count. */
    STRIPED,

    /** Each shard takes one consecutive block of flows. */
    CONTIGUOUS,
}

/** Which report a run writes besides its events. */
enum class ReportMode { NONE, COVERAGE, MUTATION }

/** What started a run. */
data class RunTrigger(val source: String)

typealias BuildOptions = RunTrigger

/** The device session a run belongs to, carried in the coroutine context. */
class DeviceSession(val serial: String?) : AbstractCoroutineContextElement(Key) {
    /**
     * The companion is the key, so `coroutineContext[DeviceSession]` finds the session; adding
     * another DeviceSession to a context replaces it.
     */
    companion object Key : CoroutineContext.Key<DeviceSession>
}

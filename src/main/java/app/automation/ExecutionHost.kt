package app.automation

import ge.devtool.app.model.DevicePlatform
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Everything [FlowRunner] needs from the execution layer.
 *
 * Most methods have no-op defaults, so a host only overrides what it supports.
 */
interface ExecutionHost {
  /** Every runner output line. */
  val events: SharedFlow<RunnerOutputLine>

  /** Test harness progress events. */
  val progress: SharedFlow<RunnerRunResult>

  /**
   * A hot stream of the runs' flow events.
   *
   * The default is a stream that never emits, for hosts that report none.
   */
  val locale: SharedFlow<FlowEvent> get() = EmptyHostLocaleFlow

  /** Runs [flow] (`runFlow`) and returns the process exit code. */
  suspend fun runFlow(
    flow: SuiteSpec,
    targetId: String? = null,
    targetPlatform: DevicePlatform = DevicePlatform.ANDROID,
    appId: String? = null,
    physicalIos: Boolean = false,
    runDirName: String? = null,
    alias: String? = null,
    defaultRunDirName: String? = null,
    buildOptions: BuildOptions? = null,
    coverageEnabled: Boolean = false,
  ): Int

  /** Starts a session for [runKey] and returns the exit code. */
  suspend fun startSession(
    runKey: String,
    testSpecs: List<TestSelector>,
    shardCount: Int,
    shardShuffle: Boolean,
    targetPlatform: DevicePlatform,
    serials: List<String>,
    physicalIos: Boolean,
    retries: Int,
    retryFlaky: Boolean,
    outputDir: String?,
  ): Int

  /** Runs [block] within the session for [runKey]. The default simply runs [block]. */
  suspend fun <T> runWithSession(runKey: String, block: suspend () -> T): T = block()

  /** The held session's current policy snapshot, or null when unavailable. */
  suspend fun currentState(): DriverSelection? = null

  /** Applies [selection] to the held session. */
  suspend fun applyState(selection: DriverSelection) = Unit

  /**
   * Runs a mutation run and returns its coverage report, or null when unsupported.
   */
  suspend fun fetchReport(request: MutationRunRequest, onStep: (MutationProgress) -> Unit): CoverageReport? = null

  /** Tears down run-scoped host state. */
  fun reset(runKey: String) = Unit

  /**
   * Artifact path for a run key. Returns null when unknown.
   */
  fun resolveArtifact(runKey: String): File? = null

  /** Resolves a run-directory-relative [name]. Returns null when unknown. */
  fun resolveFile(runKey: String, name: String?): File? = null

  /** Cancels an in-flight run. */
  suspend fun cancel(runKey: String) = Unit

  /**
   * Reads the report at [path] into a coverage report, or null when unsupported.
   */
  fun parseReport(path: String): CoverageReport? = null

  /**
   * Reads the run result summary at [path], or null when unsupported.
   */
  fun parseSummary(path: String): CoverageReport? = null

  private companion object {
    /**
     * No replay and no buffer, and nothing ever emits to it, so collectors wait forever. Exposed
     * only read-only and shared by every host that keeps the default.
     */
    private val EmptyHostLocaleFlow = MutableSharedFlow<FlowEvent>(replay = 0, extraBufferCapacity = 0).asSharedFlow()
  }
}

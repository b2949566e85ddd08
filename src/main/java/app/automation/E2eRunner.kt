/*
 * Runs end-to-end test flows and suites through a pluggable suite executor and reports on them
 * through three shared flows: redacted output lines, one result per finished run, and per-step
 * flow events. The entry points for a single flow, a sharded suite and a strength check each build
 * a RunConfig from the current settings and pass it to executeRun. executeRun prepares the
 * artifact folder, opens an executor from the toolchain state, runs it on the IO dispatcher and
 * emits the exit code and elapsed time. Driver configs reach executors through the sessions map,
 * which runWithSession fills under the same key the run later uses. Report readers and path
 * helpers resolve against the base directory of the settings, read afresh on each call.
 */
package app.automation

import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.SecretRedaction
import ge.devtool.app.storage.supervisedScope
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext

/**
 * Each provider is called on every use, so changed settings, environment or preflight state apply
 * to the next run. By default settingsProvider keeps returning the constructor's settings.
 */
class E2eRunner(
    private val settings: RunnerSettings = RunnerSettings.default(),
    private val settingsProvider: () -> RunnerSettings = { settings },
    private val preflightErrorProvider: () -> String? = { null },
    private val outputDirProvider: () -> File? = { null },
    private val environmentProvider: () -> Map<String, String> = { emptyMap() },
    private val processFactory: ProcessFactory = ProcessFactory.Default,
    private val runnerFactory: CheckFactory = CheckFactory.factory,
) : ExecutionHost {

    // With no replay, lines are only delivered to collectors that are subscribed at the time. emit
    // suspends only when a collector falls more than 500 lines behind.
    private val logEvents = MutableSharedFlow<RunnerOutputLine>(extraBufferCapacity = 500)
    override val events: SharedFlow<RunnerOutputLine> = logEvents.asSharedFlow()

    // One result per finished run, including failed runs, which carry exit code -1.
    private val resultEvents = MutableSharedFlow<RunnerRunResult>(extraBufferCapacity = 50)
    override val progress: SharedFlow<RunnerRunResult> = resultEvents.asSharedFlow()

    private val scope: CoroutineScope = supervisedScope()

    // Driver config of each running key.
    private val sessions = ConcurrentHashMap<String, DriverConfig>()

    // Fed only through tryEmit in emitRunEvent, so events beyond the 8000-slot backlog are dropped
    // rather than suspending the caller.
    private val runEvents = MutableSharedFlow<FlowEvent>(extraBufferCapacity = 8000)

    override val locale: SharedFlow<FlowEvent> = runEvents.asSharedFlow()

    // The selection lives in DriverSelectionRegistry, not in this instance.
    override suspend fun currentState(): DriverSelection = DriverSelectionRegistry.current()

    override suspend fun applyState(selection: DriverSelection) {
        DriverSelectionRegistry.select(selection)
    }

    /**
     * The config of the enclosing RunnerContext, or a fresh one outside of it.
     */
    suspend fun acquireSession(): DriverConfig =
        coroutineContext[RunnerContext]?.runner ?: DriverConfig()

    // Example: an outer call with key "a" puts config C. A nested call with "a" gets the same C
    // from RunnerContext, so put returns C and the finally block neither removes the entry nor
    // closes C. If previous differs, remove(key, config) drops the entry only while it still maps
    // to this config, so a later registration under the key survives.
    override suspend fun <T> runWithSession(key: String, block: suspend () -> T): T {
        // A nested call reuses the outer config and leaves releasing it to
        // the outer call.
        val inline = coroutineContext[RunnerContext] != null
        val config = acquireSession()
        val previous = sessions.put(key, config)
        return try {
            withContext(RunnerContext(config)) { block() }
        } finally {
            if (previous !== config) sessions.remove(key, config)
            // NonCancellable lets the config close even when the block ended by cancellation.
            if (!inline) withContext(Dispatchers.IO + NonCancellable) { config.close() }
        }
    }

    override suspend fun runFlow(
        flow: FlowDefinition,
        deviceSerial: String?,
        platform: DevicePlatform,
        outputDir: String?,
        physicalIos: Boolean,
        runDirName: String?,
        alias: String?,
        defaultRunDirName: String?,
        trigger: RunTrigger?,
        coverageEnabled: Boolean,
    ): Int {
        val runnerSettings = settingsProvider()
        val scenarios = listOf(ScenarioSpecs.of(flow.id, flow.name, flow.yaml))
        // resolveFile prefers the name, so the folder is baseDir/runDirName, else
        // baseDir/defaultRunDirName, else baseDir/flow.id.
        val artifactDir = resolveFile(flow.id, runDirName ?: defaultRunDirName).absolutePath
        val driverKind = DriverLabels.driverKindFor(platform)
        val physical = physicalIos && platform == DevicePlatform.IOS
        // The environment entry is looked up by alias (falling back to the flow id) but always
        // stored under the flow id. Example: alias "login" with env {"login": "x"} gives tags
        // {flow.id: "x"}.
        val tags = environmentProvider()[alias ?: flow.id]?.let { mapOf(flow.id to it) } ?: emptyMap()
        val mode = IdentifierRules.coverageMode(coverageEnabled)
        val config = RunConfig(
            name = flow.id,
            deviceSerial = deviceSerial,
            key = flow.id,
            artifactDir = artifactDir,
            platform = driverKind,
            outputDir = outputDir,
            physical = physical,
            timeoutMs = runnerSettings.timeoutMs(),
            explicitRunDir = runDirName != null,
            scenarios = scenarios,
            trigger = trigger,
            coverageMode = mode,
            tags = tags,
        )
        val exit = executeRun(flow.id, config)
        // Runs only for an explicit run folder, after the run, whatever its exit code.
        runDirName?.let { nameCoverage(it, flow.name, alias ?: flow.id) }
        return exit
    }

    /** Renames the coverage report under [dir]; a failure is only logged. */
    private suspend fun nameCoverage(dir: String, name: String, alias: String) {
        withContext(Dispatchers.IO) {
            try {
                // Resolves the same folder that runFlow used as the artifact dir when runDirName
                // was given.
                CoverageReports.rewriteReportPaths(settingsProvider().baseDir().resolve(dir), name, alias)
            } catch (e: Exception) {
                AppLogger.e("E2eRunnerCliRunner", "Couldn't name the coverage under $dir", e)
            }
        }
    }

    override suspend fun startSession(
        key: String,
        selectors: List<ScenarioSpec>,
        shardCount: Int,
        shardShuffle: Boolean,
        platform: DevicePlatform,
        serials: List<String>,
        physicalIos: Boolean,
        retries: Int,
        retryFlaky: Boolean,
        outputDir: String?,
    ): Int {
        val config = buildRunConfig(
            key = key,
            selectors = selectors,
            targets = RunDeviceTargets.fromSerials(serials, shardShuffle, shardCount),
            platform = platform,
            physicalIos = physicalIos,
            retry = RetryPolicy(
                retryFlaky = retryFlaky,
                previousRetries = retries.coerceAtLeast(0),
            ),
            outputDir = outputDir,
        )
        return executeRun(key, config)
    }

    /**
     * Builds the runner config for a test-suite run.
     */
    fun buildRunConfig(
        key: String,
        selectors: List<ScenarioSpec>,
        targets: RunDeviceTargets,
        platform: DevicePlatform,
        physicalIos: Boolean,
        retry: RetryPolicy,
        outputDir: String?,
    ): RunConfig {
        val base = buildBaseConfig(
            key = key,
            name = key,
            targets = targets,
            platform = platform,
            physicalIos = physicalIos,
        )
        // Retries are skipped only when there were no earlier retries and flaky retry is off.
        // Example: previousRetries 0 and retryFlaky false gives skip = true, while previousRetries
        // 2 gives skip = false.
        val withRetries = retry.copy(skip = retry.previousRetries == 0 && !retry.retryFlaky)
        val tags = SelectorMapper.map(selectors, environmentProvider())
        return base.copy(
            outputDir = outputDir,
            retry = withRetries,
            scenarios = selectors,
            claimHandlerFactory = ::claimHandlerFor,
            tags = tags,
        )
    }

    // Each claim of serials calls processFactory.claim, and the returned ClaimRelease invokes the
    // release function that claim handed back.
    private fun claimHandlerFor(key: String): ClaimHandler = ClaimHandler { serials ->
        val release = processFactory.claim(key, serials)
        ClaimRelease { release() }
    }

    private fun buildBaseConfig(
        key: String,
        name: String,
        targets: RunDeviceTargets,
        platform: DevicePlatform,
        physicalIos: Boolean,
    ): RunConfig {
        val runnerSettings = settingsProvider()
        // Suite runs always use baseDir/key as the artifact folder. runFlow can choose another
        // name.
        val artifactDir = runnerSettings.baseDir().resolve(key).absolutePath
        val driverKind = DriverLabels.driverKindFor(platform)
        val physical = physicalIos && platform == DevicePlatform.IOS
        return RunConfig(
            name = name,
            deviceSerial = targets.deviceSerial,
            deviceSerials = targets.deviceSerials,
            key = key,
            artifactDir = artifactDir,
            shardSpec = targets.shardMode,
            platform = driverKind,
            physical = physical,
            timeoutMs = runnerSettings.timeoutMs(),
        )
    }

    /**
     * Executes a run on the IO dispatcher and returns its exit code, -1 when it failed.
     */
    private suspend fun executeRun(
        key: String,
        config: RunConfig,
        onEvent: (StepEvent) -> Unit = {},
        onLog: (String) -> Unit = {},
    ): Int = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // Every line is redacted before it reaches logEvents, so secrets in executor output never
        // reach collectors.
        val dispatcher = BufferedDispatcher(
            scope,
            { line -> line.copy(text = SecretRedaction.redact(line.text)) },
            { logEvents.emit(it) },
        )
        try {
            // A preflight error is thrown as IllegalStateException and ends in the catch below,
            // which returns -1.
            preflightErrorProvider()?.let { error(it) }
            val timing = TimingSummary()
            val result = prepareRun(key, config, timing, dispatcher)
            val executor = openExecutor(key, dispatcher, onEvent)
            // Captured here so isCancelled reports true once this run's coroutine is cancelled or
            // completed.
            val job = coroutineContext[Job]
            val outputRoot = outputDirProvider()?.absolutePath
            val runConfig = config.copy(
                deviceSession = coroutineContext[DeviceSession],
                outputRoot = outputRoot,
                isCancelled = { job != null && !job.isActive },
            )
            val code = executor.execute(runConfig, result)
            // A run cancelled during execute throws here instead of emitting a result.
            coroutineContext.ensureActive()
            // runCatching keeps a failing timing summary from turning a finished run into -1.
            runCatching {
                timing.buildSummary(config.artifactDir).forEach { line ->
                    dispatcher.submit(RunnerOutputLine(key, line))
                }
            }
            // Joining first makes all buffered output reach collectors before the result event.
            dispatcher.closeAndJoin()
            resultEvents.emit(
                RunnerRunResult(key, code, System.currentTimeMillis() - now, config.artifactDir)
            )
            code
        } catch (ce: CancellationException) {
            // Rethrown so cancellation propagates and is never reported as exit -1.
            throw ce
        } catch (e: Exception) {
            // If the failure came with cancellation, this throws and no -1 result is emitted.
            coroutineContext.ensureActive()
            dispatcher.closeAndJoin()
            // The message is mapped through DeviceErrorHints, then redacted. fetchReport receives
            // it through onLog.
            val message = SecretRedaction.redact(DeviceErrorHints.explain(e.message))
            onLog(message)
            // Emitted directly because the dispatcher is already closed.
            logEvents.emit(RunnerOutputLine(key, "❌ $message"))
            resultEvents.emit(
                RunnerRunResult(key, -1, System.currentTimeMillis() - now, config.artifactDir)
            )
            -1
        } finally {
            // Also closes the dispatcher on paths that skipped closeAndJoin, such as cancellation.
            dispatcher.close()
        }
    }

    /**
     * Prepares the artifact folder and the bottlenecks log of a run and
     * sets up the native suite for it.
     */
    private suspend fun prepareRun(
        key: String,
        config: RunConfig,
        timing: TimingSummary,
        dispatcher: BufferedDispatcher,
    ): ExecutionResult {
        config.artifactDir?.let { File(it).mkdirs() }
        logEvents.emit(RunnerOutputLine(key, "native artifacts: ${config.artifactDir}"))
        val bottlenecksLog = config.artifactDir?.let { dir ->
            File(dir).resolve("bottlenecks.log").also { log ->
                log.parentFile?.mkdirs()
                // Truncates any bottlenecks log left in a reused artifact folder.
                log.writeText("")
            }
        }
        bottlenecksLog?.let {
            logEvents.emit(RunnerOutputLine(key, "native bottlenecks log: ${it.absolutePath}"))
        }
        val recorder = BottleneckRecorder(
            key,
            bottlenecksLog,
            timing,
            config.artifactDir?.let { File(it) },
            settingsProvider().verboseNativeLogs(),
        )
        val artifacts = FailureEnricher(config.artifactDir?.let { File(it) })
        // Flow events from ActionRunner go to emitRunEvent and so to the locale flow.
        return ActionRunner(key, recorder, artifacts, dispatcher, ::emitRunEvent).toCallback()
    }

    private suspend fun openExecutor(
        key: String,
        dispatcher: BufferedDispatcher,
        onEvent: (StepEvent) -> Unit,
    ): SuiteExecutor {
        // The toolchain is read once, when the executor is opened.
        val toolchain = ToolchainStatus.state.value
        logEvents.emit(RunnerOutputLine(key, DriverLabels.versionLine(toolchain.runnerName, toolchain.runnerVersion)))
        logEvents.emit(RunnerOutputLine(key, DriverLabels.versionLine(toolchain.driverName, toolchain.driverVersion)))
        // sessions[key] is the config that runWithSession registered for this key, or null when
        // the run is not inside one.
        return runnerFactory.create(toolchain, outputSink(key, dispatcher), sessions[key], onEvent)
    }

    private fun outputSink(key: String, dispatcher: BufferedDispatcher) = object : OutputSink {
        override fun onLine(line: String) {
            dispatcher.submit(RunnerOutputLine(key, line))
        }
    }

    // Callers are plain callbacks, so the event cannot suspend and is offered with tryEmit.
    private fun emitRunEvent(event: FlowEvent) {
        // A full buffer drops the event with a warning.
        if (!runEvents.tryEmit(event)) {
            AppLogger.w(
                "E2eRunnerCliRunner",
                "Run event dropped, the event buffer is full: " +
                    "${event::class.simpleName} ${event.runKey}",
            )
        }
    }

    /** Fetches the strength result for one flow run. */
    override suspend fun fetchReport(
        request: MutationRunRequest,
        onStep: (StepEvent) -> Unit,
    ): CoverageReport? {
        val dir = settingsProvider().baseDir().resolve(request.runKey)
        val scenario = request.scenario
            ?: ScenarioSpecs.of(request.runKey, request.runKey, request.flow.yaml)
        var runnerLine: String? = null
        val config = RunConfig(
            name = request.runKey,
            deviceSerial = request.deviceSerials.singleOrNull(),
            deviceSerials = request.deviceSerials.takeIf { it.size > 1 } ?: emptyList(),
            key = request.runKey,
            artifactDir = dir.absolutePath,
            platform = DriverLabels.driverKindFor(request.platform),
            outputDir = request.appId,
            physical = request.isPhysicalIos && request.platform == DevicePlatform.IOS,
            timeoutMs = settingsProvider().timeoutMs(),
            mutation = request.options,
            scenarios = listOf(scenario),
        )
        // runnerLine keeps the last failure message logged by executeRun.
        val exit = executeRun(request.runKey, config, onStep) { runnerLine = it }
        val report = readCoverageReport(dir)
        // A report found on disk is returned even after a failed run. Exit 0 without a report
        // returns null instead of throwing.
        if (report == null && exit != 0) {
            error(runnerLine ?: "Strength check failed (exit $exit)")
        }
        return report
    }

    // Reads mutation.json inside the given folder, whereas parseSummary reads the given file
    // itself.
    override fun parseReport(path: String): CoverageReport? =
        readCoverageReport(settingsProvider().baseDir().resolve(path))

    override fun parseSummary(path: String): CoverageReport? {
        val file = settingsProvider().baseDir().resolve(path)
        return try {
            // Any Throwable, including a missing file, is logged and turned into null.
            CoverageReports.readCoverageReport(file)
        } catch (t: Throwable) {
            AppLogger.w("E2eRunnerCliRunner", "No readable coverage in $file: ${t.message}")
            null
        }
    }

    override fun resolveArtifact(path: String): File =
        settingsProvider().baseDir().resolve(path)

    override fun resolveFile(dir: String, name: String?): File {
        val base = settingsProvider().baseDir()
        // A non-null name takes precedence over dir.
        val target = name ?: dir
        return base.resolve(target)
    }

    /** Prunes the old run folders of [key] under the base directory. */
    override suspend fun cancel(key: String) {
        withContext(Dispatchers.IO) {
            // Pruning touches the disk, so it runs on the IO dispatcher.
            RunFolderPruner.pruneOldFolders(settingsProvider().baseDir(), key)
        }
    }

    override fun reset(key: String) {
        // Only keys matching the identifier pattern are deleted.
        if (!IdentifierRules.identifierRegex().matches(key)) return
        val dir = settingsProvider().baseDir().resolve(key)
        // A partial delete is only logged. reset never throws for it.
        if (dir.exists() && !dir.deleteRecursively()) {
            AppLogger.w("E2eRunnerCliRunner", "Couldn't delete $dir")
        }
    }

    private fun readCoverageReport(dir: File, fileName: String = "mutation.json"): CoverageReport? {
        val reportFile = dir.resolve(fileName)
        return try {
            // A missing or unparsable report gives null with a warning rather than an exception.
            CoverageParser.parse(reportFile.readText())
        } catch (t: Throwable) {
            AppLogger.w("E2eRunnerCliRunner", "No $fileName in $dir: ${t.message}")
            null
        }
    }
}

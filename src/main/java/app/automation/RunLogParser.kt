/*
 * Rebuilds a run's summary, its per-command steps and its screenshot checks from a log with one
 * JSON event per line. The companion's parse feeds each line that parses to a JSON object into
 * handleEvent, which dispatches on the "type" field to handlers that mutate shared state; other
 * types are ignored. Command start events are remembered by commandId so later completed or failed
 * events can recover type, source line and start time. After every line is read, dedupeChecks
 * prunes superseded provisional checks.
 */
package app.automation

import ge.devtool.app.model.wireJson
import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * The private constructor means instances come from parse, which runs dedupeChecks once after all
 * events.
 */
internal class RunLogParser private constructor() {
  /**
   * Keyed by commandId; a repeated start for the same id overwrites the earlier entry.
   */
  private val commandStarts = mutableMapOf<String, Started>()
  val steps = mutableListOf<CommandStep>()
  val checks = mutableListOf<ArtifactRef>()
  /**
   * Counts flow.started events per session, so checks from a rerun of a flow in the same session
   * get a distinct key.
   */
  private val sessionFlowCounts = mutableMapOf<String, Int>()
  /**
   * Maps a check key to its position in checks, letting a repeat replace the entry in place.
   */
  private val checkIndex = mutableMapOf<String, Int>()
  var summary = RunSummary()
    private set

  private data class Started(val type: String, val line: Int?, val atMs: Long?)

  private fun handleEvent(event: JsonObject) {
    when (event.string("type")) {
      "run.started" -> {
        summary = summary.copy(runId = event.string("runId"), startedAt = event.long("timestampEpochMs"))
      }
      "session.started" -> applySession(event)
      "flow.started" -> applyFlowStarted(event)
      "flow.completed" -> {
        // durationMs keeps any earlier value when the event omits it, while status and finishedAt
        // are overwritten even with null.
        summary =
          summary.copy(
            status = event.string("status"),
            finishedAt = event.long("timestampEpochMs"),
            durationMs = event.long("durationMs") ?: summary.durationMs,
          )
      }
      "command.started" -> applyCommandStarted(event)
      "command.completed" -> applyCommandCompleted(event)
      "command.failed" -> applyCommandFailed(event)
      "screenshot.checked" -> applyScreenshotChecked(event)
    }
  }

  private fun applySession(event: JsonObject) {
    val session = event["session"] as? JsonObject
    val device = session?.get("device") as? JsonObject ?: return
    // Only the first session carrying a device sets the name; displayName wins over serial.
    if (summary.deviceName == null) {
      summary = summary.copy(deviceName = device.string("displayName") ?: device.string("serial"))
    }
  }

  private fun applyFlowStarted(event: JsonObject) {
    val sessionId = event.string("sessionId").orEmpty()
    // The count rises before the flow object is checked, so a flow.started without a flow still
    // counts.
    sessionFlowCounts[sessionId] = (sessionFlowCounts[sessionId] ?: 0) + 1
    val flow = event["flow"] as? JsonObject ?: return
    val steps = (flow["steps"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
    summary =
      summary.copy(
        flowId = flow.string("id"),
        flowName = flow.string("displayName"),
        startedAt = summary.startedAt ?: event.long("timestampEpochMs"),
        flowStepLines = steps.map { it.int("line") },
        flowCommandIds = steps.map { it.string("commandId").orEmpty() },
      )
  }

  private fun applyCommandStarted(event: JsonObject) {
    val commandId = event.string("commandId") ?: return
    commandStarts[commandId] =
      Started(
        type = event.string("commandType") ?: commandId,
        line = event.int("sourceLine"),
        atMs = event.long("timestampEpochMs"),
      )
  }

  private fun applyCommandCompleted(event: JsonObject) {
    val commandId = event.string("commandId") ?: return
    val optionalFailure = event["optionalFailure"] as? JsonObject
    // The start entry is read but not removed, so a later event for the same id reuses it.
    val step = buildStep(commandId, event)
    steps +=
      step.copy(
        status = if (optionalFailure != null) "WARNED" else "COMPLETED",
        evidence = optionalFailure?.string("message") ?: artifactSummary(event),
      )
  }

  private fun applyCommandFailed(event: JsonObject) {
    val commandId = event.string("commandId") ?: return
    steps +=
      buildStep(commandId, event)
        .copy(
          status = "FAILED",
          evidence = event.string("message").orEmpty(),
          screenshotPath = event.string("screenshotPath"),
        )
  }

  private fun applyScreenshotChecked(event: JsonObject) {
    val name = event.string("name") ?: return
    // The status string must equal an ArtifactSource name exactly; any other value leaves source
    // null.
    val source = event.string("status")?.let { name -> ArtifactSource.entries.firstOrNull { it.name == name } }
    val check =
      ArtifactRef(
        name = name,
        source = source,
        detail = event.string("message").orEmpty(),
        commandId = event.string("commandId").orEmpty(),
        expectedReference = event.string("baselinePath")?.let(::File),
        actual = event.string("actualPath")?.let(::File),
        diff = event.string("diffPath")?.let(::File),
        percent = event.double("differingPercent"),
        tolerancePercent = event.double("tolerancePercent"),
        sessionId = event.string("sessionId").orEmpty(),
        flowId = event.string("flowId").orEmpty(),
      )
    // A repeated check for the same command within the same flow run replaces the earlier one.
    val key = "${check.sessionId}/${sessionFlowCounts[check.sessionId] ?: 0}/${check.flowId}/${check.commandId}"
    // For example, the second flow run in session "s1" with flowId "f" and commandId "c" gives key
    // "s1/2/f/c".
    val existing = checkIndex[key]
    if (existing != null) {
      checks[existing] = check
    } else {
      checkIndex[key] = checks.size
      checks += check
    }
  }

  private fun buildStep(commandId: String, event: JsonObject): CommandStep {
    val started = commandStarts[commandId]
    val commandType = started?.type ?: commandId
    return CommandStep(
      line = event.string("sourceText") ?: commandType,
      status = "",
      commandId = commandId,
      commandType = commandType,
      sourceLine = started?.line,
      startedAtMs = started?.atMs,
      durationMs = event.long("durationMs"),
    )
  }

  /**
   * For artifacts ["a.png", "b.json"] this yields "Artifacts: a.png, b.json"; a missing or empty
   * array yields an empty string.
   */
  private fun artifactSummary(event: JsonObject): String =
    (event["artifacts"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
      .takeIf { it.isNotEmpty() }
      ?.joinToString(prefix = "Artifacts: ")
      .orEmpty()

  // Drops a provisional check when a later check for the same command reached a terminal status.
  private fun dedupeChecks() {
    // A check is kept unless it is provisional and some later check with the same session, flow
    // and command has a terminal source; the flow-run count is not compared.
    val kept =
      checks.filterIndexed { index, check ->
        !check.provisional ||
          checks.drop(index + 1).none { later ->
            later.sessionId == check.sessionId &&
              later.flowId == check.flowId &&
              later.commandId == check.commandId &&
              later.source in terminalStatuses
          }
      }
    // After this, positions in checkIndex no longer match checks.
    checks.clear()
    checks.addAll(kept)
  }

  companion object {
    private val terminalStatuses = setOf(ArtifactSource.Match, ArtifactSource.Updated, ArtifactSource.Diffed)

    fun parse(lines: List<String>): RunLogParser {
      val state = RunLogParser()
      for (line in lines) {
        // Lines that fail to parse or are not JSON objects are skipped.
        val event =
          runCatching { wireJson.parseToJsonElement(line).jsonObject }.getOrNull() ?: continue
        state.handleEvent(event)
      }
      state.dedupeChecks()
      return state
    }

    private fun JsonObject.primitive(name: String): JsonPrimitive? =
      (this[name] as? JsonPrimitive)?.takeUnless { it is JsonNull }

    private fun JsonObject.string(name: String): String? = primitive(name)?.contentOrNull

    /**
     * Content that is not a whole number, such as "12.5", gives null.
     */
    private fun JsonObject.long(name: String): Long? = primitive(name)?.longOrNull

    private fun JsonObject.int(name: String): Int? = primitive(name)?.intOrNull

    private fun JsonObject.double(name: String): Double? = primitive(name)?.doubleOrNull
  }
}

/*
 * Tests the flow-script text helpers: app id lookup, platform filtering, trimming to a start line
 * and the header parser. A script is a header of key: value lines, a --- separator and then one
 * command per line; r is the object that reads and rewrites such text. One test chains the helpers
 * (filter for a platform, start from a line, prepend setup, add stopApp) and parses the result to
 * check the command order.
 */
package app.automation

import ge.devtool.app.model.DevicePlatform.ANDROID
import ge.devtool.app.model.DevicePlatform.IOS
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class FlowScriptTest {
    private val r = E2eAppIdResolver

    @Test
    fun `a flow is prepared for a platform from a line`() {
        // The runFlow line names a flow for each platform; the blank line and indented
        // assertVisible test that layout survives filtering.
        val s = "iOSAppId: com.shop.ios\n---\nlaunchApp\nrunFlow(android: \"a.flow\", ios: \"i.flow\")\n\n  assertVisible(\"Hi\")\n"
        assertEquals("com.shop.ios", r.resolveAppId(s, IOS))
        val ios = r.filterForPlatform(s, IOS)
        // Filtering for iOS removes only the android argument and leaves all other text as it was.
        assertEquals(s.replace("android: \"a.flow\", ", ""), ios)
        // Start lines count from 0, so 3 drops launchApp and keeps runFlow onward, while the
        // header stays.
        assertEquals("iOSAppId: com.shop.ios\n---\nrunFlow(ios: \"i.flow\")\nassertVisible(\"Hi\")", r.commandsFrom(ios, 3))
        val run = r.withStopApp(r.prependSetup("\n tap(\"Hi\")", "name: setup\n---\nclearState\n"))
        // stopApp comes first, then the setup body, then the script's own commands.
        assertEquals(listOf("stopApp", "clearState", "tap"), E2eScriptParser.parseCommands(run).values.map { it.name })
    }

    @Test
    fun `app ids are found in the platform's order`() {
        val both = "iOSAppId: i\nandroidAppId: a\n---"
        // androidAppId is preferred even though iOSAppId comes first.
        assertEquals("a", r.findAnyAppId(both))
        assertEquals("i", r.findAppIdByPlatform(both, IOS))
        // For iOS a plain appId wins over iOSAppId.
        assertEquals("s", r.findAppIdByPlatform("iOSAppId: i\nappId: s\n---", IOS))
        val iosOnly = "iOSAppId: i\n---\nlaunchApp"
        // With no Android id, the iOS id is used as a fallback.
        assertEquals("i", r.findAppIdByPlatform(iosOnly, ANDROID))
        assertEquals("i", r.resolveAppId(iosOnly, ANDROID))
        // hasAppId is false here even though the fallback above finds an id.
        assertFalse(r.hasAppId(iosOnly, ANDROID))
        assertTrue(r.hasAppId(iosOnly, IOS))
        // A script with no header still counts as having an app id.
        assertTrue(r.hasAppId("launchApp", ANDROID))
        val body = "name: x\n---\nlaunchApp(appId: \"b\")"
        // The id can come from a launchApp argument, which findAnyAppId, reading only the header,
        // doesn't see.
        assertEquals("b", r.resolveAppId(body, ANDROID))
        assertNull(r.findAnyAppId(body))
    }

    @Test
    fun `parser reads the header, descends and filters keys`() {
        // appId appears twice in the header, and launchApp passes a third appId plus clearState.
        val s = "appId: \"com.a\"\nappId: com.b\nname: Login\n---\nlaunchApp(appId: \"com.c\", clearState: \"true\")\ntap(\"x\")"
        // The first appId is kept, and nothing after --- is read.
        assertEquals(mapOf("appId" to "com.a", "name" to "Login"), E2eScriptParser.parseMetadata(s))
        // Descending adds clearState from launchApp, but the header's appId isn't replaced by
        // com.c.
        assertEquals(mapOf("appId" to "com.a", "name" to "Login", "clearState" to "true"), E2eScriptParser.parseMetadata(s, descend = true))
        assertEquals(mapOf("clearState" to "true"), E2eScriptParser.parseMetadata(s, true, listOf("clearState")))
        // Without a --- separator no header is recognised.
        assertEquals(emptyMap<String, String>(), E2eScriptParser.parseMetadata("appId: a\nlaunchApp"))
    }

    @Test
    fun `platform filtering and start lines keep what they should`() {
        // Covers a shared flow, a capitalised Android key, a line with both all and ios, a comment
        // and an iOS-only line.
        val s = "appId: a\n---\nrunFlow(\"c.flow\")\nrunFlow(Android: \"a.flow\")\nrunFlow(all: \"x.flow\", ios: \"i.flow\")\n# note\nrunFlow(ios: \"i.flow\")\n"
        // For Android the iOS-only line goes with its line break, the ios argument is cut from the
        // mixed line, and the match on Android ignores case.
        val android = "appId: a\n---\nrunFlow(\"c.flow\")\nrunFlow(Android: \"a.flow\")\nrunFlow(all: \"x.flow\")\n# note\n"
        assertEquals(android, r.filterForPlatform(s, ANDROID))
        assertEquals(s, r.commandsFrom(s, 0))
        val l = "x: 1\n---\n  launchApp\n\n tap(\"A\")"
        // Starting at the first command returns the script unchanged, indentation and blank line
        // included.
        assertEquals(l, r.commandsFrom(l, 2))
        // A script with no header is trimmed to the command at the start line.
        assertEquals("tap(\"A\")", r.commandsFrom(" \ntap(\"A\") ", 1))
        // A blank script still gets a stopApp line.
        assertEquals("stopApp\n", r.withStopApp(" \n"))
    }
}

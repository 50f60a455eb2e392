/*
 * Unit-level checks of helpers and storage rules, run on the launcher test base for its context,
 * store and stub server. Areas covered: cover and news art, relative ages, and popup placement.
 * Also covered: lenient JSON parsing, profile and settings storage, options.txt rewriting,
 * installer version checks and hash-checked downloads.
 */
package gg.torvidor.client

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import java.io.File
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class RulesTest : LauncherTest() {
    @Test fun coverAndNewsArtAndAges() {
        assertEquals(R.drawable.art_cover_26_3, coverFor(null))
        assertEquals(R.drawable.art_cover_26_3, coverFor("26.3.1"))
        assertEquals(R.drawable.art_cover_26_1, coverFor("26.1"))
        // "26.30" starts with "26.3" yet gets the snapshot art, so versions are not matched by
        // plain prefix.
        assertEquals(R.drawable.art_cover_snapshot, coverFor("26.30"))
        assertEquals(newsFallback("n1"), newsFallback("n1"))
        // The same id always gives the same art, and thirty ids spread over exactly three arts.
        assertEquals(3, (1..30).map { newsFallback("n$it") }.toSet().size)
        // 7300 s is just over two hours and shows as 2 h ago. 100000 s, about 28 h, shows as
        // yesterday. A time 600 s in the future shows as just now.
        assertEquals("2 h ago", relativeTime(Instant.now().minusSeconds(7300).toString()))
        assertEquals("yesterday", relativeTime(Instant.now().minusSeconds(100_000).toString()))
        assertEquals("just now", relativeTime(Instant.now().plusSeconds(600).toString()))
        // Older or unparsable input comes back as its first ten characters, which for a timestamp
        // is the date in the input's own offset.
        assertEquals("2020-01-02", relativeTime("2020-01-02T03:04:05+02:00"))
        assertEquals("not a date", relativeTime("not a date at all"))
    }

    @Test fun popupsGoBelowFlipAboveAndStayInTheWindow() {
        fun place(anchor: IntRect, popup: IntSize, alignEnd: Boolean = false) =
            AnchorBelow(alignEnd, 4, 8).calculatePosition(anchor, IntSize(400, 800), LayoutDirection.Ltr, popup)
        // The window is 400 by 800, and the results fit a 4 px gap below the anchor and an 8 px
        // edge margin. Below the anchor is 60 + 4 = 64. A 300 px popup under an anchor ending at
        // 740 would pass 800, so it goes above, at 700 - 4 - 300 = 396. End-aligned, 120 - 200 =
        // -80 is pulled in to 8, and 392 - 200 = 192.
        assertEquals(IntOffset(20, 64), place(IntRect(20, 20, 120, 60), IntSize(200, 300)))
        assertEquals(IntOffset(20, 396), place(IntRect(20, 700, 120, 740), IntSize(200, 300)))
        assertEquals(IntOffset(8, 64), place(IntRect(20, 20, 120, 60), IntSize(200, 300), alignEnd = true))
        assertEquals(IntOffset(192, 64), place(IntRect(300, 20, 392, 60), IntSize(200, 300), alignEnd = true))
    }

    @Test fun parsersFallBackAsTheServerAllows() {
        // A slot of "null" falls back to the kind's slot, a null description becomes "", and
        // asset_url is not used as a preview.
        val cape = Cosmetic.parse(JSONObject("""{"id":"a","kind":"animated_cape","slot":"null","asset_url":"x.gif","description":null}"""))
        assertEquals("cape", cape.slot)
        assertNull(cape.previewUrl)
        assertEquals("", cape.description)
        // An empty preview_url falls through to texture_url.
        assertEquals("t.png", Cosmetic.parse(JSONObject("""{"kind":"hat","preview_url":"","texture_url":"t.png"}""")).previewUrl)
        val me = Me.parse(JSONObject("""{"avatar_url_small":"","avatar_url":"null","minecraft":[{"uuid":"u","name":"n"}],
            "minecraft_accounts":[{"uuid":"u2","name":"n2"}]}"""))
        assertNull(me.avatarUrl)
        // minecraft_accounts wins over minecraft, and avatars given as "" or "null" both read as
        // null.
        assertEquals(listOf("u2" to "n2"), me.minecraft)
        // owned accepts strings and objects with a non-empty id, drops blanks and numbers, and
        // merges the repeated "a". equipped drops "null" and "".
        val mine = MyCosmetics.parse(JSONObject("""{"owned":["a",{"id":"b"},{"id":""},3,"a"],"equipped":{"cape":"a","hat":"null","back":""}}"""))
        assertEquals(setOf("a", "b"), mine.owned)
        assertEquals(mapOf("cape" to "a"), mine.equipped)
    }

    @Test fun storeFallsBackToTheDefaultProfileAndKeepsSettings() {
        assertEquals(listOf(Profile("default", "Seer", null)), store.profiles())
        context.getSharedPreferences("seer_settings", 0).edit().putString("profiles", """[{"id":"a","name":"A"},{"id":"b"}]""").commit()
        // A single stored entry without a name makes the whole list fall back to the default
        // profile.
        assertEquals("default", store.profiles().single().id)
        store.saveProfiles(listOf(Profile("a", "A", "26.2", 5), Profile("b", "B", null)))
        assertEquals(listOf(Profile("a", "A", "26.2", 5), Profile("b", "B", null)), store.profiles())
        store.saveSettings(Settings(renderDistance = 20, selectedProfile = "b"))
        assertEquals(Settings(renderDistance = 20, selectedProfile = "b"), store.settings())
    }

    @Test fun optionsKeepOtherLinesAndReplaceRenderDistanceAndGuiScale() {
        val installer = Installer(context)
        installer.writeOptions(8, 2)
        val options = File(installer.gameDir, "options.txt")
        // A new file gets the default lines plus the two given values.
        assertEquals(listOf("simulationDistance:6", "maxFps:60", "tutorialStep:none", "renderDistance:8", "guiScale:2"), options.readLines())
        options.writeText("lang:de_de\nrenderDistance:8\nguiScale:2\n")
        installer.writeOptions(16, 0)
        // An existing file keeps its other lines, has the two values replaced in place, and gains
        // no defaults.
        assertEquals(listOf("lang:de_de", "renderDistance:16", "guiScale:0"), options.readLines())
    }

    @Test fun installerOffersTheAndroidReleasesAndChecksItsCachedVersion() {
        val installer = Installer(context)
        assertEquals(listOf("26.3", "26.2", "26.1"), installer.supportedVersions())
        server.filesDown = true
        // A cached version file whose asset index id contains ".." must be refused. The files are
        // down, so the message shows the error came from the cache.
        File(installer.versionDir("26.2").apply { mkdirs() }, "26.2.json").writeText("""{"assetIndex":{"id":"../26","sha1":"","url":""}}""")
        assertEquals("bad asset index id", assertThrows(IOException::class.java) { runBlocking { installer.install("26.2") {} } }.message)
        // 26.1 has no cached file, so the install has to reach the host, which is down.
        assertEquals("piston-meta 503", assertThrows(IOException::class.java) { runBlocking { installer.install("26.1") {} } }.message)
        server.stop()
        assertEquals(listOf("26.3"), installer.supportedVersions())
    }

    @Test fun downloadsAreHashCheckedAndRetriedUnlessRefused() {
        val entry = JSONObject(Http.get(Installer.VERSION_MANIFEST).body).getJSONArray("versions").getJSONObject(0)
        val dest = File(context.cacheDir, "v.json")
        var counted = 0L
        Http.download(entry.getString("url"), dest, entry.getString("sha1")) { counted += it }
        assertEquals(entry.getString("sha1"), Http.sha1(dest))
        assertEquals(dest.length(), counted)
        dest.delete()
        counted = 0
        val e = assertThrows(IOException::class.java) { Http.download(entry.getString("url"), dest, "0".repeat(40)) { counted += it } }
        assertEquals("SHA-1 mismatch", e.message!!.substringBefore(" for"))
        // On a hash mismatch no progress is reported, and neither the file nor its .part copy is
        // left behind.
        assertEquals(0L, counted)
        assertFalse(dest.exists() || File("${dest.path}.part").exists())
        val started = System.currentTimeMillis()
        // A request the server turns away fails within a second, so no retry delay is spent on it.
        assertThrows(IOException::class.java) { Http.download("https://piston-meta.mojang.com/missing", dest, null) }
        assert(System.currentTimeMillis() - started < 1000)
    }
}

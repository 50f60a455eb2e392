/*
 * The launcher's main window (LauncherActivity and its tabs), plus the helpers that choose bundled
 * artwork for the version cover and news cards and format timestamps as short relative ages.
 */
package gg.torvidor.client

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import java.io.File
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Per-version cover art, one per release line.
// Matches on the game version: exact "26.x" or a "26.x." prefix selects that line.
fun coverFor(mc: String?) = when {
    mc == null -> R.drawable.art_cover_26_3
    // Requiring the "." after the line number keeps "26.30" from matching 26.3; such versions fall
    // through to the snapshot art.
    mc.startsWith("26.3.") || mc == "26.3" -> R.drawable.art_cover_26_3
    mc.startsWith("26.2.") || mc == "26.2" -> R.drawable.art_cover_26_2
    mc.startsWith("26.1.") || mc == "26.1" -> R.drawable.art_cover_26_1
    else -> R.drawable.art_cover_snapshot
}


/** The shipped news card art. */
private val NEWS_ART = intArrayOf(R.drawable.art_news_1, R.drawable.art_news_2, R.drawable.art_news_3)

/** 32-bit FNV-1a hash of [s]. */
private fun artHash(s: String): Long {
    var h = 2166136261L
    for (c in s) {
        // Masking to 32 bits after each multiply keeps h within 0..0xffffffff, so the Long never
        // overflows and the hash is never negative.
        h = ((h xor c.code.toLong()) * 16777619L) and 0xffffffffL
    }
    return h
}

/** Deterministic fallback art: the same news id always maps to the same bundled card. */
fun newsFallback(id: String): Int {
    // The non-negative hash modulo 3 always gives an index from 0 to 2.
    return NEWS_ART[(artHash(id) % NEWS_ART.size).toInt()]
}

/** Short human-readable age of an ISO-8601 timestamp; falls back to its date part. */
fun relativeTime(iso: String): String {
    val instant = runCatching { OffsetDateTime.parse(iso).toInstant() }.getOrNull()
        ?: runCatching { Instant.parse(iso) }.getOrNull() ?: return iso.take(10)
    // A future timestamp gives negative secs and shows as "just now". For example, 7200 s shows "2
    // h ago" and 100000 s shows "yesterday".
    val secs = (System.currentTimeMillis() - instant.toEpochMilli()) / 1000
    return when {
        secs < 60 -> "just now"
        secs < 3600 -> "${secs / 60} min ago"
        secs < 86400 -> "${secs / 3600} h ago"
        secs < 2 * 86400 -> "yesterday"
        secs < 30 * 86400 -> "${secs / 86400} days ago"
        else -> iso.take(10)
    }
}

/** The launcher's main window: Seer sign-in, then the tabs of [Tab]. */
class LauncherActivity : ComponentActivity() {
    val store by lazy { Store(this) }
    val installer by lazy { Installer(this) }
    val api by lazy { SeerApi(store) { runOnUiThread { onSeerSignedOut() } } }

    /** A preview build launches the game without a handoff code. */
    val preview = false

    private val signedIn = mutableStateOf(false)
    private val me = mutableStateOf<Me?>(null)
    private val friends = mutableStateOf<FriendsSnapshot?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        signedIn.value = store.seerSession() != null
        setContent { OnCreateContent(this)() }
    }

    /** Forgets the Seer session and returns to sign-in. */
    fun onSeerSignedOut() {
        store.saveSeerSession(null)
        me.value = null
        friends.value = null
        signedIn.value = false
    }

    @Composable
    fun Root() {
        MaterialTheme(darkColorScheme(primary = Seer.primary, background = Seer.Bg, surface = Seer.panel)) {
            CompositionLocalProvider(
                LocalTextStyle provides TextStyle(fontFamily = SeerFont, color = Seer.Text),
                LocalContentColor provides Seer.Text,
            ) {
                Box(Modifier.fillMaxSize().background(Seer.Bg)) {
                    if (signedIn.value) MainWindow() else AuthScreen { me.value = it; signedIn.value = true }
                }
            }
        }
    }

    @Composable
    private fun AuthScreen(onSignedIn: (Me) -> Unit) {
        val email = remember { mutableStateOf("") }
        val password = remember { mutableStateOf("") }
        val needCode = remember { mutableStateOf(false) }
        val code = remember { mutableStateOf("") }
        val error = remember { mutableStateOf<String?>(null) }
        val busy = remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Column(
                Modifier.widthIn(max = 380.dp).fillMaxWidth().popIn().clip(Seer.card).background(Seer.panel).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Image(painterResource(R.drawable.seer_logo), "Seer", Modifier.size(56.dp).align(Alignment.CenterHorizontally))
                ViewTitle("Sign in to Seer")
                SeerTextField(email.value, { email.value = it }, "Email", Modifier.fillMaxWidth())
                SeerTextField(password.value, { password.value = it }, "Password", Modifier.fillMaxWidth(), password = true)
                if (needCode.value) {
                    Text("Enter the code from your authenticator app.", color = Seer.muted, fontSize = 13.sp)
                    SeerTextField(code.value, { code.value = it }, "Code", Modifier.fillMaxWidth())
                }
                error.value?.let { ErrorBox(it) }
                SeerButton("Sign in", {
                    busy.value = true
                    error.value = null
                    scope.launch(block = AuthScreenSubmit(onSignedIn, this@LauncherActivity, email, password, needCode, code, error, busy))
                }, Modifier.fillMaxWidth(), loading = busy.value)
            }
        }
    }

    @Composable
    private fun MainWindow() {
        val tab = remember { mutableStateOf(Tab.Home) }
        val account = remember { mutableStateOf(store.account()) }
        val accountsOpen = remember { mutableStateOf(false) }
        val menuOpen = remember { mutableStateOf(false) }
        LaunchedEffect(Unit) {
            if (me.value == null) runCatching { me.value = withContext(Dispatchers.IO) { api.me() } }
        }
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().background(Seer.Chrome).padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(painterResource(R.drawable.seer_logo), "Seer", Modifier.size(24.dp))
                Spacer(Modifier.width(8.dp))
                for (t in Tab.entries) {
                    Row(
                        Modifier.clip(Seer.ctl).background(if (t == tab.value) Seer.raised else Color.Transparent)
                            .clickable { tab.value = t }.padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SeerIcon(t.icon, 16.dp, tint = if (t == tab.value) Seer.primary else Seer.muted)
                        Spacer(Modifier.width(6.dp))
                        Text(t.label, fontSize = 14.sp)
                    }
                }
                Spacer(Modifier.weight(1f))
                Box {
                    Row(
                        Modifier.clip(Seer.ctl).clickable { menuOpen.value = true }.padding(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        account.value?.let { TopBarAccountHead(it) } ?: SeerAvatar(me.value?.displayName ?: "?", me.value?.avatarUrl, 20.dp)
                        Spacer(Modifier.width(6.dp))
                        Text(me.value?.displayName ?: "Account", fontSize = 13.sp)
                    }
                    SeerPopupMenu(menuOpen, alignEnd = true) {
                        AccountMenuContent(account.value, { accountsOpen.value = true }, this@LauncherActivity, me, menuOpen)(this)
                    }
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (tab.value) {
                    Tab.Home -> HomeTab(account, { accountsOpen.value = true })
                    Tab.Friends -> FriendsTab()
                    Tab.Cosmetics -> CosmeticsTab()
                    Tab.Settings -> SettingsTab()
                }
            }
        }
        if (accountsOpen.value) AccountDialog(account) { accountsOpen.value = false }
    }

    /** The linked game account, with the two ways to link one. */
    @Composable
    private fun AccountDialog(account: MutableState<Account?>, onDismiss: () -> Unit) {
        val error = remember { mutableStateOf<String?>(null) }
        val status = remember { mutableStateOf<String?>(null) }
        val busy = remember { mutableStateOf(false) }
        val request = remember { mutableStateOf<MsAuth.AuthRequest?>(null) }
        val client = remember { mutableStateOf<MicrosoftWebViewClient?>(null) }
        val loading = remember { mutableStateOf(false) }
        val deviceCode = remember { mutableStateOf<MsAuth.DeviceCode?>(null) }
        val scope = rememberCoroutineScope()
        val onLinked: (Account) -> Unit = { account.value = it }
        SeerModal("Minecraft accounts", onDismiss, {
            val linked = account.value
            if (linked == null) SeerModalNote("No Minecraft account is linked yet.")(this)
            else Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                TopBarAccountHead(linked)
                Text(linked.name, Modifier.weight(1f), fontSize = 14.sp)
                SeerButton("Remove", { store.signOut(); account.value = null }, variant = BtnVariant.Ghost, btnSize = BtnSize.Sm)
            }
            deviceCode.value?.let { SeerModalNote("Open ${MsAuth.prefilledUri(it)} and enter the code ${it.userCode}.")(this) }
            val web = client.value
            val url = request.value?.url
            if (web != null && url != null) {
                AndroidView({ WebView(it).apply { settings.javaScriptEnabled = true; webViewClient = web; loadUrl(url) } },
                    Modifier.fillMaxWidth().height(380.dp))
                if (loading.value) SeerModalNote("Loading…")(this)
            }
            status.value?.let { SeerModalNote(it)(this) }
            error.value?.let { ErrorBox(it) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SeerButton("Sign in with browser",
                    BrowserSignInAction(error, status, busy, scope, request, onLinked, this@LauncherActivity, client, loading),
                    btnSize = BtnSize.Sm, enabled = !busy.value)
                SeerButton("Use a code",
                    DeviceCodeSignInAction(error, status, scope, busy, onLinked, this@LauncherActivity, deviceCode, request, client),
                    variant = BtnVariant.Secondary, btnSize = BtnSize.Sm, enabled = !busy.value)
            }
        }) { AccountDialogButtons(onDismiss)(this) }
    }

    @Composable
    private fun HomeTab(account: MutableState<Account?>, openAccounts: () -> Unit) {
        val profiles = remember { mutableStateOf(store.profiles()) }
        val settings = remember { mutableStateOf(store.settings()) }
        val versions = remember { mutableStateOf(listOf(BuildConfig.MC_VERSION)) }
        val installed = remember { mutableStateOf(emptyList<String>()) }
        val news = remember { mutableStateOf(emptyList<NewsItem>()) }
        val busy = remember { mutableStateOf(false) }
        val status = remember { mutableStateOf<String?>(null) }
        val progress = remember { mutableStateOf<Installer.Progress?>(null) }
        val error = remember { mutableStateOf<String?>(null) }
        val editing = remember { mutableStateOf<Profile?>(null) }
        val editName = remember { mutableStateOf("") }
        val scope = rememberCoroutineScope()
        LaunchedEffect(Unit) {
            news.value = withContext(Dispatchers.IO) { homeTabNews() }
            versions.value = withContext(Dispatchers.IO) { homeTabSupportedVersions() }
            installed.value = versions.value.filter { installer.resourcesDir(it).isDirectory }
        }
        LaunchedEffect(editing.value?.id) { editName.value = editing.value?.name ?: "" }
        val selected = profiles.value.firstOrNull { it.id == settings.value.selectedProfile } ?: profiles.value.first()
        val mc = selected.minecraftVersion ?: versions.value.firstOrNull() ?: BuildConfig.MC_VERSION
        LazyColumn(
            Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp),
            content = HomeTabContent(openAccounts, account.value, profiles, versions, this, selected, mc, scope,
                { account.value = it }, busy, status, progress, error, settings, editing, news, installed, editName),
        )
    }

    /** The Launchpad's card: cover, profile and version picker, Launch with its progress. */
    @Composable
    fun HeroCard(
        selected: Profile, mc: String, profiles: List<Profile>, versions: List<String>, busy: Boolean, status: String?,
        progress: Installer.Progress?, error: String?, onPlay: () -> Unit, onSelectProfile: (Profile) -> Unit,
        onVersionChange: (String?) -> Unit, onEditProfile: () -> Unit, onNewProfile: () -> Unit,
    ) {
        val menuOpen = remember { mutableStateOf(false) }
        Column(Modifier.fillMaxWidth().popIn().clip(Seer.card).background(Seer.panel)) {
            Image(painterResource(coverFor(selected.minecraftVersion ?: versions.firstOrNull())), null,
                Modifier.fillMaxWidth().height(170.dp), contentScale = ContentScale.Crop)
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Box {
                    Row(
                        Modifier.fillMaxWidth().clip(Seer.ctl).background(Seer.raised).clickable { menuOpen.value = true }.padding(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        LaunchCover(selected, versions)
                        Column(Modifier.weight(1f)) {
                            Text(selected.name, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            Text("Minecraft $mc", color = Seer.muted, fontSize = 12.sp)
                        }
                        SeerIcon("chevron-down", 14.dp, tint = Seer.muted)
                    }
                    SeerPopupMenu(menuOpen) {
                        with(SeerDropdownContent(selected, versions, onVersionChange, profiles, onEditProfile, onNewProfile, menuOpen, onSelectProfile)) { Content() }
                    }
                }
                progress?.let { p ->
                    ProgressLine(p)
                    LinearProgressIndicator({ if (p.total > 0) p.done.toFloat() / p.total else 0f }, Modifier.fillMaxWidth(), color = Seer.primary)
                }
                status?.let { Text(it, color = Seer.muted, fontSize = 13.sp) }
                error?.let { ErrorBox(it) }
                SeerButton("Launch", onPlay, Modifier.fillMaxWidth(), btnSize = BtnSize.Lg, icon = "play", loading = busy)
            }
        }
    }

    @Composable
    fun NewsCard(item: NewsItem) {
        Column(
            Modifier.fillMaxWidth().fadeIn().clip(Seer.card).background(Seer.panel).clickable(item.linkUrl != null) {
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.linkUrl))) }
            },
        ) {
            val art = Modifier.fillMaxWidth().height(140.dp)
            if (item.imageUrl != null) AsyncImage(item.imageUrl, null, art, contentScale = ContentScale.Crop)
            else Image(painterResource(newsFallback(item.id)), null, art, contentScale = ContentScale.Crop)
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(item.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(item.summary, color = Seer.muted, fontSize = 13.sp, maxLines = 3)
                Text(relativeTime(item.publishedAt), color = Seer.subtle, fontSize = 12.sp)
            }
        }
    }

    /** Starts the game window with the launch arguments and the settings it reads. */
    fun startGame(account: Account, version: String, assetIndex: String, handoffCode: String?, uiMode: String) {
        val args = arrayOf(
            "--username", account.name, "--uuid", account.uuid, "--accessToken", account.mcAccessToken,
            "--version", version, "--gameDir", installer.gameDir.path, "--assetsDir", installer.assetsDir.path,
            "--assetIndex", assetIndex,
        )
        startActivity(
            Intent(this, GameActivity::class.java)
                .putExtra(GameActivity.EXTRA_ARGS, args)
                .putExtra(GameActivity.EXTRA_RESOURCES, installer.resourcesDir(version).path)
                .putExtra(GameActivity.EXTRA_API_BASE, BuildConfig.API_BASE)
                .putExtra(GameActivity.EXTRA_HANDOFF, handoffCode)
                .putExtra(GameActivity.EXTRA_UI, uiMode),
        )
    }

    @Composable
    private fun FriendsTab() {
        val tab = remember { mutableStateOf("friends") }
        val query = remember { mutableStateOf("") }
        val name = remember { mutableStateOf("") }
        val adding = remember { mutableStateOf(false) }
        val msg = remember { mutableStateOf<String?>(null) }
        val error = remember { mutableStateOf<String?>(null) }
        val addError = remember { mutableStateOf<String?>(null) }
        val confirmRemove = remember { mutableStateOf<Friend?>(null) }
        val loaded = remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        LaunchedEffect(Unit) {
            try { reloadFriends() } catch (e: Exception) { error.value = e.message }
            loaded.value = true
        }
        LazyColumn(
            Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp),
            content = FriendsListContent(friends.value ?: FriendsSnapshot(emptyList(), emptyList(), emptyList()),
                tab, query, name, adding, msg, scope, this, error, confirmRemove, loaded, addError),
        )
        confirmRemove.value?.let { friend ->
            SeerModal("Remove friend?", { confirmRemove.value = null }, {
                SeerModalNote("${friend.name} will be removed from your friends.")(this)
            }) {
                SeerButton("Cancel", { confirmRemove.value = null }, variant = BtnVariant.Ghost)
                SeerButton("Remove", {
                    confirmRemove.value = null
                    scope.launch { friendsTabAct({ api.removeFriend(friend.userId) }, error) }
                }, variant = BtnVariant.Danger)
            }
        }
    }

    /** Reloads the friends snapshot from Seer. */
    suspend fun reloadFriends() {
        friends.value = withContext(Dispatchers.IO) { api.friends() }
    }

    @Composable
    fun RequestRow(title: String, subtitle: String, actionContent: @Composable () -> Unit) {
        ListRow {
            SeerAvatar(title, null, 32.dp)
            Column(Modifier.weight(1f)) {
                Text(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(subtitle, color = Seer.muted, fontSize = 12.sp)
            }
            actionContent()
        }
    }

    /** A friend with their status and server, and a menu to remove them. */
    @Composable
    fun FriendRow(friend: Friend, actionContent: () -> Unit) {
        val open = remember { mutableStateOf(false) }
        ListRow {
            SeerAvatar(friend.name, friend.avatarUrl, 32.dp)
            Column(Modifier.weight(1f)) {
                Text(friend.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    listOfNotNull(friend.status.replace('_', ' ').replaceFirstChar { it.uppercase() }, friend.server).joinToString(" · "),
                    color = if (friend.status == "offline") Seer.subtle else Seer.success, fontSize = 12.sp,
                )
            }
            Box {
                SeerIconButton("more", { open.value = true })
                SeerPopupMenu(open, alignEnd = true) { FriendRowMenuContent(actionContent, open)(this) }
            }
        }
    }

    @Composable
    private fun CosmeticsTab() {
        val catalog = remember { mutableStateOf(emptyList<Cosmetic>()) }
        val mine = remember { mutableStateOf<MyCosmetics?>(null) }
        val busy = remember { mutableStateOf(false) }
        val error = remember { mutableStateOf<String?>(null) }
        val scope = rememberCoroutineScope()
        LaunchedEffect(Unit) {
            try {
                catalog.value = withContext(Dispatchers.IO) { loadCosmeticsCatalog() }
                mine.value = withContext(Dispatchers.IO) { loadMyCosmetics() }
            } catch (e: Exception) {
                error.value = e.message
            }
        }
        Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            ViewTitle("Cosmetics")
            error.value?.let { ErrorBox(it) }
            val items = catalog.value
            val m = mine.value ?: MyCosmetics(emptySet(), emptyMap())
            LazyVerticalGrid(GridCells.Adaptive(150.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                items(items.size, LockerTabKeyLookup({ it.id }, items), LockerTabSpanLookup({ GridItemSpan(1) }, items),
                    LockerItemContentType(LockerTabDefaultContentType, items)) {
                    LockerItemContent(items, m, scope, this@LauncherActivity, busy, error, mine)(this, it)
                }
            }
        }
    }

    @Composable
    private fun SettingsTab() {
        val settings = remember { mutableStateOf(store.settings()) }
        fun update(s: Settings) {
            settings.value = s
            store.saveSettings(s)
            store.setOptionsDirty(true)
        }
        val dir = remember { File(installer.gameDir, "shaderpacks") }
        val packs = remember { mutableStateOf(listPacks(dir)) }
        val error = remember { mutableStateOf<String?>(null) }
        val scope = rememberCoroutineScope()
        val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) scope.launch { importShaderPackAndRefresh(this@LauncherActivity, dir, uri, error, packs) }
        }
        val s = settings.value
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            ViewTitle("Settings")
            Stepper("Render distance: ${s.renderDistance} chunks", s.renderDistance, 2..32) { update(s.copy(renderDistance = it)) }
            Stepper("GUI scale: ${if (s.guiScale == 0) "Auto" else s.guiScale}", s.guiScale, 0..6) { update(s.copy(guiScale = it)) }
            Text("Interface", fontSize = 14.sp)
            SeerTabs(s.uiMode, listOf("seer" to "Seer", "vanilla" to "Vanilla"), { update(s.copy(uiMode = it)) }, Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            Text("Shader packs", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            ShaderPacksSectionContent(picker, packs, this@LauncherActivity, dir, error)
        }
    }

    @Composable
    private fun Stepper(text: String, value: Int, range: IntRange, onChange: (Int) -> Unit) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text, Modifier.weight(1f), fontSize = 14.sp)
            SeerIconButton("minus", { if (value > range.first) onChange(value - 1) })
            SeerIconButton("plus", { if (value < range.last) onChange(value + 1) })
        }
    }

    /** The picked document's display name, or the last part of its path. */
    fun displayName(uri: Uri): String? =
        runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment

    /** The shader packs in [dir], by name. */
    fun listPacks(dir: File): List<File> = dir.listFiles()?.sortedWith(PackNameComparator()) ?: emptyList()

    companion object {
        /** Links a game account in the browser: the sign-in page in a WebView, its redirect caught by MicrosoftWebViewClient. */
        fun signInWithBrowser(
            error: MutableState<String?>, status: MutableState<String?>, busy: MutableState<Boolean>, scope: CoroutineScope,
            request: MutableState<MsAuth.AuthRequest?>, onLinked: (Account) -> Unit, activity: LauncherActivity,
            client: MutableState<MicrosoftWebViewClient?>, loading: MutableState<Boolean>,
        ) {
            error.value = null
            val req = try { MsAuth.authRequest() } catch (e: MsAuth.AuthException) { error.value = e.message; return }
            request.value = req
            client.value = MicrosoftWebViewClient(req,
                onError = { error.value = it; client.value = null },
                onCode = { code ->
                    client.value = null
                    busy.value = true
                    status.value = "Linking your account…"
                    scope.launch { activity.finishMicrosoftSignIn(code, req, error, status, busy, onLinked) }
                },
                onCancel = { client.value = null; error.value = "Sign-in was cancelled." },
                loading)
        }

        /** Links a game account with a device code that the user enters on another device. */
        fun signInWithDeviceCode(
            error: MutableState<String?>, status: MutableState<String?>, scope: CoroutineScope, busy: MutableState<Boolean>,
            onLinked: (Account) -> Unit, activity: LauncherActivity, deviceCode: MutableState<MsAuth.DeviceCode?>,
            request: MutableState<MsAuth.AuthRequest?>, client: MutableState<MicrosoftWebViewClient?>,
        ) {
            error.value = null
            busy.value = true
            client.value = null
            request.value = null
            scope.launch {
                try {
                    val code = withContext(Dispatchers.IO) { MsAuth.requestDeviceCode() }
                    deviceCode.value = code
                    status.value = "Waiting for you to sign in…"
                    val tokens = withContext(Dispatchers.IO) { MsAuth.pollForToken(code) }
                    status.value = "Linking your account…"
                    val account = withContext(Dispatchers.IO) { MsAuth.completeLogin(tokens) }
                    activity.store.saveAccount(account)
                    onLinked(account)
                } catch (e: Exception) {
                    error.value = e.message ?: e.toString()
                } finally {
                    busy.value = false
                    status.value = null
                    deviceCode.value = null
                }
            }
        }

        /** The Launchpad: the hero card and the news, or the profile screen while one is edited. */
        fun homeTabContent(
            openAccounts: () -> Unit, account: Account?, profiles: MutableState<List<Profile>>, versions: MutableState<List<String>>,
            activity: LauncherActivity, profile: Profile, mc: String, scope: CoroutineScope, onAccountChange: (Account) -> Unit,
            busy: MutableState<Boolean>, status: MutableState<String?>, progress: MutableState<Installer.Progress?>,
            error: MutableState<String?>, settings: MutableState<Settings>, editing: MutableState<Profile?>,
            newsState: MutableState<List<NewsItem>>, installed: MutableState<List<String>>, editName: MutableState<String>,
            list: LazyListScope,
        ) {
            val edited = editing.value
            if (edited != null) {
                list.item { ProfileScreen(activity, edited, profiles, versions.value, installed.value, busy.value,
                    progress.value, editing, editName, settings) }
                return
            }
            list.item {
                HomeTabHeroItem(activity, profile, mc, scope, account, { if (it == null) openAccounts() else onAccountChange(it) },
                    profiles, versions, busy, status, progress, error, settings, editing)(this)
            }
            val news = newsState.value
            list.items(news.size, ItemKeyAt({ (it as NewsItem).id }, news), ItemContentTypeAt(NullContentType, news)) {
                NewsItemContent(news, activity)(this, it)
            }
        }

        @Composable
        private fun ProfileScreen(
            activity: LauncherActivity, edited: Profile, profiles: MutableState<List<Profile>>, versions: List<String>,
            installed: List<String>, busy: Boolean, progress: Installer.Progress?, editing: MutableState<Profile?>,
            name: MutableState<String>, settings: MutableState<Settings>,
        ) {
            val exists = profiles.value.any { it.id == edited.id }
            val onBack = { editing.value = null }
            val onName: (String) -> Unit = { name.value = it }
            val onVersion: (String) -> Unit = { editing.value = edited.copy(minecraftVersion = it.ifEmpty { null }) }
            val onSave = {
                val p = edited.copy(name = name.value.trim())
                profiles.value = if (exists) profiles.value.map { if (it.id == p.id) p else it } else profiles.value + p
                activity.store.saveProfiles(profiles.value)
                settings.value = settings.value.copy(selectedProfile = p.id)
                activity.store.saveSettings(settings.value)
                editing.value = null
            }
            val onDelete = {
                activity.store.saveProfiles(profiles.value.filter { it.id != edited.id })
                profiles.value = activity.store.profiles()
                editing.value = null
            }
            val label = if (exists) "Save" else "Create profile"
            val subtitle = edited.lastPlayed.takeIf { it > 0 }?.let { "Last played " + relativeTime(Instant.ofEpochSecond(it).toString()) }
            if (subtitle == null) {
                ProfileScreenContent(activity, edited, name.value, versions, installed, busy, label, progress,
                    onBack, onName, onVersion, onSave, onDelete, 0, 0)()
            } else {
                ProfileScreenContentWithSubtitle(activity, edited, name.value, versions, installed, busy, label, progress, subtitle,
                    onBack, onName, onVersion, onSave, onDelete, 0, 0)()
            }
        }

        @Composable
        fun profileScreenContent(
            activity: LauncherActivity, profile: Profile, name: String, versions: List<String>, installed: List<String>, busy: Boolean,
            label: String, progress: Installer.Progress?, onBack: () -> Unit, onName: (String) -> Unit,
            onVersion: (String) -> Unit, onSave: () -> Unit, onDelete: () -> Unit, value0: Int, value1: Int,
        ) = profileScreenContentWithSubtitle(activity, profile, name, versions, installed, busy, label, progress, null,
            onBack, onName, onVersion, onSave, onDelete, value0, value1)

        /**
         * The profile screen: [name] is the name being edited; [onVersion] gets "" for the latest
         * version. [value0] and [value1] are kept from the screen's earlier form and unused.
         */
        @Composable
        fun profileScreenContentWithSubtitle(
            activity: LauncherActivity, profile: Profile, name: String, versions: List<String>, installed: List<String>, busy: Boolean,
            label: String, progress: Installer.Progress?, subtitle: String?, onBack: () -> Unit,
            onName: (String) -> Unit, onVersion: (String) -> Unit, onSave: () -> Unit, onDelete: () -> Unit,
            value0: Int, value1: Int,
        ) {
            Column(
                Modifier.fillMaxWidth().popIn().clip(Seer.card).background(Seer.panel).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    SeerIconButton("back", onBack)
                    LaunchCover(profile, installed)
                    Column {
                        ViewTitle(profile.name)
                        if (subtitle != null) Text(subtitle, color = Seer.muted, fontSize = 12.sp)
                    }
                }
                MenuLabel("Name")
                SeerTextField(name, onName, "Profile name", Modifier.fillMaxWidth())
                MenuLabel("Version")
                SeerMenuItem("Latest version", { onVersion("") }, subtitle = versions.firstOrNull(), selected = profile.minecraftVersion == null)
                for (v in versions) {
                    SeerMenuItem("Minecraft $v", { onVersion(v) }, subtitle = if (v in installed) "Installed" else null,
                        selected = profile.minecraftVersion == v)
                }
                progress?.let { ProgressLine(it) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SeerButton(label, onSave, enabled = !busy && name.isNotBlank())
                    SeerButton("Delete profile", onDelete, variant = BtnVariant.Danger, enabled = !busy)
                }
            }
        }

        /** Play: with no linked game account it asks for one, else it installs and starts the game. */
        fun homeTabPlay(
            scope: CoroutineScope, error: MutableState<String?>, busy: MutableState<Boolean>, account: Account?,
            activity: LauncherActivity, onAccountChange: (Account?) -> Unit, mc: String, status: MutableState<String?>,
            progress: MutableState<Installer.Progress?>, profiles: MutableState<List<Profile>>, selected: Profile,
            settings: MutableState<Settings>,
        ) {
            if (account == null) { onAccountChange(null); return }
            busy.value = true
            error.value = null
            scope.launch { activity.playHomeTab(account, onAccountChange, mc, status, progress, profiles, selected, settings, error, busy) }
        }

        /** The Friends tab's list: header, tabs, search, add friend, error, then the shown rows. */
        fun friendsListContent(
            snapshot: FriendsSnapshot, tab: MutableState<String>, query: MutableState<String>, name: MutableState<String>,
            adding: MutableState<Boolean>, msg: MutableState<String?>, scope: CoroutineScope, activity: LauncherActivity,
            error: MutableState<String?>, confirmRemove: MutableState<Friend?>, loaded: MutableState<Boolean>, addError: MutableState<String?>,
            list: LazyListScope,
        ) {
            list.item { FriendsTabCountHeader(snapshot)(this) }
            list.item { FriendsTabTabs(snapshot, tab)(this) }
            list.item { SeerTextField(query.value, { query.value = it }, "Search friends", Modifier.fillMaxWidth().padding(bottom = 8.dp)) }
            list.item { with(FriendsAddSection(scope, activity, name, adding, msg, addError)) { Content() } }
            list.item { with(FriendsErrorItem(error)) { Content() } }
            val q = query.value.trim()
            val shown = if (tab.value == "requests") {
                val incoming = snapshot.incoming.filter { it.name.contains(q, true) }
                val outgoing = snapshot.outgoing.filter { it.name.contains(q, true) }
                list.items(incoming.size, IncomingRequestKeyAt({ it.id }, incoming), IncomingRequestContentTypeAt(IncomingRequestContentType, incoming)) {
                    incomingRequestItem(it, incoming, activity, scope, error)
                }
                list.items(outgoing.size, SentRequestKeyAt({ it.id }, outgoing), SentRequestContentTypeAt(SentRequestContentType, outgoing)) {
                    sentRequestItem(it, outgoing, activity, scope, error)
                }
                incoming.size + outgoing.size
            } else {
                val friends = snapshot.friends.filter { (tab.value != "online" || it.status != "offline") && it.name.contains(q, true) }
                list.items(friends.size, FriendKeyAt({ it.userId }, friends), FriendContentTypeAt(FriendContentType, friends)) {
                    friendItem(it, friends, activity, confirmRemove)
                }
                friends.size
            }
            if (shown == 0 && loaded.value) list.item { FriendsTabEmptyState(snapshot, query, tab)(this) }
        }
    }
}

/** A row of the friends list: avatar, text and actions on a panel. */
@Composable
private fun ListRow(content: @Composable RowScope.() -> Unit) = Row(
    Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(Seer.ctl).background(Seer.panel).padding(horizontal = 12.dp, vertical = 10.dp),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.CenterVertically,
    content = content,
)

/** An install's stage and how much of it is done. */
@Composable
private fun ProgressLine(p: Installer.Progress) =
    Text("${p.stage} · ${p.done / 1024} of ${p.total / 1024} KB", color = Seer.muted, fontSize = 12.sp)

/** An incoming request's actions: accept or decline, then reload. */
@Composable
internal fun friendWantsContent(scope: CoroutineScope, activity: LauncherActivity, request: FriendRequest, errorState: MutableState<String?>) {
    SeerButton("Accept", { scope.launch { activity.friendsTabAct(AcceptFriendRequest(activity, request), errorState) } }, btnSize = BtnSize.Sm)
    SeerButton("Decline", {
        scope.launch { activity.friendsTabAct({ activity.api.friendAnswer(request.id, false) }, errorState) }
    }, variant = BtnVariant.Ghost, btnSize = BtnSize.Sm)
}

/** A sent request's action: cancel it, then reload. */
@Composable
internal fun friendRequestSentContent(scope: CoroutineScope, activity: LauncherActivity, request: FriendRequest, errorState: MutableState<String?>) {
    SeerButton("Cancel", {
        scope.launch { activity.friendsTabAct({ activity.api.cancelFriendRequest(request.id) }, errorState) }
    }, variant = BtnVariant.Ghost, btnSize = BtnSize.Sm)
}

/** Sends a friend request by username; "friends" when it made a friendship. */
internal fun addFriend(activity: LauncherActivity, name: String): String = activity.api.sendFriendRequest(name)

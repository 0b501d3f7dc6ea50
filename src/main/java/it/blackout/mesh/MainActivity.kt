package it.blackout.mesh

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.StatusBarManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.edit

/** Hosts the Compose UI, asks for permissions and starts the mesh engine. */
class MainActivity : ComponentActivity() {
    /** The screen's state; saved and restored across rotations. */
    lateinit var state: AppState

    // True while the system's PIN screen is open, so that onStart() does not
    // lock the app over it.
    private var askingCredential = false

    // What to run if the unlock succeeds.
    private var afterCredential: (() -> Unit)? = null

    // The lock fell due while the PIN screen was open: it applies only if the
    // PIN is not confirmed.
    private var lockIfNoAnswer = false

    // An "I'm safe" that waits for the app to be unlocked, and when it was asked for.
    private var afterUnlock: (() -> Unit)? = null
    private var afterUnlockAt = 0L

    private val credential = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        askingCredential = false
        // Either way the three fields are reset below, so the next request starts clean and an old
        // callback can never run twice.
        if (result.resultCode == RESULT_OK) afterCredential?.invoke() else {
            // Not confirmed: the lock that fell due meanwhile applies now.
            if (lockIfNoAnswer) state.locked = true
            credentialFailed?.invoke()
        }
        afterCredential = null
        credentialFailed = null
        lockIfNoAnswer = false
    }

    // What to run if the unlock is cancelled or fails.
    private var credentialFailed: (() -> Unit)? = null

    /**
     * Asks for the screen PIN or fingerprint and runs [ok] once it is confirmed.
     * If the phone has no screen lock there is nothing to ask, and [ok] runs
     * right away.
     */
    fun confirmCredential(
        title: String,
        no: () -> Unit = {},
        ok: () -> Unit,
    ) {
        val keyguard = getSystemService(KeyguardManager::class.java)
        // This returns null when the phone has no secure screen lock. Then ok runs at once, and
        // the failure callback is never called.
        val intent = keyguard.createConfirmDeviceCredentialIntent(
            title,
            null,
        ) ?: return ok()
        afterCredential = ok
        credentialFailed = no
        // Set before launching. onStart runs again when the PIN screen closes, before the result
        // arrives, and this flag keeps it from locking right then.
        askingCredential = true
        credential.launch(intent)
    }

    /** Blocks screenshots and screen recording while the app lock is on. */
    fun applySecure() {
        if (AppLock.enabled(this)) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    /** Turns the app lock on or off and applies it right away. */
    fun setAppLock(on: Boolean) {
        AppLock.set(this, on)
        state.lockOn = on
        applySecure()
        // Turning the lock on also removes notifications already showing.
        if (on) Notifier.hideShowing(this)
        MeshEngine.quietPass()
    }

    /** Locks the app now. */
    fun lockNow() {
        state.locked = true
        // While locked, messages go to the system notifications, not to banners.
        Notifier.onScreen = false
        Notifier.inApp = null
    }

    /** Unlocks the screen and shows new messages as in-app banners again. */
    fun unlocked() {
        state.locked = false
        Notifier.onScreen = true
        Notifier.inApp = { state.banner = it }
    }

    /**
     * Called once the person has unlocked the app; sends a waiting "I'm safe"
     * if it has not waited too long.
     */
    fun justUnlocked() {
        AppLock.left(false)
        unlocked()
        val waiting = afterUnlock
        afterUnlock = null
        state.waitingSafe = false
        // Both times come from elapsedRealtime, which keeps counting through sleep and ignores
        // changes to the wall clock.
        if (waiting != null && WaitingSafe.stillWanted(afterUnlockAt, SystemClock.elapsedRealtime())) waiting()
        else if (waiting != null) {
            toast("\u201cI'm safe\u201d wasn't sent: it waited too long for the unlock. Send it again if you still want to.")
        }
    }

    /** Drops the waiting "I'm safe". */
    fun dropWaiting() {
        afterUnlock = null
        state.waitingSafe = false
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        // Dark system bars on a transparent background (0), so the app draws
        // behind them.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(0),
            navigationBarStyle = SystemBarStyle.dark(0),
        )
        DebugTools.debugIntent(this, intent)
        prefs.edit { remove("stopped") }

        state = AppState(this)
        savedState?.let(state::restore)

        Notifier.setUp(this)
        OfflineMap.setUp(this)
        LocalAi.setUp(this)
        // These hooks point back at this activity. onDestroy clears them.
        MeshEngine.listener = refresh
        MeshService.onStop = { finishAndRemoveTask() }

        // A group already exists: start the engine. Permissions that were never
        // asked for are explained first, but only on a fresh start.
        if (state.group != null) {
            startStore()
            // Only permissions never asked for bring up the intro. Ones refused before go straight
            // to check(), and so does a recreated activity.
            val missing = wanted.any { !granted(it) && !asked(it) }
            if (missing && savedState == null) state.introPermissions = true else check()
        }

        // Erased entries handed over by the intent that started us.
        if (savedState == null) intent?.getStringArrayExtra(Wipe.ERASED)?.let { Wipe.erased = it.toList() }

        // Skipped on recreation, because the launching intent would otherwise be handled a second
        // time.
        if (savedState == null) handle(intent)

        val settings = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Not exported keeps other apps from sending to this receiver. System broadcasts still
            // arrive.
            registerReceiver(phoneSettings, settings, RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(phoneSettings, settings)
        }
        // The receiver reports only changes, so the current values are read once here.
        updatePhoneSettings()

        applySecure()
        setContent { MeshApp(state, this) }

        Buzz.view = window.decorView
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        state.save(out)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        DebugTools.debugIntent(this, intent)
        handle(intent)
    }

    /** Handles an invite link, a quick action or a tapped notification. */
    private fun handle(intent: Intent?) {
        intent ?: return
        deepLink(intent)

        val group = intent.getStringExtra(Actions.EXTRA_GROUP)

        // Quick actions only count once there is a group.
        if (state.group != null && intent.component?.className == Actions.ALIAS) {
            when (intent.action) {
                Actions.CHAT -> { showGroup(group); state.sheet = null; state.everyone = false; state.tab = 1 }
                Actions.HELP -> { showGroup(group); state.sheet = null; state.helpGroup = group; state.askHelp = true }
                Actions.PEOPLE -> { showGroup(group); state.sheet = null; state.tab = 3 }
                Actions.QUIET -> {
                    showGroup(group)
                    state.tab = 0
                    state.sheet = Sheet.Quiet
                }
                Actions.SAFE -> {
                    // The send waits for the engine through whenReady. If the engine never comes
                    // up, it is dropped without a message.
                    val sendSafe = { whenReady { checkIn(this, state, CheckIn.SAFE) } }
                    // Locked: send it once the app is unlocked.
                    if (state.locked) {
                        afterUnlock = sendSafe
                        // Noted with elapsedRealtime so that justUnlocked can measure how long the
                        // wait lasted.
                        afterUnlockAt = SystemClock.elapsedRealtime()
                        state.waitingSafe = true
                    } else sendSafe()
                }
            }
        }

        // Zero means there is no notification to cancel. Any other value is the id of the tapped
        // notification.
        intent.getIntExtra("notification", 0)
            .takeIf { it != 0 }
            ?.let(getSystemService(NotificationManager::class.java)::cancel)

        // Later calls to getIntent() see no extras, so a rotation or later read does not repeat
        // the action.
        setIntent(Intent()) // handle each intent only once
    }

    /** Offers to join the group in an invite link. */
    private fun deepLink(intent: Intent) {
        val link = intent.data?.toString()?.let(Groups::readInvite) ?: return
        // The invite is offered only when Invite.asks accepts it against the current group and any
        // pending invite.
        if (Invite.asks(link.code, state.group?.code, state.invite?.code)) state.invite = link
    }

    /** Switches to the group with this code, if it is on this phone. */
    fun showGroup(code: String?) {
        Groups.find(this, code)?.let { group ->
            if (group.code != state.group?.code) {
                // Switching only when the group differs avoids a needless switch and redraw.
                switchTo(group)
            }
        }
    }

    /** Runs [andThen] once the engine is up, trying again every 250 ms. */
    private fun whenReady(tries: Int = 40, andThen: () -> Unit) {
        // Runs on the main thread. With the default 40 tries the wait is about 40 × 250 ms = 10 s.
        // After that, andThen never runs.
        if (MeshEngine.router != null) return andThen()
        if (tries > 0) main.postDelayed({ whenReady(tries - 1, andThen) }, 250)
    }

    override fun onStart() {
        super.onStart()
        // When the lock falls due with the PIN screen open, it is held in lockIfNoAnswer. The
        // credential result then decides: confirmed means no lock, cancelled means locked.
        if (AppLock.due(this)) {
            // Don't lock over the system's PIN screen: decide when it returns.
            if (askingCredential) lockIfNoAnswer = true else state.locked = true
        }
        if (HighRisk.on(this)) MeshEngine.keepLess()

        MeshEngine.cleanUpIfTimed()

        Telling.backInFront()
    }

    override fun onStop() {
        // A rotation does not count as leaving the app.
        if (!isChangingConfigurations) AppLock.left(state.locked)
        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) Copied.expire(this)
    }

    override fun onResume() {
        super.onResume()
        // Banners come back only when unlocked. onPause and lockNow turn them off.
        if (!state.locked) unlocked()
        updatePhoneSettings()
        Motion.calm = calmNow(this)
        // While the intro is showing, check() waits until the intro's own permissions() call.
        if (state.group != null && !state.introPermissions) check()
    }

    private fun startStore() {
        val group = state.group ?: return
        // Read on the main thread before the engine thread starts.
        val name = state.name
        // Off the main thread: starting the engine can take a while.
        Thread { MeshEngine.start(applicationContext, name, group.code) }.start()
    }

    override fun onPause() {
        // Off screen: messages go to the system notifications, not to banners.
        Notifier.onScreen = false
        Notifier.inApp = null
        super.onPause()
    }

    /** A group was created or joined: save it and start or switch the engine. */
    fun started(name: String, group: SavedGroup) {
        Groups.setUp(this, name, group)
        state.name = name
        state.group = group
        // The engine is already running: only rename and switch it.
        if (MeshEngine.router != null) {
            MeshEngine.rename(name)
            MeshEngine.switchGroup(group.code)
        } else startStore()

        // Unlike onCreate, any missing permission shows the intro here, even one asked for before.
        if (wanted.any { !granted(it) }) state.introPermissions = true else check()
    }

    /** Opens another group. */
    fun switchTo(group: SavedGroup) {
        Groups.switchTo(this, group)
        state.group = group
        // Bumping tick makes the UI redraw for the new group.
        state.tick++
    }

    /** Bluetooth permissions, Android 12 and later. */
    private val bluetooth = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> listOf(
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
        )
        else -> emptyList()
    }

    /** Nearby Wi-Fi permission, Android 13 and later. */
    private val nearbyWifi = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
            listOf(Manifest.permission.NEARBY_WIFI_DEVICES)
        else -> emptyList() // before 13 this is covered by location
    }

    private val location: List<String> =
        listOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )

    /** Since 13. */
    private val notifications = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> listOf(Manifest.permission.POST_NOTIFICATIONS)
        else -> emptyList()
    }

    private fun granted(p: String) =
        checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    private val prefs get() = getSharedPreferences("mesh", MODE_PRIVATE)

    /** Whether this permission has been asked for before. */
    private fun asked(p: String) =
        prefs.getBoolean("asked.$p", false)

    /** Every permission the app uses. */
    private val wanted get() = bluetooth + nearbyWifi + notifications + location

    /**
     * Shows the system dialog, or the app's settings if the dialog won't come
     * again. Returns whether anything was shown.
     */
    private fun ask(perms: List<String>, requestCode: Int): Boolean {
        val missing = perms.filter { !granted(it) }
        if (missing.isEmpty()) return false

        // Once refused, Android stops showing the dialog; then only the
        // settings help.
        val again = missing.all { asked(it) && !shouldShowRequestPermissionRationale(it) }
        if (again) {
            openAppSettings()
            return true
        }

        // Marked before requesting, so the result callback already sees it as asked.
        prefs.edit { missing.forEach { putBoolean("asked.$it", true) } }
        requestPermissions(missing.toTypedArray(), requestCode)
        return true
    }

    /** From the intro: asks for everything. */
    fun permissions() {
        state.introPermissions = false
        // When nothing was shown, everything is granted and no permission result will come, so
        // check() runs here.
        if (!ask(wanted, 1)) check()
    }

    /** Asks only what the radios need, not notifications. */
    fun askNearby() {
        if (!ask(bluetooth + nearbyWifi + location, 1)) check()
    }

    /** Location only. */
    fun askLocation() { ask(location, 3) }

    /** Notifications; if they are turned off and nothing was asked, opens the app's settings. */
    fun askNotifications() {
        // ask returns false when the permission is granted, or before Android 13 when the list is
        // empty. Notifications can still be off in the system settings.
        if (!ask(notifications, 2) && state.notificationsOff) openAppSettings()
    }

    /** Turns location sharing on or off, asking for location permission if it is missing. */
    fun shareLocation(on: Boolean) {
        state.setShareLocation(this, on)
        if (on && !Locator.allowed(this)) {
            askedForLocationFromSwitch = true
            askLocation()
        }
    }

    /** Set while location is asked for from [shareLocation]. */
    private var askedForLocationFromSwitch = false

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        check()
        updatePhoneSettings()
        // Request code 3 comes only from askLocation.
        if (requestCode == 3 && askedForLocationFromSwitch && !Locator.allowed(this)) {
            // They refused — don't leave a switch on that'll never actually send anything.
            state.setShareLocation(this, false)
        }
        // Reset after every result, so a later unrelated location request cannot switch sharing
        // off.
        askedForLocationFromSwitch = false
    }

    // The engine calls this when something changed: follow the current group and redraw.
    private val refresh: () -> Unit = {
        Groups.current(this)?.let { current ->
            if (current != state.group) state.group = current
        }
        state.tick++
    }

    private val phoneSettings = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = updatePhoneSettings()
    }

    private fun updatePhoneSettings() {
        // A phone with no Bluetooth manager or adapter gives null here, which compares as not off.
        state.bluetoothOff = getSystemService(BluetoothManager::class.java)
            ?.adapter?.isEnabled == false
        state.locationOff = !Locator.enabled(this)
        // Off when the system setting is off, or on Android 13 and later when the permission is
        // missing.
        state.notificationsOff = !getSystemService(NotificationManager::class.java).areNotificationsEnabled() ||
                notifications.any { !granted(it) }
        // Tells the UI to look at the permissions again.
        Perms.version++
    }

    private val main = Handler(Looper.getMainLooper())

    /** Notes missing permissions and starts the service once Bluetooth is allowed. */
    private fun check() {
        // Only Bluetooth permissions hold back the service. Before Android 12 that list is empty,
        // so all() is true and the service always starts.
        state.permissionsMissing = !bluetooth.all(::granted)
        state.locationMissing = !granted(Manifest.permission.ACCESS_FINE_LOCATION)
        if (!state.permissionsMissing) launch()
    }

    private fun launch() {
        // No group means there is nothing to run the service for.
        state.group ?: return
        MeshService.start(this)
        state.tick++
    }

    /** Opens this app's page in the system settings. */
    fun openAppSettings() = runCatching {
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
    }

    /** Asks to turn Bluetooth on; falls back to the Bluetooth settings. */
    fun turnOnBluetooth() {
        // On Android 12 and later the enable request needs BLUETOOTH_CONNECT, so the permission is
        // asked for first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !granted(Manifest.permission.BLUETOOTH_CONNECT)) return askNearby()
        // Not every phone has the dialog.
        runCatching { startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) }
            .onFailure { runCatching { startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) } }
    }

    /** Opens the location settings. */
    fun openLocationSettings() = runCatching { startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }

    /**
     * Asks to add the "I'm safe" tile to the quick settings; where that is not
     * possible, shows how to add it by hand.
     */
    fun addTile() {
        // Adding a tile from the app exists only from Android 13. On older versions, or if the
        // request throws, the how-to is shown instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) runCatching {
            getSystemService(StatusBarManager::class.java).requestAddTileService(
                ComponentName(this, SafeTile::class.java),
                getString(R.string.tile_safe),
                Icon.createWithResource(this, R.drawable.ic_verified_user),
                mainExecutor,
            ) { result ->
                // Added now or already there: both count.
                if (result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED ||
                    result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED
                ) Ready.mark(this, Ready.TILE)
                // Redraws after any answer, including a refusal.
                state.tick++
            }
        }.onFailure { state.tileHowTo = true } else state.tileHowTo = true
    }

    fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    /** Lets go of everything that points back at this activity. */
    override fun onDestroy() {
        // Cleared only if it still points at this instance, so a hook set by another instance
        // stays in place.
        if (MeshEngine.listener === refresh) MeshEngine.listener = null
        if (Buzz.view === window.decorView) Buzz.view = null
        MeshService.onStop = null
        // The receiver may already be gone.
        runCatching { unregisterReceiver(phoneSettings) }
        super.onDestroy()
    }
}

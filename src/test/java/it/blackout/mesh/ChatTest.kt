/*
 * Drives the chat tab of the running activity under Robolectric: each test acts on the screen,
 * waits for the engine's group rows to change, then checks both the rows and what is drawn. Setup
 * grants permissions, turns the internet and Wi-Fi network flags off, sets up one group under a
 * fresh invite code, starts the activity, waits for the router, then routes every outgoing packet
 * into a list and brings up one peer. A second member is made from the code and that list, and
 * what she says is delivered back to the screen. Teardown halts the engine and resets two private
 * statics by reflection.
 */
package it.blackout.mesh

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.security.keystore.SoftKeyStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The chat tab on the running app, as Ann. Bea, a second member, is [MeshEngineTest.Member];
 * the engine's one peer carries packets between the two.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatTest {
    /**
     * The rule launches nothing: the activity is built by Robolectric in setup, and the compose
     * finders work on whatever it shows.
     */
    @get:Rule val ui = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Once setup swaps the sender, each packet the engine sends is kept here instead of going out;
     * the tests hand the list on when making the second member.
     */
    private val sent = ArrayList<Packet>()
    private lateinit var code: String
    private lateinit var a: MainActivity

    /**
     * The order matters: the key store first, then preferences and the group before the activity
     * is built, and the router must exist before the sender is swapped and the peer comes up.
     */
    @Before fun openTheChat() {
        SoftKeyStore.install()
        // Granted up front, record audio included for the voice note test, so no permission prompt
        // stands between a test and the chat.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        // commit, unlike apply, writes synchronously, so both flags are stored before the activity
        // is built.
        app.getSharedPreferences("mesh", 0).edit().putBoolean("internet", false).putBoolean("wifiNetwork", false).commit()
        // A new code for each test; the group is set up under it, and the engine learns it before
        // the activity starts.
        code = Invite.newCode()
        Groups.setUp(app, "Ann", SavedGroup("Walk", code))
        MeshEngine.found(app, code)
        // setup() takes the activity through create, start and resume, so its composition is on
        // screen for the ui rule.
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The next two lines use the router, so this waits until it exists.
        settle { MeshEngine.router != null }
        MeshEngine.sender = { _, p -> sent += p }
        MeshEngine.router!!.peerUp("peer")
        ui.onNodeWithText("Chat").performClick()
    }

    /**
     * Without the two resets, the next test's setup would find the engine's stopped flag still set
     * and the group cache still filled, so stopped goes back to false and the cache to null.
     */
    @After fun stop() {
        MeshEngine.halt(true)
        MeshEngine::class.java.getDeclaredField("stopped").apply { isAccessible = true }.setBoolean(null, false)
        Groups::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(Groups, null)
    }

    @Test fun aTypedMessageIsShownAsSentAndStored() {
        ui.onNode(hasSetTextAction()).performTextInput("hello")
        ui.onNodeWithText("Send").performClick()
        // The row shows up through the engine, so the test waits for it before checking the
        // screen.
        settle { MeshEngine.groupRows(code).any { it.text == "hello" } }
        ui.onNodeWithText("hello").assertExists()
        ui.onNodeWithText(" · Sent").assertExists()
        // single fails if two rows carry the same text, so a message stored twice also fails here.
        val id = MeshEngine.groupRows(code).single { it.text == "hello" }.id
        Db(app).readableDatabase.use { d ->
            d.rawQuery("SELECT COUNT(*) FROM p WHERE id = ?", arrayOf(id)).use { it.moveToNext(); assertEquals(1, it.getInt(0)) }
        }
    }

    /**
     * Each step opens the hold menu afresh with hold(), since every action closes it.
     */
    @Test fun aMembersMessageComesInWithHerName_andTheHoldMenuRepliesReactsCopiesAndHides() {
        val bea = join(code, sent)
        deliver(bea.say("hi Ann"))
        ui.onNodeWithText("Bea").assertExists()
        val hers = MeshEngine.groupRows(code).single { it.text == "hi Ann" }

        hold()
        ui.onNodeWithText("Reply").performClick()
        ui.onNodeWithText("Replying to Bea").assertExists()
        ui.onNode(hasSetTextAction()).performTextInput("on my way")
        ui.onNodeWithText("Send").performClick()
        settle { MeshEngine.groupRows(code).any { it.text == "on my way" } }
        val reply = MeshEngine.groupRows(code).single { it.text == "on my way" }
        // The reply points at her message: the key of its target must equal the key of her row's
        // mark.
        assertEquals(hers.mark?.key, (reply.about as About.Reply).target.key)

        hold()
        ui.onNodeWithText(ReactionList.offered[1]).performClick()
        // offered[1] is the second reaction offered; picking it must add a chip marked as mine to
        // her row.
        settle { MeshEngine.chips(hers).any { it.mine } }
        // Moving the test clock 600 ms on lets the tray close, so the text found next is the chip
        // on the message, not the tray's button.
        ui.mainClock.advanceTimeBy(600)   // the tray goes
        ui.onNodeWithText(ReactionList.offered[1]).assertExists()

        hold()
        ui.onNodeWithText("Copy text").performClick()
        assertEquals("hi Ann", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        hold()
        ui.onNodeWithText("Hide this message").performClick()
        // Checking for absence right away could still find the old bubble; waiting for idle lets
        // the recomposition drop it first.
        ui.waitForIdle()
        ui.onNodeWithText("hi Ann").assertDoesNotExist()
        // Hiding is kept by id in Moderation, not only off the screen.
        assertTrue(hers.id in Moderation.hidden(app))

        // Blocked, her messages go; Settings lists her, and unblocks her.
        deliver(bea.say("still here"))
        // hold() looks for "hi Ann", which is hidden now, so the long press goes straight to the
        // new message.
        ui.onNodeWithText("still here").performTouchInput { longClick() }
        ui.onNodeWithText("Block Bea").performClick()
        ui.onNodeWithText("still here").assertDoesNotExist()
        ui.onNodeWithText("Settings").performClick()
        // The button may lie below the visible part of Settings, so it is scrolled to before the
        // tap.
        ui.onNodeWithText("Unblock").performScrollTo().performClick()
        ui.onNodeWithText("Unblock").assertDoesNotExist()
        assertTrue(Moderation.blocked(app).isEmpty())
    }

    /**
     * bars() reads pixels from the drawn window, so the photo and both notes must all fit on
     * screen at once.
     */
    @Config(qualifiers = "h800dp")   // room for the photo and both voice notes
    @Test fun aPhotoAndAVoiceNoteAreSentAndShown() {
        // The picker answers with a PNG from the phone's files.
        val png = File(app.cacheDir, "picked.png")
        // A blank 64 by 48 bitmap, written as a PNG into the cache; its file uri answers the
        // picker.
        png.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        ui.onNode(opens("Send a photo")).performClick()
        // The tap started an activity for a result; that same intent is answered here with the
        // file's uri.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        settle { a.state.sheet is Sheet.SendPhoto }
        ui.onNodeWithText("Send photo").performClick()
        settle { MeshEngine.groupRows(code).any { it.photo != null } }
        ui.onNodeWithContentDescription("Photo").assertExists()

        // The fake mic gives a sawtooth from -8000 up to 7600 in steps of 400, repeating every 40
        // samples (200 Hz at 8000 a second). Each stretch of the note then has the same loudness,
        // so once scaled to the loudest, every bar comes close to 1.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var t = 0
            // Every read is filled in full and reports its whole size, so the take never meets a
            // short or failed read.
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                for (k in 0 until size) data[offset + k] = ((t++ % 40) * 400 - 8000).toShort()
                return size
            }
        })
        // Held long enough for the mic to fill the note, then let go: the note goes.
        val mic = ui.onNodeWithText("🎤")
        mic.performTouchInput { down(center) }
        // Real time passes here rather than the compose clock, since recording reads the mic as
        // real time passes.
        Thread.sleep(300)
        mic.performTouchInput { up() }
        settle { MeshEngine.groupRows(code).any { it.voice != null } }

        // Bea's note comes back; both notes draw their waveform's bars, taller than the placeholder's.
        val bea = join(code, sent)
        // Voice.of reads a clip only when the text is exactly Voice.TEXT, so her note carries that
        // text with the clip sent just before.
        deliver(bea.say(Voice.TEXT, voice = MeshEngine.groupRows(code).first { it.voice != null }.voice))
        // Two notes must be found, and each one's tallest bar must fill more than three quarters
        // of its height.
        settle { ui.waitForIdle(); bars().let { it.size == 2 && it.all { bar -> bar > 0.75f } } }
    }

    /** The tallest bar of each voice note on the screen, as a share of its waveform's height. */
    private fun bars(): List<Float> {
        // The whole window is drawn into one bitmap, so pixels can be read under each note's
        // bounds.
        val v = a.window.decorView
        val shot = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        // The unmerged tree gives the waveform's own node and bounds, not those of a parent it
        // merges into.
        return ui.onAllNodesWithContentDescription("Voice note", useUnmergedTree = true).fetchSemanticsNodes().map { n ->
            val r = n.boundsInWindow
            // The pixel 2 px left of the bounds at mid-height is taken as the background; in each
            // column, the pixels that differ from it are counted. The largest count over the
            // height is the result: 36 of 40 px gives 0.9.
            val back = shot.getPixel(r.left.toInt() - 2, r.center.y.toInt())
            (r.left.toInt() until r.right.toInt()).maxOf { x -> (r.top.toInt() until r.bottom.toInt()).count { y -> shot.getPixel(x, y) != back } } / r.height
        }
    }

    @Test fun answeringAreYouSafeWithImSafeSendsTheCheckIn() {
        val bea = join(code, sent)
        deliver(bea.say(AreYouSafe().text))
        a.state.banner = null
        ui.onNodeWithText("I'm safe").performClick()
        // The new row's text must read back as CheckIn.SAFE.
        settle { MeshEngine.groupRows(code).any { CheckIn.of(it.text) == CheckIn.SAFE } }
        ui.onNodeWithText("You answered: I'm safe").assertExists()
    }

    /**
     * Takes the first match, since the message's text can show more than once, as after a reply
     * quotes it.
     */
    private fun hold() = ui.onAllNodesWithText("hi Ann")[0].performTouchInput { longClick() }
}

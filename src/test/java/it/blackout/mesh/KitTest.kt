/*
 * Tests shared screen pieces in a bare ComponentActivity: a hold button that acts only after a
 * long enough hold, disabled buttons that ignore taps, both sets of choice sheet callbacks, and an
 * effect tied to the screen's lifecycle. An outer rule registers the activity with the package
 * manager before the compose rule launches it. Where timing matters, the compose clock is moved by
 * hand.
 */
package it.blackout.mesh

import android.content.ComponentName
import androidx.activity.ComponentDialog
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The kit's rules that the screens rely on. A plain Application: the kit needs nothing of the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class KitTest {
    /**
     * Not a rule on its own: the chain below runs it inside the registering rule, so the activity
     * is known before launch.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    // The test rule starts a ComponentActivity, which the app's manifest doesn't declare.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // Runs before the compose rule starts its activity, since the outer rule comes first in
        // the chain.
        override fun before() {
            val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
        }
    }).around(compose)

    @Test
    fun holdMustLastToAct() {
        var early = 0
        var done = 0
        compose.setContent {
            HoldButton("Hold to erase", Modifier.testTag("hold"), holding = "Erase everything",
                tooFast = { early++ }, onDone = { done++ })
        }
        // With auto-advance off, time moves only by advanceTimeBy, so each hold lasts exactly as
        // long as written.
        compose.mainClock.autoAdvance = false
        val hold = compose.onNodeWithTag("hold")
        hold.performTouchInput { down(center) }
        // After 700 ms the holding label shows, but letting go now counts as too fast.
        compose.mainClock.advanceTimeBy(700)
        compose.onNodeWithText("Erase everything").assertExists()
        hold.performTouchInput { up() }
        compose.mainClock.advanceTimeBy(100)
        assertEquals(1 to 0, early to done)

        hold.performTouchInput { down(center) }
        // A hold of 1700 ms counts as done; the earlier early count stays at 1.
        compose.mainClock.advanceTimeBy(1700)
        hold.performTouchInput { up() }
        compose.mainClock.advanceTimeBy(100)
        assertEquals(1 to 1, early to done)
    }

    @Test
    fun disabledButtonDoesNothing() {
        var taps = 0
        compose.setContent {
            Column {
                PrimaryButton("Continue", enabled = false) { taps++ }
                GhostButton("Try again", enabled = false) { taps++ }
            }
        }
        // The click is still sent to the disabled buttons; taps staying at 0 shows that both
        // ignore it.
        compose.onNodeWithText("Continue").assertIsNotEnabled().performClick()
        compose.onNodeWithText("Try again").assertIsNotEnabled().performClick()
        compose.waitForIdle()
        assertEquals(0, taps)
    }

    // A back press in the sheet's own window.
    private fun back() {
        (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed()
    }

    @Test
    fun choiceSheetCallsEachSetOfNames() {
        val calls = mutableListOf<String>()
        // Changing this state swaps in the second sheet within the same composition.
        var dialect by mutableStateOf(0)
        compose.setContent {
            when (dialect) {
                0 -> ChoiceSheet("Switch Wi-Fi links off?", "", "Keep it on", "Switch it off", R.drawable.ic_wifi,
                    onDecline = { calls += "decline" }, onConfirm = { calls += "confirm" }, onDismiss = { calls += "dismiss" })
                1 -> ChoiceSheet("Leave?", "", "Stay", "Leave", R.drawable.ic_logout, danger = true,
                    onClose = { calls += "close" }, onGo = { calls += "go" }, markLeaving = { calls += "leaving" })
            }
        }
        // Back is pressed third, so each sheet's list ends with what back calls.
        compose.onNodeWithText("Keep it on").performClick()
        compose.onNodeWithText("Switch it off").performClick()
        back()
        compose.waitForIdle()
        // Set only after idle, so the first sheet's calls are all in before the swap.
        dialect = 1
        compose.onNodeWithText("Stay").performClick()
        compose.onNodeWithText("Leave").performClick()
        back()
        compose.waitForIdle()
        // The list's order ties each tap to one callback: Keep it on and Stay first, then Switch
        // it off and Leave, then back.
        assertEquals(listOf("decline", "confirm", "dismiss", "close", "go", "leaving"), calls)
    }

    @Test
    fun whileOnScreenFollowsTheScreen() {
        val log = mutableListOf<String>()
        var shown by mutableStateOf(true)
        compose.setContent {
            // The block runs on start and returns what runs on stop.
            if (shown) WhileOnScreen("link") {
                log += "start"
                return@WhileOnScreen { log += "stop" }
            }
        }
        compose.waitForIdle()
        // Going down to CREATED stops it and coming back to RESUMED starts it again; leaving the
        // composition stops it once more.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
        shown = false
        compose.waitForIdle()
        assertEquals(listOf("start", "stop", "start", "stop"), log)
    }
}

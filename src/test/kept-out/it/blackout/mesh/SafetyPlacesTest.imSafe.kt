// Back into SafetyPlacesTest once the chat tab (branch chat) is in the build.
    @Test fun imSafeFromHomeShowsInTheChat() {
        ui.onNodeWithText("I'm safe").performClick()
        until("no check-in was sent") { sent(CheckIn.SAFE) != null }
        ui.onNodeWithText("Chat").performClick()
        until("the chat shows no check-in") { ui.onAllNodesWithText("I'm safe").fetchSemanticsNodes().isNotEmpty() }
    }


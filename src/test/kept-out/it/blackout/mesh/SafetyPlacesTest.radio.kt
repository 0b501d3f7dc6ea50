// Back into SafetyPlacesTest once it no longer times out waiting for Compose to idle (seen once under load).
    @Test fun theRadioSheetListsAPairedRadioAndForgetsIt() {
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        val radio = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
        shadowOf(radio).setName("T-Echo")
        app.getSharedPreferences("mesh", 0).edit().putString("radio", radio.address).commit()
        MeshEngine.lora = LoraLink(app).also { it.start() }
        ui.onNodeWithContentDescription("Radio, ", substring = true).performClick()
        ui.onNodeWithText("LoRa: connecting\u2026").assertExists()
        ui.onAllNodesWithText("Search for radios")[0].performClick()
        shadowOf(adapter.bluetoothLeScanner).getScanCallbacks().forEach { it.onScanResult(1, ScanResult(radio, null, -60, 0)) }
        until("the radio found is not listed") { ui.onAllNodesWithText("T-Echo").fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithText("Forget this radio").performClick()
        until("the radio was not forgotten") { ui.onAllNodesWithText("LoRa: no radio").fetchSemanticsNodes().isNotEmpty() }
        assertNull(app.getSharedPreferences("mesh", 0).getString("radio", null))
        ui.onAllNodesWithText("Forget this radio").assertCountEquals(0)
        assertTrue(MeshEngine.lora?.paired == false)
    }

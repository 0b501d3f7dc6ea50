/*
 * Fixed feature switches for this build, read elsewhere to pick which texts and code paths apply;
 * device fills user-facing wording such as "This phone keeps less."
 */
package it.blackout.mesh

/** Which features this platform's build turns on. */
internal object Here {
    val keys = false
    val allModels = false
    val aiSwitches: List<AiSwitch> = emptyList()
    val wide = false
    val device = "phone"
    val bluetooth = true
    val internet = true
    val radios = true
    val batterySaver = true
    val wifiBoard = true
    val notifications = true
    val lock = true
    val shareApp = true
    val position = true
    val map = true
    val tile = true
    val ai = true
    val scan = true
    val background = true
    val tabBar = true
    val swipe = true
}

/*
 * Shows a MapLibre street map of pins and the user's position, and a card that saves, refreshes or
 * deletes an offline copy of the map through OfflineMap. StreetMap builds one MapView, loads its
 * style, and adds three GeoJSON sources and their layers. Only then does it publish `map`, so the
 * effects keyed on `map` stay idle until the sources exist. After that they refill the sources
 * whenever pins or `me` change, and a lifecycle observer forwards start, resume, pause and stop to
 * the view. OfflineMapCard renders whichever OfflineMap.state is current and calls download or
 * delete with the chosen target.
 */
package it.blackout.mesh

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonOptions
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

/**
 * Layer ids, also passed to queryRenderedFeatures in the click handler to tell pins from clusters.
 */
private const val LAYER_CLUSTERS = "dp-clusters"
private const val LAYER_HELP = "dp-help"
private const val LAYER_PINS = "dp-pins"
/** Most accessibility actions offered on the map view; help pins come first. */
private const val MAX_ACTIONS = 25
/**
 * Source ids: ordinary pins go to the clustered SRC_PINS, help pins to the unclustered SRC_HELP,
 * the user's dot to SRC_ME.
 */
private const val SRC_HELP = "dp-help"
private const val SRC_ME = "dp-me"
private const val SRC_PINS = "dp-pins"

/**
 * Street map of [pins] with the user's own position [me]. Tapping a pin opens it through [open];
 * [onCenter] gets the camera centre once the map is zoomed in far enough, or null otherwise.
 */
@Composable
fun StreetMap(
    pins: List<Pin>,
    me: Spot?,
    modifier: Modifier,
    open: (Sheet) -> Unit,
    onCenter: (Spot?) -> Unit = {},
) {
    // The listeners below are registered once inside remember, so they read these holders to reach
    // the latest callbacks rather than those of the first composition.
    val centerNow by rememberUpdatedState(onCenter)
    val openNow by rememberUpdatedState(open)
    val ctx = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Stays null until the style callback has added the sources, which gates every effect below.
    var map by remember { mutableStateOf<MapLibreMap?>(null) }
    var centered by remember { mutableStateOf(false) }
    // Icon names already registered with the current style.
    val added = remember { mutableSetOf<String>() }

    // Built once and kept across recompositions; the lifecycle effect below owns its teardown.
    val view = remember {
        MapView(ctx).apply {
            onCreate(null)
            getMapAsync { m ->
                m.uiSettings.isRotateGesturesEnabled = false
                // Images the style asks for but lacks, such as "dp-cluster-7" for a cluster of
                // seven, are added when PinPictures returns one; otherwise the icon stays blank.
                addOnStyleImageMissingListener { name ->
                    val style = m.style ?: return@addOnStyleImageMissingListener
                    PinPictures.image(ctx, name)?.let { style.addImage(name, it) }
                }
                // Layers added later draw on top: single pins, then clusters, then help pins, then
                // the halo, with the user's dot topmost.
                m.setStyle(Style.Builder().fromUri("https://tiles.openfreemap.org/styles/dark")) { style ->
                    fun SymbolLayer.icons(image: Expression): SymbolLayer = withProperties(
                        PropertyFactory.iconImage(image),
                        PropertyFactory.iconAllowOverlap(true),
                        PropertyFactory.iconIgnorePlacement(true),
                    )

                    // Points within 50 px merge into clusters up to zoom 14; beyond that every pin
                    // shows on its own.
                    style.addSource(
                        GeoJsonSource(
                            SRC_PINS,
                            GeoJsonOptions().withCluster(true).withClusterMaxZoom(14).withClusterRadius(50),
                        )
                    )
                    style.addSource(GeoJsonSource(SRC_HELP))
                    style.addSource(GeoJsonSource(SRC_ME))
                    // Clustered features carry point_count, so this filter leaves only single
                    // pins.
                    style.addLayer(
                        SymbolLayer(LAYER_PINS, SRC_PINS)
                            .withFilter(Expression.not(Expression.has("point_count")))
                            .icons(Expression.get("icon"))
                    )
                    // Cluster bubbles use images named "dp-cluster-<count>", supplied on demand.
                    style.addLayer(
                        SymbolLayer(LAYER_CLUSTERS, SRC_PINS)
                            .withFilter(Expression.has("point_count"))
                            .icons(
                                Expression.concat(
                                    Expression.literal("dp-cluster-"),
                                    Expression.toString(Expression.get("point_count")),
                                )
                            )
                    )
                    // Help pins sit in their own unclustered source, so none of them is hidden
                    // inside a cluster.
                    style.addLayer(SymbolLayer(LAYER_HELP, SRC_HELP).icons(Expression.get("icon")))
                    style.addLayer(
                        CircleLayer("dp-me-halo", SRC_ME).withProperties(
                            PropertyFactory.circleRadius(15f),
                            PropertyFactory.circleColor("#FFFFFF"),
                            PropertyFactory.circleOpacity(0.18f),
                        )
                    )
                    style.addLayer(
                        CircleLayer("dp-me", SRC_ME).withProperties(
                            PropertyFactory.circleRadius(6.5f),
                            PropertyFactory.circleColor("#FFFFFF"),
                            PropertyFactory.circleStrokeColor("#000000"),
                            PropertyFactory.circleStrokeWidth(2f),
                        )
                    )
                    // Set last, after every source and layer exists, so getSourceAs in the effects
                    // finds them.
                    map = m
                }
                // Zoom 8.5 reports null and zoom 12 reports the target as a Spot; below 9 no
                // centre is passed on.
                m.addOnCameraIdleListener {
                    val cam = m.cameraPosition
                    centerNow(cam.target?.takeIf { cam.zoom >= 9.0 }?.let { Spot(it.latitude, it.longitude) })
                }
                // Help and pin layers are checked before clusters; returning true consumes the
                // tap, false lets it through.
                m.addOnMapClickListener { ll ->
                    val pt = m.projection.toScreenLocation(ll)
                    val hit = m.queryRenderedFeatures(pt, LAYER_HELP, LAYER_PINS).firstOrNull()
                    if (hit != null) {
                        val p = hit.geometry() as? Point ?: return@addOnMapClickListener false
                        // Reads back the title and ts properties written by features() in the pins
                        // effect.
                        openNow(
                            Sheet.Find(
                                hit.getStringProperty("title"),
                                Spot(p.latitude(), p.longitude()),
                                hit.getNumberProperty("ts").toLong(),
                            )
                        )
                        return@addOnMapClickListener true
                    }
                    // A tap on a cluster zooms in far enough to split it.
                    val cluster = m.queryRenderedFeatures(pt, LAYER_CLUSTERS).firstOrNull()
                        ?: return@addOnMapClickListener false
                    val p = cluster.geometry() as? Point ?: return@addOnMapClickListener false
                    // Any exception or null falls back to two levels deeper, so a cluster tapped
                    // at zoom 11 moves to zoom 13.
                    val zoom = runCatching {
                        m.style?.getSourceAs<GeoJsonSource>(SRC_PINS)?.getClusterExpansionZoom(cluster)?.toDouble()
                    }.getOrNull() ?: (m.cameraPosition.zoom + 2)
                    val update = CameraUpdateFactory.newLatLngZoom(LatLng(p.latitude(), p.longitude()), zoom)
                    // When Motion.calm is set the camera jumps; otherwise it animates over 350 ms.
                    if (Motion.calm) m.moveCamera(update) else m.animateCamera(update, 350)
                    true
                }
            }
        }
    }

    // Keyed on lifecycle, so a new owner gets a fresh observer and the old one is removed.
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e ->
            when (e) {
                Lifecycle.Event.ON_START -> view.onStart()
                Lifecycle.Event.ON_RESUME -> view.onResume()
                Lifecycle.Event.ON_PAUSE -> view.onPause()
                Lifecycle.Event.ON_STOP -> view.onStop()
                else -> {}
            }
        }
        lifecycle.addObserver(obs)
        // Leaving composition runs pause, stop and destroy in that order, whatever state the
        // lifecycle is in.
        onDispose {
            lifecycle.removeObserver(obs)
            view.onPause()
            view.onStop()
            view.onDestroy()
        }
    }

    // Reruns when the map becomes ready or the pin list changes, and replaces the whole contents
    // of both pin sources.
    LaunchedEffect(map, pins) {
        val style = map?.style ?: return@LaunchedEffect
        fun features(list: List<Pin>): FeatureCollection = FeatureCollection.fromFeatures(list.map { pin ->
            val name = PinArt.nameOf(pin)
            // Each name is registered at most once per composition; a name whose image came back
            // null stays in `added` and is not tried again.
            if (added.add(name)) PinPictures.image(ctx, name)?.let { style.addImage(name, it) }
            // GeoJSON points take longitude before latitude.
            Feature.fromGeometry(Point.fromLngLat(pin.spot.lon, pin.spot.lat)).apply {
                addStringProperty("title", pin.title)
                addNumberProperty("ts", pin.ts)
                addStringProperty("icon", name)
            }
        })
        style.getSourceAs<GeoJsonSource>(SRC_PINS)?.setGeoJson(features(pins.filter { !it.help }))
        style.getSourceAs<GeoJsonSource>(SRC_HELP)?.setGeoJson(features(pins.filter { it.help }))
    }

    // A null `me` writes an empty collection, which removes the dot.
    LaunchedEffect(map, me) {
        val style = map?.style ?: return@LaunchedEffect
        style.getSourceAs<GeoJsonSource>(SRC_ME)?.setGeoJson(
            FeatureCollection.fromFeatures(
                listOfNotNull(me?.let { Feature.fromGeometry(Point.fromLngLat(it.lon, it.lat)) })
            )
        )
    }

    // Screen readers can't use the map itself, so describe it and offer the pins as actions.
    val actions = remember { mutableListOf<Int>() }
    // Keyed only on pins; the previous actions are removed first so they don't pile up on the
    // view.
    LaunchedEffect(pins) {
        actions.forEach { ViewCompat.removeAccessibilityAction(view, it) }
        actions.clear()
        // Places are pins with an icon and people are the rest. Three pins, one with an icon and
        // one asking for help, read "Street map: 1 place, 2 people, 1 asking for help. Use actions
        // to open one, or switch to List."
        val places = pins.count { it.icon != null }
        val people = pins.size - places
        val help = pins.count { it.help }
        view.contentDescription = "Street map: " + listOfNotNull(
            "$places " + (if (places == 1) "place" else "places"),
            "$people " + (if (people == 1) "person" else "people"),
            if (help > 0) "$help asking for help" else null,
        ).joinToString(", ") + (if (pins.isEmpty()) "." else ". Use actions to open one, or switch to List.")
        (pins.filter { it.help } + pins.filter { !it.help }).take(MAX_ACTIONS).forEach { pin ->
            val id = ViewCompat.addAccessibilityAction(
                view,
                if (pin.help) "${pin.title}, asking for help" else pin.title,
            ) { _, _ ->
                openNow(Sheet.Find(pin.title, pin.spot, pin.ts))
                // True reports the action as handled.
                true
            }
            // -1 means no action id was assigned, so only real ids are kept for removal.
            if (id != -1) actions += id
        }
    }

    // Centre the camera once: on the user, else the saved offline area, else the first pin.
    LaunchedEffect(map, pins, me) {
        // Both guards retry on the next change of map, pins or me.
        val m = map ?: return@LaunchedEffect
        if (centered) return@LaunchedEffect
        // Priority is the user's spot, then the saved offline centre, then the first pin; with
        // none of them the map stays uncentered and tries again later.
        val c = me
            ?: (OfflineMap.state as? OfflineMap.State.Ready)?.center
            ?: pins.firstOrNull()?.spot
            ?: return@LaunchedEffect
        // Set before moving, so later updates to pins or me never pull the camera back.
        centered = true
        // Zoom 13 is above the threshold of 9, so the first camera-idle event reports a centre.
        m.cameraPosition = CameraPosition.Builder().target(LatLng(c.lat, c.lon)).zoom(13.0).build()
    }

    // The factory hands back the remembered view instead of creating a new one.
    AndroidView(factory = { view }, modifier = modifier.clip(RoundedCornerShape(24.dp)))
}

/** Card to save, show, refresh or delete the offline map around [me], or else around [center]. */
@Composable
fun OfflineMapCard(me: Spot?, center: Spot? = null) {
    val ctx = LocalContext.current
    // Only the wording depends on whether the user's position is known.
    val around = if (me != null) "around you" else "around the middle of the map"
    // When both are null, the download buttons below are disabled or hidden.
    val target = me ?: center
    Card {
        when (val s = OfflineMap.state) {
            OfflineMap.State.None -> {
                Txt("Save this map for the blackout", 18, FontWeight.Bold)
                Txt(
                    "Downloads the streets about 10 km $around (up to 50 MB) while you still have internet. Then the map works with none." +
                        (if (me == null) " Zoom the map in on your area first." else ""),
                    15,
                    color = Theme.dim,
                )
                PrimaryButton(
                    if (target == null) "Zoom in on your area" else "Download map",
                    enabled = target != null,
                    icon = R.drawable.ic_download,
                ) { if (target != null) OfflineMap.download(ctx, target) }
            }
            is OfflineMap.State.Downloading -> {
                // Progress is treated as a fraction, so 0.437 shows as 43%.
                Txt("Saving the map\u2026 ${(s.progress * 100).toInt()}%", 18, FontWeight.Bold)
                Box(Modifier.fillMaxWidth().height(8.dp).clip(CircleShape).background(Theme.tile)) {
                    // The bar keeps at least 2% width so a sliver shows at zero progress.
                    Box(
                        Modifier.fillMaxWidth(s.progress.coerceIn(0.02f, 1f)).fillMaxHeight()
                            .background(Theme.text, CircleShape)
                    )
                }
                Txt("Keep the app open and the internet on.", 14, color = Theme.dim)
                // Cancelling a download goes through delete.
                GhostButton("Cancel") { OfflineMap.delete(ctx) }
            }
            is OfflineMap.State.Ready -> {
                Txt("Map saved", 18, FontWeight.Bold, Theme.safe)
                // Bytes are shown in megabytes to one decimal, so 12,345,678 shows as "12.3", with
                // the decimal separator of the default locale.
                Txt(
                    "About 10 km around where you saved it, ${ago(s.ts)} \u00b7 ${"%.1f".format(s.bytes / 1e6)} MB. It works with no internet.",
                    15,
                    color = Theme.dim,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Saving again is offered only when there is a target to save around.
                    if (target != null) {
                        GhostButton(if (me != null) "Save around me again" else "Save this area instead") {
                            OfflineMap.download(ctx, target)
                        }
                    }
                    GhostButton("Delete") { OfflineMap.delete(ctx) }
                }
            }
            is OfflineMap.State.Failed -> {
                Txt("The map wasn't saved", 18, FontWeight.Bold, Theme.help)
                Txt(s.why, 15, color = Theme.dim)
                // Disabled without a target, and the click guard checks it again.
                GhostButton("Try again", enabled = target != null) {
                    if (target != null) OfflineMap.download(ctx, target)
                }
            }
        }
    }
}

// The host's part, done by hand: inside Minecraft, with Fabric and Xaero's Minimap, the mod's callers run
// these jobs. Here the stand-ins in stubs/ play the hosts.
package com.oblafen

import java.nio.file.Files
import kotlin.io.path.readText
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_5321
import net.minecraft.class_638
import xaero.common.XaeroMinimap
import xaero.common.minimap.waypoints.WaypointWorld

fun main() {
    // Joining a Nether world makes the file fallback pick the_nether as the dimension folder.
    class_310.method_1551().field_1687 = class_638(class_5321(class_2960("minecraft", "the_nether")))
    FabricLoader.loadedMods += "xaerominimap"
    val folder = Files.createTempDirectory("xaero-minimap")
    XaeroMinimap.minimapFolder = folder

    // No current waypoint world: the waypoint goes into the dimension's waypoint file.
    XaeroCompat.addWaypoint(12, 70, -40, "fortress")
    // The flat path is used because the fresh temporary folder holds no existing file to prefer.
    val file = folder.resolve("the_nether/mw\$default.txt")
    println("$file:\n${file.readText()}")

    // A current waypoint world: the waypoint goes into its current set.
    val world = WaypointWorld()
    // With a current world set, resolveChain finds its set, so no file is touched.
    XaeroMinimap.waypointsManager.currentWorld = world
    XaeroCompat.addWaypoint(-3, 64, 118, "portal")
    for (wp in world.currentSet.list) println("in the current set: ${wp.name} (${wp.x}, ${wp.y}, ${wp.z})")

    // Weights 3, 30, 10 print as [30, 10, 3].
    val rows = listOf(3, 30, 10).map { HabitatDetailScreen.SpeciesRow(HabitatDetailScreen.SpeciesEntry(it)) }
    val ordered = rows.sortedWith(HabitatDetailScreenRenderScaledInlinedSortedByDescendingClosure())
    println("species weights, heaviest first: ${ordered.map { it.entry.weight }}")
}

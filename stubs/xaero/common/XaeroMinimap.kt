// Stand-in for Xaero's Minimap, which can't be had here: only what OblaFen's XaeroCompat looks up by reflection.
// The host's part sets the folders and the current waypoint world.
package xaero.common

import java.nio.file.Path
import xaero.common.minimap.waypoints.WaypointsManager

/** The mod's main object. */
object XaeroMinimap {
    var minimapFolder: Path? = null
    var waypointsFile: Path? = null
    val waypointsManager = WaypointsManager()
    val interfaces = Interfaces()
}

class Interfaces {
    val minimapInterface = MinimapInterface()
}

class MinimapInterface {
    val modMain get() = XaeroMinimap
}

// Stand-in for Xaero's Minimap waypoints: only what OblaFen's XaeroCompat looks up by reflection.
package xaero.common.minimap.waypoints

class Waypoint(
    val x: Int, val y: Int, val z: Int, val name: String, val initials: String,
    color: Int, type: Int, temporary: Boolean,
)

class WaypointSet {
    val list = mutableListOf<Waypoint>()
    var isDirty = false
}

/** A waypoint world: its current set. */
class WaypointWorld {
    val currentSet = WaypointSet()
}

class WaypointsManager {
    /** The current waypoint world; null until one is current. */
    var currentWorld: WaypointWorld? = null
}

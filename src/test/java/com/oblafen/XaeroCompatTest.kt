/*
 * Exercises XaeroCompat.addWaypoint in five cases: the minimap mod not loaded, a current waypoint
 * world, the dimension's waypoint file under the minimap folder, an existing per-server file, and
 * neither folder nor file. The loaded mods, the client and XaeroMinimap are process-wide
 * singletons, so hosts() resets them before every test. Each test checks the Boolean result, then
 * the waypoint set or the whole file text.
 */
package com.oblafen

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_5321
import net.minecraft.class_638
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import xaero.common.XaeroMinimap
import xaero.common.minimap.waypoints.WaypointWorld

class XaeroCompatTest {
    @TempDir
    lateinit var folder: Path

    /**
     * Without this reset, a world, folder or current waypoint world set by one test would leak
     * into the next.
     */
    @BeforeEach
    fun hosts() {
        FabricLoader.loadedMods.clear()
        FabricLoader.loadedMods += "xaerominimap"
        class_310.method_1551().field_1687 = null
        XaeroMinimap.minimapFolder = folder
        XaeroMinimap.waypointsFile = null
        XaeroMinimap.waypointsManager.currentWorld = null
    }

    @Test
    fun `without Xaero nothing is added or written`() {
        FabricLoader.loadedMods.clear()
        val world = WaypointWorld().also { XaeroMinimap.waypointsManager.currentWorld = it }
        assertFalse(XaeroCompat.addWaypoint(1, 2, 3, "home"))
        assertTrue(world.currentSet.list.isEmpty())
        // Nothing may be created under the empty temp folder, not even a dimension directory.
        assertEquals(0, Files.list(folder).count())
    }

    @Test
    fun `a current waypoint world gets the waypoint in its current set`() {
        val world = WaypointWorld().also { XaeroMinimap.waypointsManager.currentWorld = it }
        assertTrue(XaeroCompat.addWaypoint(10, 64, -5, "base"))
        val wp = world.currentSet.list.single()
        // Initials are expected to be the name's first two letters in upper case, so "base" gives
        // "BA".
        assertEquals(listOf(10, 64, -5, "base", "BA"), listOf(wp.x, wp.y, wp.z, wp.name, wp.initials))
        assertTrue(world.currentSet.isDirty)
    }

    @Test
    fun `without a current waypoint world the dimension's file is written, each line once`() {
        class_310.method_1551().field_1687 = class_638(class_5321(class_2960("minecraft", "the_nether")))
        assertTrue(XaeroCompat.addWaypoint(1, 70, 2, "fort"))
        assertTrue(XaeroCompat.addWaypoint(3, 40, 4, "lava"))
        // Adding the same waypoint again still returns true, yet its line appears only once in the
        // file.
        assertTrue(XaeroCompat.addWaypoint(1, 70, 2, "fort"))
        assertEquals(
            "sets:mw\$default\n" +
                "waypoint:fort:FO:1:70:2:5:false:0:mw\$default:0.0\n" +
                "waypoint:lava:LA:3:40:4:5:false:0:mw\$default:0.0\n",
            folder.resolve("the_nether/mw\$default.txt").readText(),
        )
    }

    @Test
    fun `an existing per-server file is the one written`() {
        val file = folder.resolve("server/overworld/mw\$default.txt")
        file.parent.createDirectories()
        file.writeText("sets:mw\$default\n")
        assertTrue(XaeroCompat.addWaypoint(5, 6, 7, "mine"))
        assertEquals("sets:mw\$default\nwaypoint:mine:MI:5:6:7:5:false:0:mw\$default:0.0\n", file.readText())
        // The existing file is used, and no new overworld folder is created beside it.
        assertFalse(folder.resolve("overworld").exists())
    }

    @Test
    fun `without a minimap folder or waypoints file nothing is written`() {
        // hosts() also leaves waypointsFile and the current world null, so there is nowhere to add
        // the waypoint.
        XaeroMinimap.minimapFolder = null
        assertFalse(XaeroCompat.addWaypoint(1, 2, 3, "home"))
    }
}

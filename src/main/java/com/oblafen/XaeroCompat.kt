/*
 * Adds a waypoint to the Xaero Minimap mod at runtime, using reflection only. addWaypoint loads
 * the mod's main class and reads its static instance. It then looks for a waypoint set and its
 * live list, first through fixed getter chains and then through a breadth-first walk over xaero.*
 * objects. If a list is found, a Waypoint is built and appended to it. Otherwise a line is written
 * to a waypoint text file under a folder taken from fields on the mod main object, and a reload
 * method is tried. Exceptions are caught and logged, and the caller gets false.
 */
package com.oblafen

import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.io.path.appendText
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_310
import org.slf4j.LoggerFactory

object XaeroCompat {

    private val log = LoggerFactory.getLogger("OblaFen")

    /**
     * Tried in order; the first name that loads is used.
     */
    private val MINIMAP_CLASS_NAMES = listOf(
        "xaero.minimap.XaeroMinimap",
        "xaero.common.XaeroMinimap",
    )

    /**
     * Returns true only when the waypoint was appended to a live list or the file fallback
     * succeeded; a missing mod, class, instance field or constructor logs a warning and returns
     * false.
     */
    fun addWaypoint(x: Int, y: Int, z: Int, wpName: String): Boolean {
        if (!FabricLoader.getInstance().isModLoaded("xaerominimap")) {
            log.warn("[XaeroCompat] Xaero Minimap not loaded")
            return false
        }
        return try {
            val cl = Thread.currentThread().contextClassLoader

            val xaeroClass = MINIMAP_CLASS_NAMES
                .firstNotNullOfOrNull {
                    try { Class.forName(it, true, cl) } catch (_: ClassNotFoundException) { null }
                } ?: run { log.warn("[XaeroCompat] XaeroMinimap class not found"); return false }

            // get(null) only works on a static field, so a non-static or absent field throws,
            // becomes null, and the next name is tried.
            val instance = listOf("instance","INSTANCE").firstNotNullOfOrNull { f ->
                try { xaeroClass.getDeclaredField(f).apply { isAccessible = true }.get(null) } catch (_: Exception) { null }
            } ?: run { log.warn("[XaeroCompat] No instance field on ${xaeroClass.name}"); return false }

            // Locate the current waypoint set and its list via reflection
            val found = findWaypointSetAndList(instance, xaeroClass)

            // A null result means both the getter chains and the breadth-first walk failed, so the
            // text file is written instead.
            if (found != null) {
                val (cs, list) = found
                // The Waypoint class is loaded only on this branch, so the file fallback does not
                // depend on it.
                val wpClass = Class.forName("xaero.common.minimap.waypoints.Waypoint", true, cl)
                val wp = createWaypoint(wpClass, x, y, z, wpName)
                    ?: run { log.warn("[XaeroCompat] No matching Waypoint constructor"); return false }
                // The list is the object the getter returned, so adding to it changes the set in
                // place; if it rejects additions, the exception reaches the outer catch and false
                // is returned.
                list.add(wp)
                // Mark the set dirty if it supports it
                try { cs.javaClass.getMethod("setDirty", Boolean::class.javaPrimitiveType).invoke(cs, true) } catch (_: Exception) {}
                log.info("[XaeroCompat] Waypoint '$wpName' added via reflection at ($x,$y,$z)")
                true
            } else {
                // Fallback: write to .txt file directly
                fileWriteFallback(instance, xaeroClass, x, y, z, wpName)
            }
        } catch (e: Exception) {
            log.error("[XaeroCompat] Unexpected error", e)
            false
        }
    }

    /**
     * Works in two phases: known getter chains from the mod main, minimap and HUD objects, then a
     * bounded breadth-first walk from root. Returns the first set and list pair found, or null.
     */
    private fun findWaypointSetAndList(root: Any, rootClass: Class<*>): Pair<Any, MutableList<Any?>>? {
        // invokeOn resolves getInterfaces on rootClass itself rather than on the instance's
        // runtime class.
        val interfaces = invokeOn(root, rootClass, "getInterfaces")
        val minimapIface = interfaces?.let { tryInvoke(it, "getMinimapInterface") }
        val modMain = minimapIface?.let { tryInvoke(it, "getModMain") }
        val hud = modMain?.let { tryInvoke(it, "getHud") }

        // Try well-known chains
        val startingPoints = listOfNotNull(
            modMain,
            modMain?.let { tryInvoke(it, "getMinimap") },
            hud,
            hud?.let { getField(it, "moduleManager") },
            hud?.let { getField(it, "sessionHandler") },
            minimapIface?.let { tryInvoke(it, "getWaypointsIngameRenderer") },
        )
        for (sp in startingPoints) {
            resolveChain(sp)?.let { return it }
            // also try getSession/getWaypoints etc
            for (getter in listOf("getSession","getCurrentSession","getActiveSession","getWaypoints","getWaypointsManager")) {
                // Each session- or manager-like getter result gets its own resolveChain attempt
                // before the next starting point is tried.
                tryInvoke(sp, getter)?.let { s -> resolveChain(s)?.let { return it } }
            }
        }

        // BFS fallback
        val visited = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
        val queue = ArrayDeque<Any>()
        queue.add(root)
        var scanned = 0
        // Collect all methods from waypoint-related objects
        val waypointMethodLog = sortedMapOf<String, List<String>>()

        // At most 2000 distinct objects are examined; anything still queued after that is dropped.
        while (queue.isNotEmpty() && scanned < 2000) {
            val obj = queue.removeFirst()
            // The same object can be queued more than once, and repeats are skipped here instead
            // of at enqueue time.
            if (!visited.add(obj)) continue
            scanned++

            val className = obj.javaClass.name
            // Classes whose lowercased name contains "waypoint" have their public method
            // signatures kept, used only for the failure log.
            if (className.lowercase().contains("waypoint")) {
                waypointMethodLog[className] = obj.javaClass.methods.map { m ->
                    "${m.name}(${m.parameterTypes.joinToString(",") { it.simpleName }})"
                }.sorted()
            }

            // Breadth-first order means the match nearest to root, by field hops, wins.
            resolveChain(obj)?.let {
                log.info("[XaeroCompat] BFS chain via ${obj.javaClass.name} after $scanned objects")
                return it
            }

            // declaredFields excludes inherited fields, so each superclass below Object is scanned
            // in turn.
            var cls: Class<*>? = obj.javaClass
            while (cls != null && cls != Any::class.java) {
                for (f in cls.declaredFields) {
                    // setAccessible or get can throw on classes that refuse reflective access;
                    // that field is then skipped.
                    try {
                        f.isAccessible = true
                        val v = f.get(obj) ?: continue
                        // Fields are followed when their declared type is in xaero.*; array,
                        // Iterable and Map elements are followed when their runtime class is in
                        // xaero.*.
                        if (f.type.name.startsWith("xaero.") && !f.type.isArray) { queue.add(v); continue }
                        if (f.type.isArray) {
                            val len = java.lang.reflect.Array.getLength(v)
                            for (i in 0 until len) java.lang.reflect.Array.get(v, i)?.let { e ->
                                if (e.javaClass.name.startsWith("xaero.")) queue.add(e)
                            }
                            continue
                        }
                        if (v is Iterable<*>) { for (e in v) e?.let { if (it.javaClass.name.startsWith("xaero.")) queue.add(it) }; continue }
                        if (v is Map<*,*>) { for (e in v.values) e?.let { if (it.javaClass.name.startsWith("xaero.")) queue.add(it) }; continue }
                    } catch (_: Exception) {}
                }
                cls = cls.superclass
            }
        }

        // Log waypoint method lists for diagnostics
        if (waypointMethodLog.isNotEmpty()) {
            // Reached only when nothing matched; the map is sorted, so class order in the log is
            // stable.
            val sb = StringBuilder("[XaeroCompat] BFS failed. All methods of waypoint objects:\n")
            for ((cls, methods) in waypointMethodLog) {
                sb.append("  $cls:\n    $methods\n")
            }
            log.warn(sb.toString())
        }
        return null
    }

    /**
     * Tries in order: world, then set, then list; the world's own list; the candidate's set and
     * its list; the candidate's own list. Example: if getCurrentWorld returns W and
     * W.getCurrentSet returns S with getList L, the result is S to L.
     */
    private fun resolveChain(candidate: Any?): Pair<Any, MutableList<Any?>>? {
        if (candidate == null) return null
        // tryInvoke returns the first non-null result of these getters.
        val cw = tryInvoke(candidate, "getCurrentWorld", "getWorld", "getWaypointWorld", "getContainer")
        if (cw != null) {
            val cs = tryInvoke(cw, "getCurrentSet","getSet","getActiveSet","getWaypointSet","getDimensionSet","getContainer")
            if (cs != null) resolveListDirect(cs)?.let { return cs to it }
            resolveListDirect(cw)?.let { return cw to it }
        }
        val cs = tryInvoke(candidate, "getCurrentSet","getSet","getActiveSet","getWaypointSet","getDimensionSet","getContainer")
        if (cs != null) resolveListDirect(cs)?.let { return cs to it }
        return resolveListDirect(candidate)?.let { candidate to it }
    }

    @Suppress("UNCHECKED_CAST")
    private fun resolveListDirect(obj: Any): MutableList<Any?>? =
        tryInvoke(obj, "getList","getWaypoints","getAll") as? MutableList<Any?>

    // ================================================================
    //  File-write fallback — reads config from Xaero's API
    // ================================================================

    private fun fileWriteFallback(instance: Any, xaeroClass: Class<*>, x: Int, y: Int, z: Int, wpName: String): Boolean {
        // Returns true when the line was written or was already present; every earlier failure
        // goes through logFail.
        return try {
            val interfaces = invokeOn(instance, xaeroClass, "getInterfaces") ?: return logFail("no interfaces")
            val minimapIface = tryInvoke(interfaces, "getMinimapInterface") ?: return logFail("no minimapIface")
            val modMain = tryInvoke(minimapIface, "getModMain") ?: return logFail("no modMain")

            // Get file/folder references directly from the mod
            val minimapFolder = getField(modMain, "minimapFolder") as? Path
            val waypointsFile = getField(modMain, "waypointsFile") as? Path
            log.info("[XaeroCompat] minimapFolder=$minimapFolder  waypointsFile=$waypointsFile")

            // Derive the root waypoint directory
            val root: Path = when {
                minimapFolder != null && Files.isDirectory(minimapFolder) -> minimapFolder
                waypointsFile != null -> {
                    waypointsFile.parent?.parent?.resolve("XaeroWaypoints")
                        ?: waypointsFile.parent?.resolve("XaeroWaypoints")
                        ?: return logFail("cannot derive root from waypointsFile=$waypointsFile")
                }
                else -> return logFail("neither minimapFolder nor waypointsFile available")
            }
            // A missing root is allowed, because directories are created before writing; only a
            // regular file is rejected.
            if (Files.exists(root) && Files.isRegularFile(root)) {
                return logFail("root is a file, not a directory: $root")
            }

            val client = class_310.method_1551()
            // If any step in the call chain is null, the key falls back to minecraft:overworld.
            val dimKey = client.field_1687?.method_27983()?.method_29177()?.toString() ?: "minecraft:overworld"
            val dimFolder = dimToFolder(dimKey)

            // Discover actual .txt file from folder structure
            val candidates = buildFileCandidates(root, dimFolder)
            log.info("[XaeroCompat] root=$root  candidates=$candidates")
            // An existing regular file is preferred; otherwise the first candidate that does not
            // exist yet is used. Candidates that exist as directories are never chosen here.
            val targetFile = candidates.firstOrNull { Files.exists(it) && Files.isRegularFile(it) }
                ?: candidates.firstOrNull { !Files.exists(it) }
                ?: return logFail("no valid candidate file")

            if (Files.exists(targetFile) && Files.isDirectory(targetFile)) {
                return logFail("target is a directory: $targetFile")
            }

            // Write
            targetFile.parent?.let { Files.createDirectories(it) }
            // ${'$'} produces a literal $. Example: "home" at (10,64,-5) gives
            // waypoint:home:HO:10:64:-5:5:false:0:mw$default:0.0.
            val wpLine = "waypoint:$wpName:${wpName.take(2).uppercase()}:$x:$y:$z:5:false:0:mw${'$'}default:0.0"

            if (!Files.exists(targetFile)) {
                // A new file starts with the sets header line before the waypoint.
                targetFile.writeText("sets:mw${'$'}default\n$wpLine\n")
            } else {
                val existing = targetFile.readText()
                // Duplicates are matched on the whole line, so the same name at other coordinates
                // is still appended.
                if (existing.contains(wpLine)) {
                    log.info("[XaeroCompat] Waypoint already in file")
                    return true
                }
                targetFile.appendText("$wpLine\n")
            }

            log.info("[XaeroCompat] Waypoint '$wpName' written to $targetFile")
            // The reload result does not affect the return value; the file already holds the
            // waypoint.
            tryReload(interfaces, minimapIface, modMain)
            true
        } catch (e: Exception) {
            log.error("[XaeroCompat] fileWriteFallback error", e); false
        }
    }

    /** Map Minecraft dimension key to Xaero folder name */
    private fun dimToFolder(dimKey: String): String = when (dimKey) {
        "minecraft:overworld" -> "overworld"
        "minecraft:the_nether" -> "the_nether"
        "minecraft:the_end" -> "the_end"
        else -> dimKey.replace(':', '_').replace('/', '_')
    }

    /**
     * Build candidate .txt file paths under [root] for the given dimension folder.
     */
    private fun buildFileCandidates(root: Path, dimFolder: String): List<Path> {
        // listDirectoryEntries would throw on a missing folder, so a missing root yields one flat
        // path.
        if (!Files.exists(root)) return listOf(root.resolve("$dimFolder/mw${'$'}default.txt"))
        val results = mutableListOf<Path>()

        // 1. Flat: root/<dim>/mw$default.txt
        results.add(root.resolve("$dimFolder/mw\$default.txt"))

        // 2. Per-server: root/<server>/<dim>/mw$default.txt
        for (serverEntry in root.listDirectoryEntries().filter { Files.isDirectory(it) }) {
            // Each server folder adds its own dimension path before its matching subfolders, in
            // directory-listing order.
            results.add(serverEntry.resolve("$dimFolder/mw\$default.txt"))

            // 3. Dimension folders under server: root/<server>/<dim or dim%...>/mw$default.txt
            for (worldEntry in serverEntry.listDirectoryEntries().filter {
                // Any dim% folder matches, whatever the current dimension.
                Files.isDirectory(it) && (it.name == dimFolder || it.name.startsWith("dim%"))
            }) {
                results.add(worldEntry.resolve("mw\$default.txt"))
            }
        }

        return results
    }

    /**
     * Stops at the first no-arg method that runs on any of the three objects. A null object throws
     * at !!, and that exception is caught, so the loop moves on.
     */
    private fun tryReload(interfaces: Any?, minimapIface: Any?, modMain: Any?) {
        for (obj in listOf(interfaces, minimapIface, modMain)) {
            for (n in listOf("reloadWaypoints","reload","refreshWaypoints","loadWaypoints","updateWaypointCollection")) {
                try { obj!!.javaClass.getMethod(n).invoke(obj); return } catch (_: Exception) {}
            }
        }
    }

    /**
     * Returns false so that callers can write return logFail(...).
     */
    private fun logFail(msg: String): Boolean { log.warn("[XaeroCompat] File fallback: $msg"); return false }

    /**
     * Only NoSuchFieldException is handled here; access failures propagate to the caller's catch.
     */
    private fun getField(obj: Any, name: String): Any? {
        var cls: Class<*>? = obj.javaClass
        while (cls != null && cls != Any::class.java) {
            try { val f = cls.getDeclaredField(name); f.isAccessible = true; return f.get(obj) }
            catch (_: NoSuchFieldException) {}
            cls = cls.superclass
        }
        return null
    }

    /**
     * Tries an 8-argument and then a 9-argument constructor with fixed values 5, 0 and false. The
     * initials are the name's first two characters in upper case. Constructor exceptions propagate
     * to the caller.
     */
    private fun createWaypoint(cls: Class<*>, x: Int, y: Int, z: Int, name: String): Any? {
        val init = name.take(2).uppercase()
        val intType = Int::class.javaPrimitiveType
        val boolType = Boolean::class.javaPrimitiveType
        return try {
            cls.getDeclaredConstructor(intType, intType, intType, String::class.java, String::class.java, intType, intType, boolType)
                .newInstance(x, y, z, name, init, 5, 0, false)
        } catch (_: NoSuchMethodException) {
            try {
                cls.getDeclaredConstructor(intType, intType, intType, String::class.java, String::class.java, intType, intType, boolType, boolType)
                    .newInstance(x, y, z, name, init, 5, 0, false, false)
            } catch (_: NoSuchMethodException) {
                null
            }
        }
    }

    /**
     * Only public no-argument methods, inherited ones included; a failure or a null result moves
     * on to the next name.
     */
    private fun tryInvoke(obj: Any, vararg names: String): Any? {
        for (n in names) {
            try {
                val r = obj.javaClass.getMethod(n).invoke(obj)
                if (r != null) return r
            } catch (_: Exception) {}
        }
        return null
    }

    /**
     * Looks up the method on cls rather than on obj's runtime class, and turns any failure into
     * null.
     */
    private fun invokeOn(obj: Any, cls: Class<*>, name: String): Any? {
        return try { cls.getMethod(name).invoke(obj) } catch (_: Exception) { null }
    }
}

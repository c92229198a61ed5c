// Stand-in for Fabric Loader, which can't be had here: only what OblaFen calls.
// The host's part (the example, a test) fills [FabricLoader.loadedMods]; nothing is loaded until then.
package net.fabricmc.loader.api

interface FabricLoader {
    fun isModLoaded(id: String): Boolean

    companion object {
        /** Ids of the mods the host has loaded. */
        val loadedMods = mutableSetOf<String>()

        private val loader = object : FabricLoader {
            override fun isModLoaded(id: String) = id in loadedMods
        }

        @JvmStatic
        fun getInstance(): FabricLoader = loader
    }
}

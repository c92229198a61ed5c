// Stand-in for the Minecraft client, which can't be run here: only what OblaFen calls, under the
// intermediary names that its code uses. The host's part joins a world by setting the client's field_1687.
package net.minecraft

/** The client. */
class class_310 {
    /** The world the client is in; null until a world is joined. */
    var field_1687: class_638? = null

    companion object {
        private val client = class_310()

        @JvmStatic
        fun method_1551(): class_310 = client
    }
}

/** A client world, in the dimension its key names. */
class class_638(private val dimension: class_5321) {
    fun method_27983(): class_5321 = dimension
}

/** A registry key. */
class class_5321(private val id: class_2960) {
    fun method_29177(): class_2960 = id
}

/** An identifier. */
class class_2960(private val namespace: String, private val path: String) {
    override fun toString() = "$namespace:$path"
}

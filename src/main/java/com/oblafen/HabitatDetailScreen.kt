package com.oblafen

/** The habitat detail screen: only its species rows, as the species order reads them. */
class HabitatDetailScreen {
    /** One species row of the screen. */
    class SpeciesRow(val entry: SpeciesEntry)

    /** A species' spawn entry in the habitat; heavier spawns more often. */
    class SpeciesEntry(val weight: Int)
}

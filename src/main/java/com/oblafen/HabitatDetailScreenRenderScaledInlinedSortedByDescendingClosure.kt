package com.oblafen

/** Sort by weight descending (heavier sorts first). */
class HabitatDetailScreenRenderScaledInlinedSortedByDescendingClosure : Comparator<HabitatDetailScreen.SpeciesRow> {
    override fun compare(a: HabitatDetailScreen.SpeciesRow, b: HabitatDetailScreen.SpeciesRow): Int {
        // Passing b before a reverses the order; equal weights keep their order in a stable sort.
        return compareValues(b.entry.weight, a.entry.weight)
    }
}

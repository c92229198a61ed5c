/*
 * Checks that sorting species rows with the comparator puts the heaviest spawn weight first.
 */
package com.oblafen

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SpeciesOrderTest {
    @Test
    fun `heaviest spawn weight comes first`() {
        // Neither this order nor its reverse is descending, so a no-op or reversing comparator
        // fails.
        val rows = listOf(3, 30, 10).map { HabitatDetailScreen.SpeciesRow(HabitatDetailScreen.SpeciesEntry(it)) }
        val ordered = rows.sortedWith(HabitatDetailScreenRenderScaledInlinedSortedByDescendingClosure())
        assertEquals(listOf(30, 10, 3), ordered.map { it.entry.weight })
    }
}

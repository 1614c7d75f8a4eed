/*
 * Feeds text lines to FirmwareRevCache, then checks the SC01 revision, slotCan, and the three 407
 * slots, each formatted as 407 plus a two-digit Can and the version. Slots stay sorted by Can and
 * hold at most three distinct Cans. An unused slot shows EMPTY_SLOT and has Can -1.
 */
package com.mirodex.sc01remote.protocol

import org.junit.Assert.assertEquals
import org.junit.Test

class FirmwareRevCacheTest {
    private val cache = FirmwareRevCache()
    private val empty = FirmwareRevCache.EMPTY_SLOT

    @Test
    fun eachLineFormFillsItsSlotSortedByCan() {
        // The SC01 revision is read past a leading control byte and stops before the trailing
        // colon. The S entry in the QC line fills no slot, and a lower-case v is kept as written.
        cache.noteLine("\u0002>Hy:L_Core Rev 1.23: ok")
        cache.noteLine(">QC:FW:T12:x:2.5")
        cache.noteLine(">QC:FW:S1:x:9.9")
        cache.noteLine("MegMux_v3 Can=7")
        assertEquals("1.23", cache.sc01Revision)
        assertEquals(listOf("40707  v3", "40712  V2.5", empty), cache.formattedSlots())
        // Without Can= a Firmware Rev line goes to the lowest known address.
        cache.noteLine("Firmware Rev 4.0")
        assertEquals(listOf("40707  V4.0", "40712  V2.5", empty), cache.formattedSlots())
        assertEquals(listOf(7, 12, -1), (0..2).map(cache::slotCan))
    }

    @Test
    fun meg407LinesTakeTheirCanAddressOrZero() {
        cache.noteLine("Meg407_V2.05 Can=12")
        // A 407 line without Can= goes to Can 0, and a missing V is added.
        cache.noteLine("boot meg407_1.7")
        cache.noteLine("Meg407_3.1 Can=20")
        assertEquals(listOf("40700  V1.7", "40712  V2.05", "40720  V3.1"), cache.formattedSlots())
    }

    @Test
    fun sameCanOverwritesAndAFourthCanIsDropped() {
        cache.noteLine("Firmware Rev 1.0 Can=5")
        cache.noteLine("Firmware Rev 1.1 Can=3")
        cache.noteLine("Firmware Rev 1.2 Can=9")
        cache.noteLine("Firmware Rev 2.0 Can=5")
        // Can 5 is overwritten with 2.0. Can 1 is dropped, even though it is the lowest, because
        // three Cans are already held.
        cache.noteLine("Firmware Rev 1.0 Can=1")
        assertEquals(listOf("40703  V1.1", "40705  V2.0", "40709  V1.2"), cache.formattedSlots())
    }

    @Test
    fun placeholdersAreIgnoredAndResetEmptiesAll() {
        // Placeholder versions and an empty SC01 revision leave everything empty.
        cache.noteLine("Firmware Rev ---- Can=4")
        cache.noteLine(">Hy:L_Core Rev ")
        assertEquals(listOf(empty, empty, empty), cache.formattedSlots())
        assertEquals("----", cache.sc01Revision)
        cache.noteLine(">Hy:L_Core Rev 1.0")
        cache.noteLine("Firmware Rev 1.0 Can=4")
        cache.reset()
        assertEquals(listOf(empty, empty, empty), cache.formattedSlots())
        assertEquals("----", cache.sc01Revision)
        assertEquals(-1, cache.slotCan(0))
    }
}

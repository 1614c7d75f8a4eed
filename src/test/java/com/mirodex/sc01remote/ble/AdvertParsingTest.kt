/*
 * Tests the two advert parsers on raw bytes built by ad. Each field is a length byte that counts
 * the type byte, then a type byte, then the data.
 */
package com.mirodex.sc01remote.ble

import com.mirodex.sc01remote.ble.Sc01BleScanner.Companion.adHasSppUuid
import com.mirodex.sc01remote.ble.Sc01BleScanner.Companion.parseNameFromAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AdvertParsingTest {
    private fun ad(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun nameComesFromTheFirstShortOrCompleteNameField() {
        // A flags field followed by a short name loses the name's trailing zero byte. When both
        // name types appear, the first field wins, and a UUID list alone gives null.
        assertEquals("MEG", parseNameFromAd(ad(2, 0x01, 0x06, 5, 0x08, 'M'.code, 'E'.code, 'G'.code, 0)))
        assertEquals("ab", parseNameFromAd(ad(3, 0x09, 'a'.code, 'b'.code, 2, 0x08, 'c'.code)))
        assertNull(parseNameFromAd(ad(3, 0x03, 0xF0, 0xAB)))
    }

    @Test
    fun serviceIsFoundInEitherSixteenBitList() {
        // 0xABF0 is matched as the little-endian pair F0 AB at any position in a type 0x02 or 0x03
        // list. Reversed bytes and a 0x16 field do not count.
        assertTrue(adHasSppUuid(ad(5, 0x02, 0x0D, 0x18, 0xF0, 0xAB)))
        assertTrue(adHasSppUuid(ad(2, 0x01, 0x06, 3, 0x03, 0xF0, 0xAB)))
        assertFalse(adHasSppUuid(ad(3, 0x03, 0xAB, 0xF0)))
        assertFalse(adHasSppUuid(ad(3, 0x16, 0xF0, 0xAB)))
    }

    @Test
    fun aFieldRunningPastTheEndStopsParsing() {
        // A length running past the end, or a zero length, ends parsing with no result, even when
        // a name follows.
        assertNull(parseNameFromAd(ad(6, 0x09, 'M'.code, 'E'.code)))
        assertFalse(adHasSppUuid(ad(5, 0x03, 0xF0, 0xAB)))
        assertNull(parseNameFromAd(ad(0, 0x09, 'M'.code)))
    }
}

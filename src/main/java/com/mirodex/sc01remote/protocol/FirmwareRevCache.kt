package com.mirodex.sc01remote.protocol

/**
 * Parse state that turns MEGcontroller line output into a 3-slot firmware revision table plus a
 * separate "SC01 Revision" read off the `>Hy:L_Core Rev ...` line.
 *
 * The 3 slots are always kept sorted ascending by CAN address, with empty slots sorting last.
 */
class FirmwareRevCache {
    // Slots stay sorted ascending by CAN address, with empty slots (canAddr < 0) sorting last.
    private val canAddress = intArrayOf(-1, -1, -1)
    /**
     * Each revision[i] belongs to canAddress[i], so sortSlots always swaps both arrays together.
     */
    private val revision = arrayOf("", "", "")

    // The `>Hy:L_Core Rev ...` line's revision, shown separately from the 3 board slots.
    var sc01Revision: String = "----"
        private set

    /**
     * Formatted display line for each of the 3 slots, or the empty-slot placeholder for a slot
     * that hasn't been seen yet.
     */
    fun formattedSlots(): List<String> = (0 until SLOT_COUNT).map(::formatSlot)

    /** CAN address for slot [slotIndex] (0..2), or -1 if that slot hasn't been seen yet. */
    fun slotCan(slotIndex: Int): Int = if (slotIndex in 0 until SLOT_COUNT) canAddress[slotIndex] else -1

    /**
     * Update the cache from one completed firmware line. Recognizes `>Hy:L_Core Rev`, `>QC:FW:`,
     * `MegMux_` / `Meg407` tagged lines and `Firmware Rev` lines.
     */
    fun noteLine(line: String) {
        var text = line
        // Leading control characters below space are stripped so the prefix checks still match
        // when a line starts with one.
        while (text.isNotEmpty() && text[0] < ' ') {
            text = text.substring(1)
        }

        if (text.startsWith(">Hy:L_Core Rev ")) {
            val rest = text.removePrefix(">Hy:L_Core Rev ").trim()
            // Takes the token up to the first ':' or space, e.g. ">Hy:L_Core Rev 1.23: ok" gives
            // "1.23". An empty token keeps the previous value.
            val token = rest.takeWhile { it != ':' && it != ' ' }
            if (token.isNotEmpty()) sc01Revision = token
            return
        }

        // ">QC:FW:[T|t]<address>...:<rev>" -- records starting with S/s are ignored; the revision
        // follows the last ':'.
        if (text.startsWith(">QC:FW:")) {
            val afterPrefix = text.substring(">QC:FW:".length)
            if (afterPrefix.startsWith("S") || afterPrefix.startsWith("s")) return

            val body =
                if (afterPrefix.startsWith("T") || afterPrefix.startsWith("t")) afterPrefix.substring(1) else afterPrefix
            val rowStr = body.takeWhile { it.isDigit() }
            val rowId = rowStr.toIntOrNull() ?: return
            val colon = text.lastIndexOf(':')
            if (colon < 0) return
            // The revision comes after the last ':' of the whole line, e.g. ">QC:FW:T12:x:2.5"
            // gives row 12 and "2.5".
            val rev = text.substring(colon + 1)
            storeSlot(rowId, copyToken(rev))
            return
        }

        // Revision follows "MegMux_", "Meg407_" or "meg407"/"Meg407"; the CAN address comes from
        // an optional "Can=N" tag, defaulting to 0.
        val muxAt = text.indexOf("MegMux_")
        // 7 is the length of "MegMux_", so the tail starts right after the tag.
        var megTail: String? = if (muxAt >= 0) text.substring(muxAt + 7) else null
        if (megTail == null) {
            val leaderAt = text.indexOf("Meg407_")
            if (leaderAt >= 0) {
                megTail = text.substring(leaderAt + 7)
            } else {
                var meg407At = text.indexOf("meg407")
                if (meg407At < 0) meg407At = text.indexOf("Meg407")
                if (meg407At >= 0) {
                    // 6 is the length of "meg407". An optional '_' right after it is also skipped.
                    var idx = meg407At + 6
                    if (idx < text.length && text[idx] == '_') idx += 1
                    megTail = text.substring(idx)
                }
            }
        }
        if (megTail != null) {
            val canAt = text.indexOf("Can=")
            val can = if (canAt >= 0) {
                // Reads the digits after "Can=", e.g. "Can=12" gives 12. No digits gives 0.
                text.substring(canAt + 4).takeWhile { it.isDigit() }.toIntOrNull() ?: 0
            } else {
                0
            }
            storeSlot(can, copyToken(megTail))
            return
        }

        val firmAt = text.indexOf("Firmware Rev")
        if (firmAt >= 0) {
            var rev = text.substring(firmAt + "Firmware Rev".length)
            while (rev.startsWith(" ")) rev = rev.substring(1)
            val canAt = text.indexOf("Can=")
            // Without a Can= tag, fall back to the first slot's address.
            val can = if (canAt >= 0) {
                text.substring(canAt + 4).takeWhile { it.isDigit() }.toIntOrNull() ?: 0
            } else {
                // After sorting, slot 0 holds the lowest known address. With no slots filled, this
                // gives 0.
                canAddress[0].takeIf { it >= 0 } ?: 0
            }
            storeSlot(can, copyToken(rev))
        }
    }

    /** Text up to the first '\n', '\r', or ' ' (whichever comes first). */
    private fun copyToken(src: String): String {
        return src.takeWhile { it != '\n' && it != '\r' && it != ' ' }
    }

    private fun storeSlot(can: Int, revToken: String) {
        // Empty tokens and "----" placeholders never create or overwrite a slot.
        if (revToken.isEmpty() || revToken.startsWith("----")) return
        // De-dup: overwrite the existing slot with the same CAN address rather than adding a
        // second one.
        for (i in 0 until SLOT_COUNT) {
            if (canAddress[i] == can) {
                revision[i] = revToken
                return
            }
        }
        // First free slot (+ re-sort below). When all slots are taken the line is dropped.
        for (i in 0 until SLOT_COUNT) {
            if (canAddress[i] < 0) {
                canAddress[i] = can
                revision[i] = revToken
                // Only a new address can break the order. Overwriting an existing slot keeps its
                // position, so no sort is needed there.
                sortSlots()
                return
            }
        }
    }

    // Bubble sort: 3 slots is too small for anything cleverer
    private fun sortSlots() {
        for (pass in 0 until SLOT_COUNT - 1) {
            for (j in 0 until SLOT_COUNT - 1 - pass) {
                val aEmpty = canAddress[j] < 0
                val bEmpty = canAddress[j + 1] < 0
                val swap = when {
                    // Empty slots move right, so filled slots stay packed at the front.
                    aEmpty && !bEmpty -> true
                    !aEmpty && !bEmpty && canAddress[j] > canAddress[j + 1] -> true
                    else -> false
                }
                if (swap) {
                    val tc = canAddress[j]
                    val tr = revision[j]
                    canAddress[j] = canAddress[j + 1]
                    revision[j] = revision[j + 1]
                    canAddress[j + 1] = tc
                    revision[j + 1] = tr
                }
            }
        }
    }

    private fun formatSlot(i: Int): String {
        if (canAddress[i] < 0) return EMPTY_SLOT
        val revToken = revision[i]
        // For example, address 5 with "1.2" gives "40705  V1.2", and "v3" stays "40705  v3".
        // Addresses of 3 or more digits are not truncated.
        val can = canAddress[i].toString().padStart(2, '0')
        return if (revToken.startsWith("V") || revToken.startsWith("v")) {
            "407${can}  $revToken"
        } else {
            "407${can}  V$revToken"
        }
    }

    /**
     * Returns the cache to the same state as a new instance.
     */
    fun reset() {
        sc01Revision = "----"
        for (i in 0 until SLOT_COUNT) {
            canAddress[i] = -1
            revision[i] = ""
        }
    }

    companion object {
        const val EMPTY_SLOT = "407--  ----"
        const val SLOT_COUNT = 3
    }
}

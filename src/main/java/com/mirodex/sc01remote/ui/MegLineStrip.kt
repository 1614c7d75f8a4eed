package com.mirodex.sc01remote.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One cell of a MEG text line.
 */
private sealed class MegCell {
    object Gap : MegCell()
    data class Box(val filled: Boolean, val color: Color) : MegCell()
    data class Glyph(val ch: Char, val color: Color) : MegCell()
}

// SetColor palette as RGB565, indexed by the SetColor byte minus 0xE0.
private val SetColorRgb565 = intArrayOf(
    0x0000, 0xFFFF, 0xF800, 0x07E0, 0x001F, 0xFFE0, 0x07FF, 0xF81F, 0xC618, 0x8410,
    0x8000, 0x8400, 0x0400, 0x8010, 0x0410, 0x0010, 0x8800, 0xFB08, 0xFEA0, 0x9E66,
    0x2444, 0x07EF, 0x0451, 0xAF7D, 0xB71C, 0x05FF, 0x867F, 0x0011, 0x7B5D, 0x901A,
    0xDD1B, 0xF7BB,
)

/** RGB565 -> Compose Color, expanding each 5/6-bit component to 8 bits by repeating its
 *  high bits in the low bits. */
private fun rgb565ToColor(rgb565: Int): Color {
    val r5 = (rgb565 shr 11) and 0x1F
    val g6 = (rgb565 shr 5) and 0x3F
    val b5 = rgb565 and 0x1F
    // Repeating the high bits maps full scale to 255, e.g. 0xF800 gives (255, 0, 0).
    val r = (r5 shl 3) or (r5 shr 2)
    val g = (g6 shl 2) or (g6 shr 4)
    val b = (b5 shl 3) or (b5 shr 2)
    return Color(r, g, b)
}

/**
 * Renders [rawLine] as a MEG character grid at one fixed cell width, rather than trusting a
 * UI font's own advance widths. Cell width comes from [width] and [charLimit] only, so it
 * can't depend on any font's metrics.
 *
 * [rawLine] holds one byte per char (Latin-1). `0x89` TAB jumps to absolute column 26;
 * `0x81`/`0x82` are filled/hollow square boxes; `0xE0+n` is SetColor. Other control bytes are
 * never counted as printable columns.
 */
@Composable
fun MegLineStrip(left: Int, top: Int, width: Int, height: Int, rawLine: String, charLimit: Int = 45) {
    // Each column is width / charLimit, but never under 6, e.g. 360 / 45 = 8; at width 180 the 6
    // floor makes 45 cells span 270, past the strip.
    val cellWidth = ((width.toFloat() / charLimit).coerceAtLeast(6f))
    // Latin-1 keeps each char at or below 0xFF as the one byte of the same value.
    val bytes = rawLine.toByteArray(Charsets.ISO_8859_1)
    val cells = ArrayList<MegCell>(charLimit)
    var currentColor = Sc01Palette.keyFg // ink used until a SetColor byte arrives
    var col = 0
    var i = 0
    // Bytes left after charLimit columns are dropped, including any later SetColor bytes.
    while (i < bytes.size && col < charLimit) {
        // Bytes are signed, so the mask is needed for 0x89 or 0xE0 to compare as written.
        val c = bytes[i].toInt() and 0xFF
        i++
        when {
            c == 0x89 -> { // TAB - jump to absolute column 26
                // At or past column 26 a TAB adds nothing; it never moves back.
                while (col < 26 && col < charLimit) {
                    cells.add(MegCell.Gap)
                    col++
                }
            }
            c == 0x81 || c == 0x82 -> { // square box
                cells.add(MegCell.Box(filled = c == 0x81, color = currentColor))
                col++
            }
            c >= 0xE0 -> { // SetColor - changes ink, occupies no cell
                val index = c - 0xE0
                // The palette has 32 entries, so 0xE0 through 0xFF all land in range.
                if (index in SetColorRgb565.indices) {
                    currentColor = rgb565ToColor(SetColorRgb565[index])
                }
            }
            c < 0x80 && c >= 0x20 -> {
                cells.add(MegCell.Glyph(c.toChar(), currentColor))
                col++
            }
            // Any other byte is ignored and occupies no cell.
            else -> { }
        }
    }

    Row(
        modifier = Modifier
            .offset(left.dp, top.dp)
            .size(width.dp, height.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Every cell, Gap included, takes one cellWidth slot so columns line up.
        cells.forEach { cell ->
            when (cell) {
                is MegCell.Gap -> Box(
                    modifier = Modifier.width(cellWidth.dp).size(cellWidth.dp, height.dp),
                )
                is MegCell.Box -> {
                    // Filled square for 0x81, hollow (border) square for 0x82.
                    val boxSize = (cellWidth - 2f).coerceAtLeast(6f)
                    Box(
                        modifier = Modifier.size(cellWidth.dp, height.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // At the 6 floor the square fills the whole cell width.
                        Box(
                            modifier = Modifier
                                .size(boxSize.dp)
                                .then(
                                    if (cell.filled) Modifier.background(cell.color)
                                    else Modifier.border(2.dp, cell.color)
                                ),
                        )
                    }
                }
                is MegCell.Glyph -> Text(
                    text = cell.ch.toString(),
                    modifier = Modifier.width(cellWidth.dp),
                    color = cell.color,
                    fontSize = 16.sp,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    overflow = TextOverflow.Clip,
                )
            }
        }
    }
}

/*
 * Draws a fixed 480x320 logical canvas, scaled to fit the screen, and provides helpers that place
 * buttons and text at absolute positions inside it. Sc01Canvas letterboxes the canvas on black
 * within the safe-drawing insets and scales everything it draws by one uniform factor. The helper
 * composables position themselves with offset from the canvas top-left, so their left, top, width
 * and height are canvas units rather than screen dp.
 */
package com.mirodex.sc01remote.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mirodex.sc01remote.R

@Composable
fun Sc01Canvas(content: @Composable BoxScope.() -> Unit) {
    // maxWidth and maxHeight are measured after the insets padding, so the scale never pushes the
    // canvas under system bars or cutouts.
    BoxWithConstraints(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .windowInsetsPadding(WindowInsets.safeDrawing),
        contentAlignment = Alignment.Center,
        propagateMinConstraints = false,
    ) {
        // Fit the fixed 480x320 canvas into the available space, keeping its aspect ratio.
        val scale = minOf(maxWidth.value / 480f, maxHeight.value / 320f)
        // For example, 960x400 dp of free space gives min(2.0, 1.25) = 1.25, so the canvas draws
        // at 600x400 and is centred with black bars at the sides. requiredSize keeps the layout at
        // exactly 480x320 whatever the constraints are, and the layer scales only at draw time, so
        // children keep canvas coordinates.
        Box(
            modifier =
                Modifier
                    .requiredSize(480.dp, 320.dp)
                    .graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                        // Scaling about the centre keeps the scaled canvas centred on the spot the
                        // parent aligned it to.
                        transformOrigin = TransformOrigin.Center
                    }
                    .background(Sc01Palette.canvasBlack),
            contentAlignment = Alignment.TopStart,
        ) {
            // Children run in a TopStart BoxScope, so their offsets are measured from the canvas
            // corner.
            content()
        }
    }
}

@Composable
fun HomeMarkButton(left: Int, top: Int, onClick: () -> Unit) {
    // The whole 90x50 box is tappable; the image is fitted inside it with a 4 dp inset.
    Box(
        modifier =
            Modifier
                .offset(left.dp, top.dp)
                .size(90.dp, 50.dp)
                .background(Sc01Palette.canvasBlack)
                .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.pctge_mark),
            contentDescription = "Home",
            modifier = Modifier.fillMaxSize().padding(4.dp),
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
fun PixelButton(
    left: Int,
    top: Int,
    width: Int,
    height: Int,
    label: String,
    background: Color,
    foreground: Color,
    enabled: Boolean = true,
    fontSize: Int = 14,
    onClick: () -> Unit,
) {
    // When enabled is false, the box ignores clicks and the label switches to the disabled colour,
    // but the background and border stay the same.
    Box(
        modifier =
            Modifier
                .offset(left.dp, top.dp)
                .size(width.dp, height.dp)
                .background(background)
                .border(1.dp, foreground.copy(alpha = 0.45f))
                .clickable(enabled = enabled, onClick = onClick)
                .wrapContentSize(Alignment.Center),
        contentAlignment = Alignment.Center,
    ) {
        // Long labels wrap to at most two lines, and anything beyond that is clipped.
        Text(
            text = label,
            color = if (enabled) foreground else Sc01Palette.keyDisabledFg,
            fontSize = fontSize.sp,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Clip,
            maxLines = 2,
        )
    }
}

@Composable
fun PixelLabel(
    left: Int,
    top: Int,
    width: Int,
    height: Int,
    text: String,
    color: Color = Sc01Palette.white,
    fontSize: Int = 12,
    selected: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    // Selection overrides the given colour and highlights the row in yellow.
    val rowColor = if (selected) Sc01Palette.yellowFg else color
    val rowBg = if (selected) Sc01Palette.yellowBg else Color.Transparent
    // The clickable modifier is added only when onClick is non-null, so plain labels take no
    // touches and show no ripple.
    Box(
        modifier =
            Modifier
                .offset(left.dp, top.dp)
                .size(width.dp, height.dp)
                .background(rowBg)
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The text is limited to one line and is clipped at the box edge.
        Text(
            text = text,
            color = rowColor,
            fontSize = fontSize.sp,
            fontFamily = FontFamily.Monospace,
            overflow = TextOverflow.Clip,
            maxLines = 1,
        )
    }
}

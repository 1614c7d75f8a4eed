/*
 * Draws the splash: the given caption as one large white label across the canvas.
 */
package com.mirodex.sc01remote.ui.screens

import androidx.compose.runtime.Composable
import com.mirodex.sc01remote.ui.PixelLabel
import com.mirodex.sc01remote.ui.Sc01Canvas
import com.mirodex.sc01remote.ui.Sc01Palette

@Composable
fun SplashScreen(caption: String) {
    Sc01Canvas {
        PixelLabel(20, 140, 440, 40, caption, Sc01Palette.white, 20)
    }
}

/*
 * Formats keypress commands; for example, xStar(8, 2) returns "X8*2" followed by a line feed.
 */
package com.mirodex.sc01remote.protocol

object KeyTables {
    /**
     * "X<screen>*<button><LF>" keypress.
     */
    fun xStar(screenId: Int, buttonId: Int): String = "X$screenId*$buttonId\n"
}

/*
 * Holds one menu entry as key, title, icon and path strings.
 */
package ru.sytanex.app

data class MenuItem(val key: String, val title: String, val icon: String, val path: String)

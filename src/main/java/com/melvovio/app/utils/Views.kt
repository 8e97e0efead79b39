package com.melvovio.app.utils

import android.view.View

/** Hides the view and frees its space. */
fun View.gone() {
    visibility = View.GONE
}

/** Shows the view. */
fun View.visible() {
    visibility = View.VISIBLE
}

/** Hides the view and keeps its space. */
fun View.invisible() {
    visibility = View.INVISIBLE
}

/**
 * show and hide are aliases; hide frees the space, just like gone.
 */
fun View.show() = visible()

fun View.hide() = gone()

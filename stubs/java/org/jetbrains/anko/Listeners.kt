/*
 * Stand-in for Anko's `onClick` extension (Anko is not served by any registry): sets the view's
 * click listener.
 */
package org.jetbrains.anko

import android.view.View

fun View.onClick(l: (v: View?) -> Unit) = setOnClickListener(l)

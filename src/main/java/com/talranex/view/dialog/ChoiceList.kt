package com.talranex.view.dialog

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView

/**
 * The body of the settings' choice dialogs: a title and one radio button per entry, the current
 * entry checked; a tap on an entry closes the dialog and hands its index to onPick.
 */
internal fun showChoiceList(context: Context, title: String, entries: List<String>, current: Int, onPick: (Int) -> Unit): Dialog {
    val dialog = Dialog(context)
    val column = DialogViews.column(dialog)
    DialogViews.text(column, title, 18)
    val group = RadioGroup(context)
    entries.forEachIndexed { index, entry ->
        val button = RadioButton(context)
        button.id = index + 1
        button.text = entry
        button.isChecked = index == current
        button.setOnClickListener {
            dialog.dismiss()
            onPick(index)
        }
        group.addView(button, RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    val scroll = ScrollView(context)
    scroll.addView(group)
    column.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    dialog.show()
    return dialog
}

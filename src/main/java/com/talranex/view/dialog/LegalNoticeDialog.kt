/*
 * Builds a plain Dialog on a DialogViews column: a title, a scroll area holding the notice text,
 * and a single OK row that dismisses the dialog. makeText shows the dialog before returning it.
 */
package com.talranex.view.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

import com.rendaren.ipc.R

/** The app's legal notice, scrollable, with one button that closes it. */
class LegalNoticeDialog {
    companion object {
        fun makeText(context: Context): Dialog {
            val dialog = Dialog(context)
            val column = DialogViews.column(dialog)
            DialogViews.text(column, context.getString(R.string.str_more_legal_notice), 18)
            val scroll = ScrollView(context)
            // DialogViews.text adds its view with LinearLayout params, so the text goes into this
            // vertical LinearLayout, which is the ScrollView's one child.
            val body = LinearLayout(context)
            body.orientation = LinearLayout.VERTICAL
            // Long running text reads better aligned to the start than centred as DialogViews.text
            // sets it.
            DialogViews.text(body, context.getString(R.string.str_more_legal_notice_text), 14).gravity = Gravity.START
            scroll.addView(body)
            // The scroll area is fixed at half the screen height in pixels (1920 px gives 960) so
            // that OK stays on screen however long the notice is.
            val height = context.resources.displayMetrics.heightPixels / 2
            column.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))
            val ok = DialogViews.button(DialogViews.buttonRow(column), context.getString(R.string.ok))
            ok.setOnClickListener { dialog.dismiss() }
            dialog.show()
            return dialog
        }
    }
}

/*
 * Adds Context extensions that show a one-button alert dialog; the three overloads differ only in
 * whether title and message are resource IDs or strings.
 */
package com.alritia.biz.staff

import android.content.Context

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

fun Context.showAlertDialog(@StringRes title: Int, @StringRes message: Int) {
    val builder = AlertDialog.Builder(this)
    // A title resource ID of 0 means no title, so the dialog shows only the message.
    if (title != 0) {
        builder.setTitle(title)
    }
    // The OK listener does nothing beyond the default dismissal.
    builder.setMessage(message)
        .setPositiveButton(android.R.string.ok) { _, _ -> }
        .create()
        .show()
}

fun Context.showAlertDialog(@StringRes title: Int, message: String) {
    val builder = AlertDialog.Builder(this)
    if (title != 0) {
        builder.setTitle(title)
    }
    builder.setMessage(message)
        .setPositiveButton(android.R.string.ok) { _, _ -> }
        .create()
        .show()
}

fun Context.showAlertDialog(title: String, message: String) {
    val builder = AlertDialog.Builder(this)
    // An empty title string likewise leaves the title out.
    if (title.isNotEmpty()) {
        builder.setTitle(title)
    }
    builder.setMessage(message)
        .setPositiveButton(android.R.string.ok) { _, _ -> }
        .create()
        .show()
}

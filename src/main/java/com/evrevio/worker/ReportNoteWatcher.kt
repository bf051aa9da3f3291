/*
 * Copies the whole field text into the report draft on every change, so the draft's note matches
 * what the user typed.
 */
package com.evrevio.worker

import android.text.Editable
import android.text.TextWatcher

internal class ReportNoteWatcher(private val draft: MainActivity.ReportDraft) : TextWatcher {
    override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) { draft.note = value.toString() }
    override fun afterTextChanged(value: Editable?) = Unit
}

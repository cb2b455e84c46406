/*
 * Lists questions that show either a free-text field or a tappable answer line, and keeps typed
 * text in Constants.questionsArray. onBindViewHolder picks the row's form from the entry's
 * jsonArray and answerID. Tapping the answer line calls action with the row position and leaves
 * the choice of answer to the caller. setListener adds a single watcher per holder, and that
 * watcher writes typed text by the holder's current adapter position.
 */
package com.alritro.wefix.Adapters

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.DataClasses.QuestionClass
import com.alritro.wefix.R

import java.util.ArrayList

class QuestionsAdapter(
    val array: ArrayList<QuestionClass>,
    val context: Context,
    val action: (Int) -> Unit
): RecyclerView.Adapter<QuestionsAdapter.ViewHolder>() {

    class ViewHolder(itemView: View, itemType: Int): RecyclerView.ViewHolder(itemView) {
        val questionTextView: TextView = itemView.findViewById(R.id.id_question)
        val answerTextView: TextView = itemView.findViewById(R.id.id_answer)
        val editText: EditText = itemView.findViewById(R.id.id_edit_text)
        /**
         * Set once a watcher has been added, so a reused holder does not pile up more watchers.
         */
        var watched = false
    }

    @SuppressLint("InflateParams")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.row_layout_question, parent, false)
        return ViewHolder(itemView, viewType)
    }

    override fun onBindViewHolder(p0: ViewHolder, p1: Int) {
        val qc: QuestionClass = array[p1]
        p0.questionTextView.text = qc.question
        // On a holder that already has a watcher, this call fires it and writes qc.text into
        // Constants.questionsArray at the holder's position.
        p0.editText.setText(qc.text)
        // With no options the row is a plain text question, so only the edit field shows. With
        // options, an empty answerID shows a blank gray line. An answerID of "0" shows the "other"
        // label plus the edit field, and any other ID shows the stored answer.
        if (qc.jsonArray.length() == 0) {
            p0.answerTextView.visibility = View.GONE
            p0.editText.visibility = View.VISIBLE
            setListener(p0)
        } else {
            p0.answerTextView.visibility = View.VISIBLE
            if (qc.answerID.isEmpty()) {
                p0.editText.visibility = View.GONE
                p0.answerTextView.text = ""
                p0.answerTextView.setTextColor(context.getColor(R.color.dark_gray))
            } else if (qc.answerID == "0") {
                p0.editText.visibility = View.VISIBLE
                p0.answerTextView.text = context.getString(R.string.other)
                p0.answerTextView.setTextColor(context.getColor(R.color.black))
                setListener(p0)
            } else {
                p0.editText.visibility = View.GONE
                p0.answerTextView.text = qc.answer
                p0.answerTextView.setTextColor(context.getColor(R.color.black))
            }
            p0.answerTextView.setOnClickListener { action(p1) }
        }
    }

    override fun getItemCount(): Int {
        return array.size
    }

    /**
     * Adds one watcher per view holder. It writes to the row the holder shows when the user types.
     */
    fun setListener(viewHolder: ViewHolder) {
        if (viewHolder.watched) return
        viewHolder.watched = true
        viewHolder.editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p1: Editable?) {

            }

            override fun beforeTextChanged(p1: CharSequence?, p2: Int, p3: Int, p4: Int) {

            }

            override fun onTextChanged(p1: CharSequence?, p2: Int, p3: Int, p4: Int) {
                val text: String = p1.toString()
                // adapterPosition is read while the user types, so the text goes to the row the
                // holder shows now, not the row it was first bound to.
                Constants.questionsArray[viewHolder.adapterPosition].text = text
            }

        })
    }
}

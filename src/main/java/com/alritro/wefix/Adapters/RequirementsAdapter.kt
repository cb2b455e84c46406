/*
 * Shows a read-only list of question and answer pairs built from PickerClass entries, one row
 * each, with no click handling. Each bind sets both text views from the entry at that position, so
 * a reused row shows only the current entry's data.
 */
package com.alritro.wefix.Adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alritro.wefix.DataClasses.PickerClass
import com.alritro.wefix.R

import java.util.ArrayList

class RequirementsAdapter(
    val array: ArrayList<PickerClass>
): RecyclerView.Adapter<RequirementsAdapter.ViewHolder>() {
    class ViewHolder(itemView: View, itemType: Int): RecyclerView.ViewHolder(itemView) {
        val questionTextView: TextView = itemView.findViewById(R.id.id_question)
        val answerTextView: TextView = itemView.findViewById(R.id.id_answer)
    }
    @SuppressLint("InflateParams")
    override fun onCreateViewHolder(p0: ViewGroup, p1: Int): RequirementsAdapter.ViewHolder {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        val itemView: View = LayoutInflater.from(p0.context).inflate(R.layout.row_layout_requirement, p0, false)
        return ViewHolder(itemView, p1)
    }

    override fun onBindViewHolder(p0: RequirementsAdapter.ViewHolder, p1: Int) {
        val pc: PickerClass = array[p1]
        // id holds the question text and title holds the answer.
        p0.questionTextView.text = pc.id
        p0.answerTextView.text = pc.title
    }

    override fun getItemCount(): Int {
        return array.size
    }
}

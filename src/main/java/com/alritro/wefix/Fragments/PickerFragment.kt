/*
 * Shows a tappable list of PickerClass items and reports the choice to whoever opened it. Picking
 * a row calls select with its position and then close. A tap on the surrounding layout only calls
 * close.
 */
package com.alritro.wefix.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alritro.wefix.Adapters.PickerAdapter
import com.alritro.wefix.DataClasses.PickerClass
import com.alritro.wefix.R

class PickerFragment : Fragment() {

    companion object {
        fun newInstance() = PickerFragment()
    }

    /**
     * Read once, when setViews builds the adapter, so it must be replaced before the view is
     * created.
     */
    var array = arrayListOf<PickerClass>()
    lateinit var adapter: PickerAdapter
    /**
     * Both callbacks are lateinit and must be assigned by the caller before any tap, or the tap
     * throws UninitializedPropertyAccessException.
     */
    lateinit var select: (Int) -> Unit
    lateinit var close: () -> Unit

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_picker, container, false)
        setViews(view)
        return view
    }

    fun setViews(view: View) {
        val relative: RelativeLayout = view.findViewById(R.id.id_relative_layout)
        val recycler: RecyclerView = view.findViewById(R.id.id_recycler_view)
        relative.setOnClickListener {
            close()
        }
        // The selection is reported before close runs, so the caller sees the chosen position
        // before the picker is dismissed.
        adapter = PickerAdapter(array) {
            select(it)
            close()
        }
        recycler.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recycler.adapter = adapter
    }

}

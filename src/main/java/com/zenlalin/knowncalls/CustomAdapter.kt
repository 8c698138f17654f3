package com.zenlalin.knowncalls

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Rows of missing permissions. The list belongs to the fragment, which changes it and then calls
 * notifyDataSetChanged. Each row shows a title and the description mapped to it.
 */
class CustomAdapter(
    private val activity: Activity,
    private val items: MutableList<Int>,
    private val descriptions: Map<Int, Int>
) : RecyclerView.Adapter<CustomAdapter.ViewHolder>() {
    private var onItemClick: (Int) -> Unit = {}

    fun setOnItemClick(listener: (Int) -> Unit) {
        onItemClick = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_permission, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val titleId = items[position]
        holder.title.text = activity.getString(titleId)
        holder.description.text = descriptions[titleId]?.let { activity.getString(it) } ?: ""
        holder.itemView.setOnClickListener { onItemClick(titleId) }
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.permission_title)
        val description: TextView = view.findViewById(R.id.permission_description)
    }
}

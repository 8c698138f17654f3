/*
 * Binds info menu entries to rows and turns a tap on a row into an action, mostly opening a URL
 * through UrlOpener. Titles and descriptions come from each entry's string resources, with two
 * exceptions: the store feedback title is formatted with installerSourceName, and the about
 * description is formatted with a fixed string. The owning fragment sets both public properties.
 * Tapping the store entry clears its description and sets isFeedbackDescriptionVisible to false,
 * which the fragment reads back later.
 */
package com.zenlalin.knowncalls

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zenlalin.knowncalls.databinding.FragmentItemBinding

/**
 * [RecyclerView.Adapter] that displays the items of the info menu.
 */
class InfoRecyclerViewAdapter(
    private val values: List<ContentOtherMenu>,
    private val context: Context
) :
    RecyclerView.Adapter<InfoRecyclerViewAdapter.ViewHolder>() {

    /**
     * It defaults to true until the owner sets it, and within this adapter only a tap on the store
     * entry changes it.
     */
    var isFeedbackDescriptionVisible: Boolean = true
    /**
     * Serves both as the format argument of the store title and as the store passed to
     * openAppInStore.
     */
    var installerSourceName: String = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        return ViewHolder(
            FragmentItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = values[position]
        holder.title.text = context.getString(item.name)
        holder.image.setImageResource(item.imageId)
        // For the store entry, the plain title set above is replaced by its format string filled
        // with installerSourceName.
        if (item.name == R.string.store_description) {
            holder.title.text = String.format(
                context.getString(R.string.store_description),
                installerSourceName
            )
        }
        if (item.description == R.string.about_description) {
            holder.description.text = String.format(
                context.getString(R.string.about_description),
                "25.06.09"
            )
        } else {
            // -1 means the entry has no description, so an empty string is shown rather than a
            // resource lookup.
            holder.description.text =
                if (item.description == -1) "" else context.getString(item.description)
        }
        holder.itemView.setOnClickListener {
            // The action is chosen by the entry's title resource id; a title with no matching
            // branch makes the tap do nothing.
            when (item.name) {
                R.string.about -> {
                    UrlOpener.openUrl(context, context.getString(R.string.url_about))
                }

                R.string.update -> {
                    UrlOpener.openUrl(context, context.getString(R.string.url_update))
                }

                R.string.feedback -> {
                    UrlOpener.openUrl(context, context.getString(R.string.url_feedback))
                }

                R.string.xeoma_title -> {
                    UrlOpener.openUrl(context, context.getString(R.string.url_xeoma_main_page))
                }

                R.string.set_password -> {
                    (context as MainActivity)
                        .showSetPasswordFragment()
                }

                R.string.download_app_sms_blocker -> {
                    UrlOpener.openUrl(context, context.getString(R.string.url_knowncalls_and_sms))
                }

                R.string.store_description -> {
                    UrlOpener.openAppInStore(context, installerSourceName)
                    // Only the tapped row's text is cleared at once, while the flag stays in
                    // memory until the fragment saves it on pause.
                    holder.description.text = ""
                    isFeedbackDescriptionVisible = false
                }

                R.string.privacy_menu_item -> {
                    UrlOpener.openUrl(context, context.getString(R.string.url_privacy))
                }
            }
        }
    }

    override fun getItemCount(): Int = values.size

    inner class ViewHolder(binding: FragmentItemBinding) :
        RecyclerView.ViewHolder(binding.root) {

        val title: TextView = binding.infoTitle
        val description: TextView = binding.infoDescription
        val image: ImageView = binding.infoImage
    }

}

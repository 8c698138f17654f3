/*
 * Shows a list of info menu entries and remembers whether the store feedback entry's description
 * is still shown. On attach it opens the preferences. On view creation it builds the entries,
 * inserts the feedback entry once enough hours have passed since the first recorded timestamp, and
 * hands the list to the adapter along with the stored visibility flag and a label for the
 * installing store. On pause it writes the adapter's flag back, so a tap that hides the
 * description survives later visits.
 */
package com.zenlalin.knowncalls

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class InfoFragment : Fragment() {

    private lateinit var listView: RecyclerView
    private lateinit var prefs: BlockerPreference
    private var myAdapter: InfoRecyclerViewAdapter? = null

    /**
     * This is the minimum hoursFromFirstTimestamp at which the feedback entry is added; a reading
     * of 1 leaves it out, while 2 or more includes it.
     */
    private val kHourAfterShowItemInMenu: Int = 2

    private val packageWorker: PackageWorker = PackageWorker()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Both onViewCreated and onPause read prefs, and both run after onAttach, so prefs is
        // initialised here.
        prefs = BlockerPreference(context)
    }

    override fun onPause() {
        super.onPause()
        // If the view was never created the adapter is null, and false is stored.
        prefs.isVisibleFeedbackDescription = myAdapter?.isFeedbackDescriptionVisible ?: false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_item_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // -1 marks an empty description; the adapter checks for it and shows blank text instead of
        // looking up a string.
        val descriptionFeedback = if (prefs.isVisibleFeedbackDescription) {
            R.string.feedback_description
        } else {
            -1
        }
        val listInfo = arrayListOf<ContentOtherMenu>()

        listInfo.add(
            ContentOtherMenu(
                R.string.about,
                R.drawable.ic_info,
                R.string.about_description
            )
        )
        listInfo.add(
            ContentOtherMenu(
                R.string.update,
                R.drawable.ic_update,
                R.string.news_description
            )
        )
        listInfo.add(
            ContentOtherMenu(
                R.string.privacy_menu_item,
                R.drawable.ic_privacy,
                R.string.privacy_description
            )
        )
        listInfo.add(
            ContentOtherMenu(
                R.string.xeoma_title,
                R.drawable.ic_xeoma,
                R.string.xeoma_description
            )
        )
        listInfo.add(
            ContentOtherMenu(
                R.string.download_app_sms_blocker,
                R.drawable.sms_app,
                R.string.download_app_sms_blocker_description
            )
        )

        // The store feedback item appears only after some hours of use
        if (prefs.hoursFromFirstTimestamp >= kHourAfterShowItemInMenu) {
            // Inserting at index 2 places the entry third, between the update and privacy entries,
            // and shifts the later entries down.
            listInfo.add(
                2,
                ContentOtherMenu(
                    R.string.store_description,
                    R.drawable.ic_feedback,
                    descriptionFeedback
                )
            )
        }

        // Set the adapter
        listView = requireView().findViewById(R.id.list)
        listView.layoutManager = LinearLayoutManager(requireContext())
        myAdapter = InfoRecyclerViewAdapter(listInfo, requireActivity())

        listView.adapter = myAdapter
        // onBindViewHolder reads both properties, so they carry the stored flag and the store
        // label into the rows it binds.
        myAdapter?.apply {
            val sourceName = getInstallerSourceName()
            isFeedbackDescriptionVisible = prefs.isVisibleFeedbackDescription
            installerSourceName = sourceName
        }
    }

    /**
     * Maps the installer name reported by PackageWorker to a display string. Two literal names get
     * their own strings, and any other value falls back to the third string.
     */
    private fun getInstallerSourceName(): String {
        val installerName = packageWorker.getInstallerName(requireContext())
        return requireContext().getString(
            if (installerName == "ruStore") {
                R.string.ru_store_info
            } else if (installerName == "app gallery") {
                R.string.app_gallery_info
            } else {
                R.string.google_play_info
            }
        )
    }
}

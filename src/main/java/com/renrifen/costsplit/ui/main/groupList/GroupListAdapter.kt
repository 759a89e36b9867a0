/*
 * Shows groups as rows in a RecyclerView and narrows them by a name search. mList holds every
 * group and list holds the rows on screen; getItemCount and onBindViewHolder read only list. The
 * Filter from getFilter builds a subset of mList off the UI thread, then publishResults swaps it
 * into list and redraws every row. Each bind colours the row by sharing state, formats the
 * creation date and loads the group icon with Glide.
 */
package com.renrifen.costsplit.ui.main.groupList

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.renrifen.costsplit.R
import java.text.SimpleDateFormat

class GroupListAdapter(
    var mContext: Context,
    var mList: ArrayList<GroupListModel>
) : RecyclerView.Adapter<GroupListAdapter.ViewHolder>(), Filterable {



    /**
     * Starts as the same ArrayList object as mList. The filter replaces it with either mList
     * itself (empty query) or a new ArrayList, so mList keeps the full set.
     */
    var list = mList
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
        LayoutInflater.from(viewGroup.context).inflate(R.layout.row_grouplist_layout, viewGroup, false)
    )

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Both branches set the status icon and both text colours, so a recycled row never keeps the
     * look of the group it showed before.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model: GroupListModel = list[position]
        // Shared groups are shown as online (green), the rest as offline (red)
        when (model.isSharing) {
            true -> {
                holder.itemView.findViewById<ImageView>(R.id.imgEdit).setImageResource(R.drawable.ic_online)
                holder.itemView.findViewById<TextView>(R.id.txtDate).setTextColor(
                    ContextCompat.getColor(
                        mContext,
                        R.color.colorGreen
                    )
                )

                holder.itemView.findViewById<TextView>(R.id.txtGroupName).setTextColor(
                    ContextCompat.getColor(
                        mContext,
                        R.color.colorGreen
                    )
                )


            }
            false -> {
                holder.itemView.findViewById<ImageView>(R.id.imgEdit).setImageResource(R.drawable.ic_offline)

                holder.itemView.findViewById<TextView>(R.id.txtDate).setTextColor(
                    ContextCompat.getColor(
                        mContext,
                        R.color.colorRed
                    )
                )

                holder.itemView.findViewById<TextView>(R.id.txtGroupName).setTextColor(
                    ContextCompat.getColor(
                        mContext,
                        R.color.colorRed
                    )
                )

            }
        }

        holder.txtGroupName.text = model.name
        // A new formatter is made on each bind. It uses the default locale, so the month
        // abbreviation follows the device language.
        val sdf = SimpleDateFormat("dd MMM yyyy")
        // The !! throws when createdat is null.
        val date = sdf.format(model.createdat!!)
        holder.txtDate.text = date
        val img = model.groupIcon

        // An empty icon name skips Glide and shows the placeholder straight away. A null name
        // passes this check and gets an empty URL below.
        if (img != "") {

            val groupIconUrl = if (model.groupIcon != "" && model.groupIcon != null) {

                // The URL is the awsUrlLive string resource followed by "groups/", the group id,
                // "/" and the icon file name.
                mContext.getString(R.string.awsUrlLive) + "groups/" + model.id + "/" + model.groupIcon
            } else {
                ""
            }

            // The same drawable is shown while loading and on failure, and the image is cropped to
            // a circle.
            val options = RequestOptions()
            options.placeholder(R.drawable.ic_group_place)
            options.error(R.drawable.ic_group_place)
            options.circleCrop()

            // Both memory and disk caching are off, so every bind fetches the icon again. A copy
            // at one tenth the size is shown until the full image arrives.
            Glide.with(mContext)
                .setDefaultRequestOptions(options)
                .load(groupIconUrl)
                .thumbnail(0.1f)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(holder.imgEditRefresh)
        } else  {
            holder.imgEditRefresh.setImageResource(R.drawable.ic_group_place)
        }
    }


    /**
     * Looks up three views once per holder. The status icon imgEdit is not held here, so
     * onBindViewHolder finds it on every bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var txtGroupName = itemView.findViewById<TextView>(R.id.txtGroupName)
        var txtDate = itemView.findViewById<TextView>(R.id.txtDate)
        var imgEditRefresh = itemView.findViewById<ImageView>(R.id.imgEditRefresh)
    }

    /**
     * Each call returns a new Filter, and it always searches mList rather than the rows shown now,
     * so a narrower query never hides matches that an earlier search dropped.
     */
    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charString = charSequence.toString()
                // Runs on a worker thread: the result is built here and the shown list is
                // replaced only in publishResults, on the UI thread.
                val filtered: ArrayList<GroupListModel>

                if (charString.isEmpty()) {
                    filtered = mList
                } else {
                    val temp = ArrayList<GroupListModel>()

                    mList.filterTo(temp) {
                        // Keeps groups whose lowercased name contains the lowercased query. A null
                        // name throws.
                        it.name!!.toLowerCase().contains(charString.toLowerCase())
                    }
                    filtered = temp
                }
                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults

            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // The cast relies on performFiltering always storing an ArrayList in values.
                list = filterResults.values as ArrayList<GroupListModel>
                notifyDataSetChanged()
            }
        }
    }
}

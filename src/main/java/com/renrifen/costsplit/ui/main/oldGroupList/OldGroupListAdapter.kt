/*
 * Shows old groups in a RecyclerView, one old_group_item row per OldGroupModel in list. Each bind
 * fills in the name and the date as day, short month and year. It also loads the icon through
 * Glide as a circle and uses a placeholder drawable when the icon is null or empty or fails to
 * load. list is a public var, so any caller that changes or replaces it must notify the adapter
 * itself.
 */
package com.renrifen.costsplit.ui.main.oldGroupList

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.renrifen.costsplit.R

import java.text.SimpleDateFormat

class OldGroupListAdapter(var mContext: Context,
                          var list: java.util.ArrayList<OldGroupModel>
) :
    RecyclerView.Adapter<OldGroupListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.old_group_item, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    @SuppressLint("SimpleDateFormat")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model=list[position]
        holder.txtGroupName.text=model.name
        val sdf = SimpleDateFormat("dd MMM yyyy")
        // A null date throws on the !!. The pattern gives a two-digit day, the month name
        // abbreviated in the default locale, and a four-digit year.
        val dateStr:String = sdf.format(model.date!!)
        holder.txtDate.text=dateStr
        // Every branch sets the image, so a recycled row never keeps the icon of a group shown
        // earlier.
        if (model.icon!=null){
            if (!TextUtils.isEmpty(model.icon)){
                val defOptions = RequestOptions()
                defOptions.placeholder(R.drawable.ic_group_place)
                defOptions.error(R.drawable.ic_group_place)
                defOptions
                    .apply(RequestOptions.circleCropTransform())

                // Caching is off on disk and in memory, so every bind fetches the icon again.
                // thumbnail(.1f) shows a tenth-size version first.
                Glide.with(mContext)
                    .setDefaultRequestOptions(defOptions)
                    .load(model.icon)
                    .thumbnail(.1f)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(holder.imgEditRefresh)

            }else{
                holder.imgEditRefresh.setImageResource(R.drawable.ic_group_place)
            }
        }else{
            holder.imgEditRefresh.setImageResource(R.drawable.ic_group_place)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imgEditRefresh =itemView.findViewById<ImageView>(R.id.imgEditRefresh);
        var txtGroupName =itemView.findViewById<TextView>(R.id.txtGroupName);
        var txtDate =itemView.findViewById<TextView>(R.id.txtDate);
        var checkbox =itemView.findViewById<CheckBox>(R.id.checkbox);
    }
}

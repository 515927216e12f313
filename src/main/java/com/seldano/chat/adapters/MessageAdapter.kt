/*
 * Shows chat messages in a RecyclerView, with each message's numeric type serving as its view
 * type. onCreateViewHolder turns that type into a layout, and onBindViewHolder sends the message's
 * fields to one of the holder's setters. The setters hide or show the time, the delivery status
 * and the spinner by themselves, so a recycled holder is fully reset. The adapter shares the
 * caller's mutable list and reads it on each bind. clearMessages empties that list for the caller
 * too.
 */
package com.seldano.chat.adapters

import android.content.Context
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.seldano.chat.R
import com.seldano.chat.activities.base.BaseActivity
import com.seldano.chat.data.Message
import com.seldano.chat.helpers.FileUtils
import com.seldano.chat.helpers.SystemHelper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

class MessageAdapter(
    internal val context: Context,
    private val messages: MutableList<Message>
) : RecyclerView.Adapter<MessageAdapter.MessageViewHolder>() {

    fun clearMessages() {
        messages.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        var inflatedRes = 0

        // Types 6 and 7 reuse the mine/their text layouts for file messages. Type 8 and any
        // unknown type fall back to the alert layout.
        when (viewType) {
            0 -> inflatedRes = R.layout.mediquo_item_message_mine
            1 -> inflatedRes = R.layout.mediquo_item_message_their
            2 -> inflatedRes = R.layout.mediquo_item_date
            3 -> inflatedRes = R.layout.mediquo_item_typing
            4 -> inflatedRes = R.layout.mediquo_item_image_mine
            5 -> inflatedRes = R.layout.mediquo_item_image_their
            6 -> inflatedRes = R.layout.mediquo_item_message_mine
            7 -> inflatedRes = R.layout.mediquo_item_message_their
            8 -> inflatedRes = R.layout.mediquo_item_alert
            else -> inflatedRes = R.layout.mediquo_item_alert
        }
        val view = LayoutInflater.from(parent.context).inflate(inflatedRes, parent, false)
        return MessageViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: MessageViewHolder, position: Int) {
        val message = messages[position]
        // Type 3 binds nothing because the typing layout is static. Types not listed here are left
        // unbound, even though they were given the alert layout.
        when (message.type) {
            0,
            1 -> viewHolder.setString(message.time, message.status, message.string)
            2 -> viewHolder.setDate(message.time)
            4,
            5 -> viewHolder.setImage(
                message.time, message.status,
                message.thumbUrl, message.imageUrl, message.imageWidth, message.imageHeight
            )
            6,
            7 -> viewHolder.setFile(
                message.time,
                message.status,
                message.fileName,
                message.fileUrl,
                message.fileSize
            )
            8 -> viewHolder.setString(null, null, message.string)
            3 -> {
            }
        }
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    /**
     * The type must match a case in onCreateViewHolder, or the row gets the alert layout.
     */
    override fun getItemViewType(position: Int): Int {
        return messages[position].type
    }

    /**
     * Each field is nullable because the layouts differ. For example, an image layout has no
     * message TextView, and `as?` yields null when an id is missing.
     */
    inner class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val message: TextView?
        private val image: ImageView?
        private val time: TextView?
        private val status: ImageView?
        private val loading: ProgressBar?

        init {
            message = itemView.findViewById<View>(R.id.message) as? TextView
            image = itemView.findViewById<View>(R.id.image) as? ImageView
            time = itemView.findViewById<View>(R.id.message_time) as? TextView
            status = itemView.findViewById<View>(R.id.message_status) as? ImageView
            loading = itemView.findViewById<View>(R.id.loading) as? ProgressBar
        }

        fun setString(timeMilliseconds: Long?, statusValue: Int?, messageString: String?) {
            if (message == null) {
                return
            }
            // The link mask, selectability and click listener are set on every bind, so no setting
            // from the holder's earlier use carries over.
            message.autoLinkMask = Linkify.ALL
            message.setTextIsSelectable(true)
            itemView.setOnClickListener(null)
            message.text = messageString
            setTime(timeMilliseconds)
            setStatus(statusValue)
        }

        fun setImage(
            timeMilliseconds: Long?, statusValue: Int?,
            thumb: String?, picture: String?, width: Long?, height: Long?
        ) {
            // If any dimension or URL is missing, the whole bind is skipped, including the time
            // and the status.
            if (image == null || thumb == null || picture == null || width == null || height == null) {
                return
            }
            val maxWidth = SystemHelper.dpToPixel(context, 200)
            // Fixed width, height scaled to keep the aspect ratio
            if (width > 0 && height > 0) {
                image.layoutParams.width = maxWidth
                // The width is fixed and the height is scaled by the aspect ratio. If maxWidth is
                // 400 px and the image is 800 by 600, the height becomes 400 / 800 × 600 = 300 px.
                image.layoutParams.height = (maxWidth.toDouble() / width.toDouble() * height.toDouble()).toInt()
                image.requestLayout()
            }
            
            // A thumb starting with "http", ignoring case and leading whitespace, is loaded as a
            // URL. Anything else is treated as a local file path.
            if (thumb.trim { it <= ' ' }.lowercase(Locale.getDefault()).startsWith("http")) {
                Glide.with(context).load(thumb).apply(RequestOptions.overrideOf(maxWidth, 0)).into(image)
            } else {
                Glide.with(context).load(File(thumb)).apply(RequestOptions.overrideOf(maxWidth, 0)).into(image)
            }
            // The viewer gets the full picture, not the thumbnail.
            image.setOnClickListener { BaseActivity.launchImageViewer(context, picture) }
            setTime(timeMilliseconds)
            setStatus(statusValue)
        }
        
        fun setFile(timeMilliseconds: Long?, statusValue: Int?, filename: String?, url: String?, size: Long?) {
            if (message == null) {
                return
            }
            setTime(timeMilliseconds)
            setStatus(statusValue)
            // File rows turn off auto-linking and selection, so a tap reaches the row's click
            // listener instead.
            message.autoLinkMask = 0
            message.setTextIsSelectable(false)
            itemView.setOnClickListener(null)
            
            // With a URL, the file name is underlined and the row opens the file on click. Without
            // one, plain text is shown and the listener stays cleared.
            if (url != null) {
                val filesize = FileUtils.getHumanReadableFileSize(size!!)
                message.text = HtmlCompat.fromHtml(
                    "<u>$filename</u> ($filesize)", HtmlCompat.FROM_HTML_MODE_LEGACY
                )
                itemView.setOnClickListener {
                    FileUtils.openFile(context, url, filename)
                }
            } else {
                val filesize = FileUtils.getHumanReadableFileSize(size!!)
                message.text = "$filename ($filesize) "
            }
        }

        fun setDate(timeMilliseconds: Long?) {
            message!!.autoLinkMask = 0
            // A full day, month name and year in the device locale. Date rows have no time or
            // status.
            val sdf = SimpleDateFormat("d MMMM, yyyy", Locale.getDefault())
            message.text = sdf.format(timeMilliseconds)
        }

        /**
         * A null time hides the time view, so the row takes no space for it.
         */
        private fun setTime(timeMilliseconds: Long?) {
            if (time != null) {
                if (timeMilliseconds != null) {
                    val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
                    time.text = sdf.format(timeMilliseconds)
                    time.visibility = View.VISIBLE
                } else {
                    time.visibility = View.GONE
                }
            }
        }

        /**
         * A null status hides the icon but leaves the spinner as it was. If the holder has no
         * status view, neither view is touched.
         */
        private fun setStatus(statusValue: Int?) {
            if (status != null) {
                if (statusValue != null) {
                    // 0 shows the spinner and hides the icon. 1 shows a single check. 2 and 3 both
                    // show the double check.
                    if (statusValue == 0) {
                        loading?.visibility = View.VISIBLE
                        status.visibility = View.GONE
                    } else if (statusValue == 1) {
                        loading?.visibility = View.GONE
                        status.setImageResource(R.drawable.mediquo_check)
                        status.visibility = View.VISIBLE
                    } else if (statusValue == 2) {
                        loading?.visibility = View.GONE
                        status.setImageResource(R.drawable.mediquo_check_double)
                        status.visibility = View.VISIBLE
                    } else if (statusValue == 3) {
                        loading?.visibility = View.GONE
                        status.setImageResource(R.drawable.mediquo_check_double)
                        status.visibility = View.VISIBLE
                    }
                } else {
                    status.visibility = View.GONE
                }
            }
        }
    }
}

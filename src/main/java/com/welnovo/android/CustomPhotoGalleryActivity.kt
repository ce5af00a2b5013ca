/*
 * Shows every image in the device's external media store as a four-column grid of checkable
 * thumbnails and hands the file paths of the chosen ones back to the calling activity. onCreate
 * reads image ids and paths from one cursor into parallel lists, along with one selection flag per
 * image. The inner adapter reads and flips those flags and fills listBitmap with thumbnails as
 * cells are bound. The select button joins the paths of the chosen images and finishes with
 * RESULT_OK, while back finishes with RESULT_CANCELED, and both clear the thumbnail cache.
 */
package com.welnovo.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class CustomPhotoGalleryActivity : Activity() {

    private var count: Int = 0
    /**
     * arrPath, ids and thumbnailsselection are parallel lists, so index i in each refers to the
     * same cursor row and adapter position.
     */
    private var arrPath = ArrayList<String>()
    var thumbnailsselection = ArrayList<Boolean>()
    var ids = ArrayList<Int>()
    private lateinit var imageAdapter: ImageAdapter
    /**
     * Maps an image id to its micro thumbnail. It is filled by the adapter's background loads and
     * read by the select button.
     */
    var listBitmap: HashMap<Int, Bitmap> = HashMap()


    override fun onCreate(savedInstanceState: Bundle?) {



        super.onCreate(savedInstanceState)
        setContentView(R.layout.custom_gallery)

        // DATA gives the file path returned to the caller, and _ID keys the thumbnail lookup and
        // cache.
        val columns = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID)

        // Sorted by _id descending, so the image with the highest id fills the first cell.
        val imagecursor = applicationContext.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
            null, null, "_id DESC"
        )


        // On a null cursor the lists stay empty and no adapter is attached, so the select button
        // can only show its toast.
        if(imagecursor != null) {
            val image_column_index = imagecursor.getColumnIndex("_id")
            this.count = imagecursor.count
            this.arrPath = ArrayList()
            ids = ArrayList()
            thumbnailsselection = ArrayList()
            // Every row adds one entry to each of the three lists, which keeps them the same
            // length and aligned by index.
            for (i in 0 until this.count) {
                imagecursor.moveToPosition(i)
                thumbnailsselection.add(false)
                val id = imagecursor.getInt(image_column_index)
                ids.add(id)
                val dataColumnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA)
                arrPath.add(imagecursor.getString(dataColumnIndex))

            }

            imageAdapter = ImageAdapter(
                ids,
                applicationContext
            )
            findViewById<RecyclerView>(R.id.grdImages).adapter = imageAdapter
            findViewById<RecyclerView>(R.id.grdImages).layoutManager =
                GridLayoutManager(applicationContext, 4)

            imagecursor.close()
        }

        findViewById<Button>(R.id.btnSelect).setOnClickListener {
            val len = thumbnailsselection.count()
            val DataSelection = mutableListOf<String>()
            var cnt = 0
            for (i in 0 until len) {
                // An image counts only when it is flagged and its thumbnail is already cached, so
                // a flagged image whose cell never finished loading is left out.
                if (thumbnailsselection[i] && listBitmap.containsKey(ids[i])) {
                    cnt++
                    DataSelection.add(arrPath[i])
                }
            }
            if (cnt == 0) {
                Toast.makeText(
                    applicationContext,
                    "Please select at least one image",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                Log.d("SelectedImages", DataSelection.joinToString(","))

                val returnIntent = Intent()
                // Paths are joined with a pipe, so selecting two images stored at a.jpg and b.jpg
                // returns the string a.jpg|b.jpg.
                returnIntent.putExtra("data", DataSelection.joinToString("|"))
                setResult(Activity.RESULT_OK, returnIntent)
                listBitmap.clear()
                finish()

            }

        }

    }

    override fun onBackPressed() {
        // Back returns no data, and the cache is emptied the same way as on a successful
        // selection.
        setResult(RESULT_CANCELED)
        listBitmap.clear()
        super.onBackPressed()
    }


    inner class ImageAdapter(val data: ArrayList<Int>, val context: Context) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Only one kind of cell exists, so every position reports this same view type.
         */
        private val VIEW_ITEM = 1

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ImageHolder) {
                // The views carry the adapter position as their id
                holder.chkImage.id = position
                holder.imgThumb.id = position
                // The listener of the cell's earlier bind would read the new id and invert the new
                // position's flag, so it goes before the box takes that flag.
                holder.chkImage.setOnCheckedChangeListener(null)
                holder.chkImage.isChecked = thumbnailsselection[position]

                holder.chkImage.setOnCheckedChangeListener(object :
                    CompoundButton.OnCheckedChangeListener {
                    // The box has already toggled when this runs. Writing it to the value it now
                    // holds does not notify again, so the listener does not re-enter itself.
                    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                        val clickedid = buttonView.id
                        if (thumbnailsselection[clickedid]) {
                            buttonView.isChecked =
                                false
                            thumbnailsselection[clickedid] = false
                        } else {
                            buttonView.isChecked =
                                true

                            thumbnailsselection[clickedid] = true

                        }
                    }

                })

                holder.imgThumb.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Setting isChecked here fires the box's listener first, which flips the
                        // flag itself. For example, false becomes true there, and this branch then
                        // writes the same true again.
                        var id = holder.chkImage.id
                        if (thumbnailsselection[id]) {
                            holder.chkImage.isChecked =
                                false
                            thumbnailsselection[id] = false
                        } else {
                            holder.chkImage.isChecked =
                                true

                            thumbnailsselection[id] = true
                        }

                    }

                })

                try {
                    // Thumbnails load off the main thread and are shown on it. They are cached by
                    // image id in listBitmap, so each image is fetched only on its first bind.
                    doAsync {

                        val id = ids[position]
                        // The placeholder clears any image a recycled cell still shows from an
                        // earlier position until this id's thumbnail is ready.
                        uiThread { holder.imgThumb.setImageResource(R.drawable.placeholder_image) }
                        if (!listBitmap.containsKey(id)) {
                            val bm = MediaStore.Images.Thumbnails.getThumbnail(
                                applicationContext.contentResolver, id.toLong(),
                                MediaStore.Images.Thumbnails.MICRO_KIND, null
                            )
                            listBitmap.put(id, bm)
                        }

                        uiThread { holder.imgThumb.setImageBitmap(listBitmap[id]) }

                    }
                } catch (e: Throwable) {

                }
                // The box already holds this value from before its listener was attached, so the
                // assignment changes nothing and fires no listener.
                holder.chkImage.isChecked = thumbnailsselection[position]
                holder.id = position
            }
        }

        override fun getItemViewType(position: Int): Int {
            return VIEW_ITEM
        }

        override fun getItemCount(): Int = data.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.custom_gallery_item, parent, false)
            return ImageHolder(view)
        }
    }

    /**
     * Looks up the thumbnail and checkbox views once per inflated cell so that rebinding a
     * recycled cell reuses them.
     */
    class ImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imgThumb: ImageView
        var chkImage: CheckBox
        var id: Int = 0

        init {
            imgThumb =
                itemView.findViewById(R.id.imgThumb)
            chkImage = itemView
                .findViewById(R.id.chkImage)
        }
    }
}

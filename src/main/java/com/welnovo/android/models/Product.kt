/*
 * Carries a product's listing data between Android components through a Parcel. writeToParcel
 * writes each field in a fixed order, and the Parcel constructor reads them back in that same
 * order. The sku map is handled by the paired writeToMap and buildTheMap, so any field change must
 * be made on both sides.
 */
package com.welnovo.android.models

import android.os.Parcel
import android.os.Parcelable

data class Product(
    var color: ArrayList<String>?,
    val external_image: ArrayList<String>?,
    val main_image: String?,
    val min_num: String?,
    var newcolor: ArrayList<String>?,
    val newprice: String?,
    var newsize: ArrayList<String>?,
    var price: String?,
    val priceRange: ArrayList<StringList>?,
    val price_th: Double?,
    val product_name: String?,
    val shop_name: String?,
    var size: ArrayList<String>?,
    var skus: HashMap<String, Sku>,
    var unit: String?,
    var url: String?
) : Parcelable {

    /**
     * Reads the first thirteen fields by position; skus, unit and url are then set in the init
     * block, because the map needs a count-prefixed loop.
     */
    constructor(parcel: Parcel) : this(
        parcel.createStringArrayList(),
        parcel.createStringArrayList(),
        parcel.readString(),
        parcel.readString(),
        parcel.createStringArrayList(),
        parcel.readString(),
        parcel.createStringArrayList(),
        parcel.readString(),
        parcel.createTypedArrayList(StringList.CREATOR),
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readString(),
        parcel.readString(),
        parcel.createStringArrayList(),
        HashMap<String, Sku>(),
        "",
        ""
    ) {
        // Must run before unit and url are read, since writeToParcel writes the map between size
        // and unit.
        skus = buildTheMap(parcel)
        unit = parcel.readString()
        url = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(color)
        parcel.writeStringList(external_image)
        parcel.writeString(main_image)
        parcel.writeString(min_num)
        parcel.writeStringList(newcolor)
        parcel.writeString(newprice)
        parcel.writeStringList(newsize)
        parcel.writeString(price)
        parcel.writeTypedList(priceRange)
        // writeValue tags the value's type, so a null price_th comes back as null rather than
        // zero.
        parcel.writeValue(price_th)
        parcel.writeString(product_name)
        parcel.writeString(shop_name)
        parcel.writeStringList(size)
        writeToMap(parcel,flags)
        parcel.writeString(unit)
        parcel.writeString(url)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Product> {
        override fun createFromParcel(parcel: Parcel): Product {
            return Product(parcel)
        }

        override fun newArray(size: Int): Array<Product?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads a count, then that many key/Sku pairs; a count of 0 gives the empty range 1..0 and an
     * empty map. A null key becomes "" and a null Sku is dropped, so the map can hold fewer
     * entries than the count.
     */
    fun buildTheMap(parcel : Parcel ) : HashMap<String,Sku> {
        val amountOfMapItems = parcel.readInt()
        val thisHashMap = HashMap<String,Sku>(amountOfMapItems)
        for (loop in 1..amountOfMapItems) {
            val theKey = parcel.readString() ?: ""
            val theSkuBean : Sku? = parcel.readParcelable<Sku>(Sku::class.java.classLoader)
            theSkuBean?.run {
                thisHashMap.put(theKey,this)
            }
        }
        return thisHashMap
    }

    fun writeToMap(parcel : Parcel, flags : Int) {
        parcel.writeInt(skus.size) // entry count first, read back by buildTheMap
        skus.forEach { (key, value) ->
            parcel.writeString(key)
            parcel.writeParcelable(value,flags)
        }
    }
}

/*
 * Pairs an origin string with a thumbnail string and makes the pair Parcelable by hand, with a
 * nested Creator and a static CREATOR.
 */
package logical.thinking.junyucamera.http.entity

import android.os.Parcel
import android.os.Parcelable

data class Thumbnail (
    val origin: String,
    val thumbnail: String
) :Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes origin then thumbnail; createFromParcel must read them back in this same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(origin)
        parcel.writeString(thumbnail)
    }

    class Creator :Parcelable.Creator<Thumbnail> {
        override fun createFromParcel(parcel: Parcel): Thumbnail {
            // The !! throws if a null string is read, because both properties are non-null.
            val origin=parcel.readString()!!
            val thumbnail=parcel.readString()!!
            return Thumbnail(origin,thumbnail)
        }

        override fun newArray(size: Int): Array<Thumbnail?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Thumbnail> = Creator()
    }
}

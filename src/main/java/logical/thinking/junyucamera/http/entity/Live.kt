/*
 * Holds one live-stream record and lets Android pass it between components as a Parcelable.
 * writeToParcel writes the fourteen properties in declaration order. The Parcel constructor,
 * reached through CREATOR.createFromParcel, reads them back in that same order, so both lists must
 * change together.
 */
package logical.thinking.junyucamera.http.entity

import android.os.Parcel
import android.os.Parcelable

data class Live(
    val banReason: String?,
    val banType: String?,
    val headPic: String?,
    val isFollow: String?,
    val likes: String?,
    val liveId: String?,
    val liveUrl: String?,
    val nickName: String?,
    val picture: String?,
    val status: Int?,
    val typeId: String?,
    val userId: String?,
    var level: String?,
    var liveStatus: Int
) : Parcelable {
    /**
     * Reads values strictly in the order writeToParcel wrote them; a Parcel carries no field
     * names, so reordering either side shifts every later value.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        // status is preceded by a presence flag
        if (parcel.readInt() != 0) parcel.readInt() else null,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(banReason)
        parcel.writeString(banType)
        parcel.writeString(headPic)
        parcel.writeString(isFollow)
        parcel.writeString(likes)
        parcel.writeString(liveId)
        parcel.writeString(liveUrl)
        parcel.writeString(nickName)
        parcel.writeString(picture)
        // A status of 5 is written as 1 then 5, and a null status as a lone 0; the constructor
        // reads the second int only after a nonzero flag.
        if (status != null) {
            parcel.writeInt(1)
            parcel.writeInt(status)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(typeId)
        parcel.writeString(userId)
        parcel.writeString(level)
        // liveStatus is a non-null Int, so it is written with no presence flag.
        parcel.writeInt(liveStatus)
    }

    /**
     * Returns 0 because no property holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Live> {
        override fun createFromParcel(parcel: Parcel): Live {
            return Live(parcel)
        }

        /**
         * Returns a null-filled array of the requested size, used when unparceling typed arrays.
         */
        override fun newArray(size: Int): Array<Live?> {
            return arrayOfNulls(size)
        }
    }
}

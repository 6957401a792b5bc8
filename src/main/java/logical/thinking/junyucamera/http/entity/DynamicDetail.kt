/*
 * Holds one post-like record, whose fields are all nullable, and makes it Parcelable so it can be
 * written to and rebuilt from an Android Parcel. writeToParcel emits the fields in declaration
 * order: each nullable Int as a presence flag plus its value, each String directly, and the
 * thumbnail list as a flag, a count and then each entry's own parcel data.
 * CREATOR.createFromParcel reads exactly the same sequence back and passes the values positionally
 * to the constructor. The two methods share no state, only the byte order, so any added, removed
 * or reordered field must change in both at once or every later read shifts.
 */
package logical.thinking.junyucamera.http.entity

import android.os.Parcel
import android.os.Parcelable

data class DynamicDetail(
    val comments: Int?,
    val content: String?,
    val contentType: String?,
    val createTime: String?,
    val id: Int?,
    val isFollow: Int?,
    val isRefined: Int?,
    val likes: Int?,
    val nickName: String?,
    val pictureOrVideo: String?,
    val state: Int?,
    val title: String?,
    val type: Int?,
    val userId: Int?,
    val userPic: String?,
    val isLike: Int?,
    var position: String?,
    val imageResult: ArrayList<Thumbnail>?
):Parcelable {
    /**
     * Returning 0 declares that the written contents hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Nullable Ints use a flag because writeInt cannot carry null: comments = 5 writes [1, 5],
        // while null writes only [0].
        if (comments == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(comments)
        }
        // Strings need no flag, because writeString accepts null and readString returns null for
        // it.
        dest.writeString(content)
        dest.writeString(contentType)
        dest.writeString(createTime)
        if (id == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(id)
        }
        if (isFollow == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(isFollow)
        }
        if (isRefined == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(isRefined)
        }
        if (likes == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(likes)
        }
        dest.writeString(nickName)
        dest.writeString(pictureOrVideo)
        if (state == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(state)
        }
        dest.writeString(title)
        if (type == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(type)
        }
        if (userId == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(userId)
        }
        dest.writeString(userPic)
        if (isLike == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(isLike)
        }
        // position is the only var, but it is parcelled like the rest, between isLike and the
        // thumbnail list.
        dest.writeString(position)
        // Two thumbnails write [1, 2, first thumbnail, second thumbnail]; an empty list writes [1,
        // 0] and comes back empty rather than null, and a null list writes only [0].
        if (imageResult == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(imageResult.size)
            for(thumbnail in imageResult){
                // Each entry is laid out by Thumbnail's own writeToParcel, and the reader depends
                // on Thumbnail.CREATOR consuming exactly that layout.
                thumbnail.writeToParcel(dest,0)
            }
        }
    }

    /**
     * Each read below matches one write in writeToParcel in the same order; one missing read would
     * misalign every field after it.
     */
    companion object CREATOR : Parcelable.Creator<DynamicDetail> {
        override fun createFromParcel(parcel: Parcel): DynamicDetail {
            var comments :Int? = null
            // Any nonzero flag counts as present, and the value follows immediately, so the flag
            // must be read before the value.
            if (parcel.readInt() !=0){
                comments = parcel.readInt()
            }
            val content = parcel.readString()
            val contentType = parcel.readString()
            val createTime = parcel.readString()
            var id : Int? =null
            if (parcel.readInt() !=0){
                id = parcel.readInt()
            }
            var isFollow : Int? =null
            if (parcel.readInt() !=0){
                isFollow = parcel.readInt()
            }
            var isRefined : Int? =null
            if (parcel.readInt() !=0){
                isRefined= parcel.readInt()
            }
            var likes : Int? =null
            if (parcel.readInt() !=0){
                likes= parcel.readInt()
            }
            val nickName = parcel.readString()
            val pictureOrVideo = parcel.readString()
            var state : Int? =null
            if (parcel.readInt() !=0){
                state= parcel.readInt()
            }
            val title = parcel.readString()
            var type : Int? =null
            if (parcel.readInt() !=0){
                type= parcel.readInt()
            }
            var userId : Int?=null
            if (parcel.readInt()!=0){
                userId = parcel.readInt()
            }
            val userPic = parcel.readString()
            var isLike : Int?=null
            if (parcel.readInt()!=0){
                isLike = parcel.readInt()
            }
            val position = parcel.readString()
            var thumbnails : ArrayList<Thumbnail> ?= null
            if (parcel.readInt() !=0){
                val size = parcel.readInt()
                // The loop counts down from size, so a size of 0 reads no entries and yields an
                // empty list.
                var i = size
                thumbnails =  ArrayList(size)
                while (i!=0){
                    thumbnails.add(Thumbnail.CREATOR.createFromParcel(parcel))
                    i--
                }
            }
            // The arguments are positional and must follow the constructor's declaration order.
            return DynamicDetail(
                comments,
                content,
                contentType,
                createTime,
                id,
                isFollow,
                isRefined,
                likes,
                nickName,
                pictureOrVideo,
                state,
                title,
                type,
                userId,
                userPic,
                isLike,
                position,
                thumbnails
            )
        }

        /**
         * Parcel uses this to allocate a typed array; every slot starts as null.
         */
        override fun newArray(size: Int): Array<DynamicDetail?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Doctor profile that can be passed through Intents and Bundles. writeToParcel writes name,
 * speciality and avatar in that order, and createFromParcel reads them back in the same order, so
 * the two must change together.
 */
package com.seldano.videocall.models

import android.os.Parcel
import android.os.Parcelable

data class Doctor(
    val name: String?,
    val speciality: String?,
    val avatar: String?
) : Parcelable {
    companion object {
        /**
         * Exposed as a static field, because the Parcelable mechanism looks CREATOR up by name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Doctor> = Creator()
    }

    class Creator : Parcelable.Creator<Doctor> {
        override fun createFromParcel(parcel: Parcel) = Doctor(
            parcel.readString(),
            parcel.readString(),
            parcel.readString()
        )

        override fun newArray(size: Int): Array<Doctor?> = arrayOfNulls(size)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(speciality)
        parcel.writeString(avatar)
    }
}

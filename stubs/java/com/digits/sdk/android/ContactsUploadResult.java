// A plain stand-in for the Digits SDK's ContactsUploadResult, which no registry serves; only what
// the app calls.
package com.digits.sdk.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Sent with the UPLOAD_COMPLETE broadcast. The stand-in uploads nothing, so it carries nothing.
 */
public class ContactsUploadResult implements Parcelable {

    public static final Creator<ContactsUploadResult> CREATOR = new Creator<ContactsUploadResult>() {
        @Override
        public ContactsUploadResult createFromParcel(Parcel in) {
            return new ContactsUploadResult();
        }

        @Override
        public ContactsUploadResult[] newArray(int size) {
            return new ContactsUploadResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}

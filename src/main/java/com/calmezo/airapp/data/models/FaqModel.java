/*
 * Holds one FAQ entry, a title and its answer, and lets it travel inside a Parcel between Android
 * components.
 */
package com.calmezo.airapp.data.models;

import android.os.Parcel;
import android.os.Parcelable;

public class FaqModel implements Parcelable {
    public String Title;
    public String Answer;

    public static Parcelable.Creator<FaqModel> CREATOR = new Parcelable.Creator<FaqModel>() {
        @Override
        public FaqModel createFromParcel(Parcel source) {
            FaqModel obj = new FaqModel();
            // Fields are read in the same order that writeToParcel writes them; swapping either
            // side would put the answer into Title.
            obj.Title = source.readString();
            obj.Answer = source.readString();
            return obj;
        }

        @Override
        public FaqModel[] newArray(int size) {
            return new FaqModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Title);
        dest.writeString(Answer);
    }
}

/*
 * Groups FaqModel entries under one heading string and makes the group parcelable, nesting each
 * entry through the list it carries.
 */
package com.calmezo.airapp.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class FaqSectionModel implements Parcelable {
    public String Question;

    public List<FaqModel> Questions;

    public static Parcelable.Creator<FaqSectionModel> CREATOR = new Parcelable.Creator<FaqSectionModel>() {
        @Override
        public FaqSectionModel createFromParcel(Parcel source) {
            FaqSectionModel obj = new FaqSectionModel();
            // Reads must follow the order of writeToParcel: the heading string first, then the
            // list.
            obj.Question = source.readString();
            // readList fills an existing list and needs the app class loader to rebuild FaqModel items
            obj.Questions = new ArrayList<>();
            source.readList(obj.Questions, FaqModel.class.getClassLoader());
            return obj;
        }

        @Override
        public FaqSectionModel[] newArray(int size) {
            return new FaqSectionModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Question);
        // writeList writes each FaqModel as a Parcelable, which the matching readList rebuilds
        // with the class loader passed there.
        dest.writeList(Questions);
    }
}

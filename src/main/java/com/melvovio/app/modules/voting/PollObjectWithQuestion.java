/*
 * Pairs one poll's details with its list of questions, as Gson reads them from the polldetails and
 * questiondata JSON keys, and carries both across a Parcel. writeToParcel and the Parcel
 * constructor must keep the same order: the poll first, then the question list.
 */
package com.melvovio.app.modules.voting;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PollObjectWithQuestion implements Parcelable {

    @SerializedName("polldetails")
    private PollObject pollDetails;

    @SerializedName("questiondata")
    private List<PollQuestionObject> questionData;

    public PollObject getPollDetails() {
        return pollDetails;
    }

    public List<PollQuestionObject> getQuestionData() {
        return questionData;
    }

    public PollObjectWithQuestion() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records PollObject's class name ahead of its fields, which is why
        // readParcelable needs PollObject's class loader.
        dest.writeParcelable(this.pollDetails, flags);
        // writeTypedList writes no per-item class names, so reading the list back needs
        // PollQuestionObject.CREATOR.
        dest.writeTypedList(this.questionData);
    }

    protected PollObjectWithQuestion(Parcel in) {
        this.pollDetails = in.readParcelable(PollObject.class.getClassLoader());
        this.questionData = in.createTypedArrayList(PollQuestionObject.CREATOR);
    }

    public static final Creator<PollObjectWithQuestion> CREATOR = new Creator<PollObjectWithQuestion>() {
        @Override
        public PollObjectWithQuestion createFromParcel(Parcel source) {
            return new PollObjectWithQuestion(source);
        }

        @Override
        public PollObjectWithQuestion[] newArray(int size) {
            return new PollObjectWithQuestion[size];
        }
    };
}

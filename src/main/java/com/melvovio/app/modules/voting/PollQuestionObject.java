/*
 * Holds one poll question, with its string fields and options list as Gson reads them from the
 * named JSON keys, and moves it across a Parcel. writeToParcel and the Parcel constructor go field
 * by field in declaration order, from id through votingPollId, and the two must stay in step.
 * Flags such as isAnswered and isDeleted stay Strings.
 */
package com.melvovio.app.modules.voting;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PollQuestionObject implements Parcelable {

    @SerializedName("id")
    private String id;

    @SerializedName("isanswered")
    private String isAnswered;

    @SerializedName("isdeleted")
    private String isDeleted;

    @SerializedName("name")
    private String name;

    @SerializedName("options")
    private List<Option> options;

    @SerializedName("sortorder")
    private String sortOrder;

    @SerializedName("votingpollid")
    private String votingPollId;

    /**
     * Gson can build instances through this no-arg constructor, leaving fields without a JSON key
     * as null. The Parcel constructor is protected and is reached through CREATOR.
     */
    public PollQuestionObject() {
    }

    public String getId() {
        return id;
    }

    public String getIsAnswered() {
        return isAnswered;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public List<Option> getOptions() {
        return options;
    }

    public String getVotingPollId() {
        return votingPollId;
    }

    public String getName() {
        return name;
    }

    public String getIsDeleted() {
        return isDeleted;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsAnswered(String isAnswered) {
        this.isAnswered = isAnswered;
    }

    public void setVotingPollId(String votingPollId) {
        this.votingPollId = votingPollId;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIsDeleted(String isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setOptions(List<Option> options) {
        this.options = options;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null and readString returns it as null, so absent fields round-trip
        // unchanged.
        dest.writeString(this.id);
        dest.writeString(this.isAnswered);
        dest.writeString(this.isDeleted);
        dest.writeString(this.name);
        // writeList writes each Option through writeValue, so Option must be a type writeValue
        // supports. The list sits between name and sortOrder, and the reader must follow that
        // position.
        dest.writeList(this.options);
        dest.writeString(this.sortOrder);
        dest.writeString(this.votingPollId);
    }

    protected PollQuestionObject(Parcel in) {
        this.id = in.readString();
        this.isAnswered = in.readString();
        this.isDeleted = in.readString();
        this.name = in.readString();
        // readList appends to an existing list, so a new ArrayList is created first, and options
        // is never null after unparceling.
        this.options = new ArrayList<Option>();
        in.readList(this.options, Option.class.getClassLoader());
        this.sortOrder = in.readString();
        this.votingPollId = in.readString();
    }

    public static final Parcelable.Creator<PollQuestionObject> CREATOR = new Parcelable.Creator<PollQuestionObject>() {
        @Override
        public PollQuestionObject createFromParcel(Parcel source) {
            return new PollQuestionObject(source);
        }

        @Override
        public PollQuestionObject[] newArray(int size) {
            return new PollQuestionObject[size];
        }
    };
}

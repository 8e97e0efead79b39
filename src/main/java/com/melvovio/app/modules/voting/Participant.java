/*
 * A poll participant of five string fields, filled by Gson, changed through plain setters and sent
 * between components as a Parcelable. writeToParcel and the Parcel constructor walk the fields in
 * the same order: participantId, name, firstName, imageUrl, votingPollId.
 */
package com.melvovio.app.modules.voting;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One participant of a poll, as the backend sends it and the participants table holds it.
 */
public class Participant implements Parcelable {

    @Expose
    @SerializedName("participantid")
    private String participantId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("firstname")
    private String firstName;

    @Expose
    @SerializedName("imageurl")
    private String imageUrl;

    @Expose
    @SerializedName("votingpollid")
    private String votingPollId;

    public Participant() {
    }

    /**
     * Reads in writeToParcel's order; a new field must be added at the same place in both.
     */
    protected Participant(Parcel in) {
        participantId = in.readString();
        name = in.readString();
        firstName = in.readString();
        imageUrl = in.readString();
        votingPollId = in.readString();
    }

    public String getParticipantId() {
        return participantId;
    }

    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getVotingPollId() {
        return votingPollId;
    }

    public void setVotingPollId(String votingPollId) {
        this.votingPollId = votingPollId;
    }

    @Override
    public int describeContents() {
        // Zero, since the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(participantId);
        dest.writeString(name);
        dest.writeString(firstName);
        dest.writeString(imageUrl);
        dest.writeString(votingPollId);
    }

    /**
     * Android looks up this static field to rebuild Participant objects and arrays from a parcel.
     */
    public static final Creator<Participant> CREATOR = new Creator<Participant>() {
        @Override
        public Participant createFromParcel(Parcel in) {
            return new Participant(in);
        }

        @Override
        public Participant[] newArray(int size) {
            return new Participant[size];
        }
    };
}

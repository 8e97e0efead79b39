/*
 * Holds one voting poll as string fields that arrive by three routes. Gson fills them from the
 * JSON keys named by @SerializedName. fromCursor builds a list of them from local table rows,
 * adding up to five participant rows per poll. The Parcelable pair writeToParcel and CREATOR
 * carries them between Android components. Flags, counts and timestamps all stay raw Strings, so
 * callers compare or parse them themselves. Because a Parcel has no field names, writeToParcel and
 * createFromParcel must handle the same fields in the same order.
 */
package com.melvovio.app.modules.voting;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.melvovio.app.utils.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Getters and setters only pass references, so getParticipants hands out the live list and any
 * change to it changes this poll.
 */
public class PollObject implements Parcelable{

	@Expose
	@SerializedName("id")
	private String id;

	@Expose
	@SerializedName("eventid")
	private String eventId;

	@Expose
	@SerializedName("launcherid")
	private String launcherId;

	@Expose
	@SerializedName("name")
	private String name;

	@Expose
	@SerializedName("sessionid")
	private String sessionId;

	@Expose
	@SerializedName("isactive")
	private String isActive;

	@Expose
	@SerializedName("visible")
	private String visible;

	@Expose
	@SerializedName("displayparticipants")
	private String displayParticipants;

	@Expose
	@SerializedName("votingpollpermission")
	private String votingPollPermission;

	@Expose
	@SerializedName("charttype")
	private String chartType;

	@Expose
	@SerializedName("scheduledfromtimestamp")
	private String scheduledFromTimestamp;

	@Expose
	@SerializedName("scheduledtotimestamp")
	private String scheduledToTimestamp;

	@Expose
	@SerializedName("showinpolloverviewinapp")
	private String showInPollOverviewInApp;

	@Expose
	@SerializedName("showresultsinapp")
	private String showResultsInApp;

	@Expose
	@SerializedName("showinactivityfeed")
	private String showInActivityFeed;

	@Expose
	@SerializedName("allowmultiplesubmission")
	private String allowMultipleSubmission;

	@Expose
	@SerializedName("confirmationtext")
	private String confirmationText;

	@Expose
	@SerializedName("timestampcreated")
	private String timestampCreated;

	@Expose
	@SerializedName("sortorder")
	private String sortOrder;

	@Expose
	@SerializedName("isdeleted")
	private String isDeleted;

	@Expose
	@SerializedName("votingpollid")
	private String votingPollId;

	@Expose
	@SerializedName("pollcount")
	private String pollCount;

	@Expose
	@SerializedName("isvotesubmitted")
	private String isVoteSubmitted;

	/**
	 * Gson builds instances through the no-arg constructor, so this initializer runs and the list
	 * stays empty, not null, when the JSON has no participants key.
	 */
	@Expose
	@SerializedName("participants")
	private List<Participant> participants = new ArrayList<Participant>();

	public String getTimestampCreated(){
		return  timestampCreated;
	}
	public String getSortOrder(){
		return sortOrder;
	}
	public String getShowResultsInApp(){
		return showResultsInApp;
	}
	public String getVisible(){
		return visible;
	}
	public String getVotingPollPermission(){
		return votingPollPermission;
	}
	/**
	 * Returns 0 because no field holds a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * writeValue tags each String with its type, so null fields survive the trip and come back as
	 * null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(id);
		dest.writeValue(eventId);
		dest.writeValue(launcherId);
		// sessionId is written before name, which differs from the field declaration order, and
		// createFromParcel reads them in this same order.
		dest.writeValue(sessionId);
		dest.writeValue(name);
		dest.writeValue(isActive);
		dest.writeValue(visible);
		dest.writeValue(displayParticipants);
		dest.writeValue(votingPollPermission);
		dest.writeValue(chartType);
		dest.writeValue(scheduledFromTimestamp);
		dest.writeValue(scheduledToTimestamp);
		dest.writeValue(showInPollOverviewInApp);
		dest.writeValue(showResultsInApp);
		dest.writeValue(showInActivityFeed);
		dest.writeValue(allowMultipleSubmission);
		dest.writeValue(confirmationText);
		dest.writeValue(timestampCreated);
		dest.writeValue(sortOrder);
		dest.writeValue(isDeleted);
		dest.writeValue(votingPollId);
		dest.writeValue(pollCount);
		dest.writeValue(isVoteSubmitted);
		// participants goes last to match readArrayList at the end of createFromParcel. writeList
		// sends each Participant through writeValue, so Participant must be a type writeValue
		// supports. A null list is written as a marker and read back as null.
		dest.writeList(participants);
	}
	public String getAllowMultipleSubmission() {
		return allowMultipleSubmission;
	}
	public void setScheduledFromTimestamp(String fromDate){
		this.scheduledFromTimestamp = fromDate;
	}
	public void setName(String name){
		this.name = name;
	}
	public void setVotingPollPermission(String votingPollPermission){
		this.votingPollPermission = votingPollPermission;
	}

	public String getScheduledFromTimestamp() {
		return scheduledFromTimestamp;
	}


	public String getChartType() {
		return chartType;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setIsDeleted(String isDeleted) {
		this.isDeleted = isDeleted;
	}

	public String getEventId() {
		return eventId;
	}

	public String getIsActive() {
		return isActive;
	}

	public void setShowResultsInApp(String showResultsInApp) {
		this.showResultsInApp = showResultsInApp;
	}

	public String getLauncherId() {
		return launcherId;
	}

	public String getShowInPollOverviewInApp() {
		return showInPollOverviewInApp;
	}

	public void setShowInActivityFeed(String showInActivityFeed) {
		this.showInActivityFeed = showInActivityFeed;
	}

	public void setLauncherId(String launcherId) {
		this.launcherId = launcherId;
	}

	public String getDisplayParticipants() {
		return displayParticipants;
	}

	public String getConfirmationText() {
		return confirmationText;
	}

	public String getIsDeleted() {
		return isDeleted;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setTimestampCreated(String timestampCreated) {
		this.timestampCreated = timestampCreated;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setAllowMultipleSubmission(String allowMultipleSubmission){
		this.allowMultipleSubmission = allowMultipleSubmission;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getShowInActivityFeed() {
		return showInActivityFeed;
	}

	public void setShowInPollOverviewInApp(String showInPollOverviewInApp) {
		this.showInPollOverviewInApp = showInPollOverviewInApp;
	}

	public void setChartType(String chartType) {
		this.chartType = chartType;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setScheduledToTimestamp(String scheduledToTimestamp) {
		this.scheduledToTimestamp = scheduledToTimestamp;
	}


	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public void setIsActive(String isActive) {
		this.isActive = isActive;
	}

	public void setPollCount(String pollCount) {
		this.pollCount = pollCount;
	}

	public String getPollCount() {
		return pollCount;
	}
	public  String getIsVoteSubmitted(){
		return  isVoteSubmitted;
	}
	public void setDisplayParticipants(String displayParticipants) {
		this.displayParticipants = displayParticipants;
	}

	public void setConfirmationText(String confirmationText) {
		this.confirmationText = confirmationText;
	}

	public void setIsVoteSubmitted(String isVoteSubmitted){
		this.isVoteSubmitted = isVoteSubmitted;
	}
	public List<Participant> getParticipants() {
		return participants;
	}

	public void setVisible(String visible) {
		this.visible = visible;
	}

	public void setParticipants(List<Participant> participants) {
		this.participants = participants;
	}
	public String getScheduledToTimestamp() {
		return scheduledToTimestamp;
	}

	/**
	 * Walks the poll cursor forward from its current position and returns one PollObject per row,
	 * in cursor order. A null or exhausted cursor gives an empty list. The method reads nothing
	 * from this instance, so any PollObject can call it, and it leaves the poll cursor open for
	 * the caller to close. The cursor must carry every column named below.
	 */
	public List<PollObject> fromCursor(Cursor poll) {
		List<PollObject> pollObject = new ArrayList<PollObject>();
		// moveToNext runs before the first read, so a fresh cursor at position -1 lands on row 0,
		// while a cursor already on a row skips that row.
		if (poll != null && (poll.moveToNext())) {
			do {
				PollObject item = new PollObject();
				String pollId;
				// pollId is kept in a local so that the participant query and each participant's
				// votingPollId both use this row's id.
				pollId = poll.getString(poll.getColumnIndex("id"));
				item.setId(poll.getString(poll.getColumnIndex("id")));
				item.setEventId(poll.getString(poll.getColumnIndex("eventid")));
				item.setLauncherId(poll.getString(poll.getColumnIndex("launcherid")));
				item.setSessionId(poll.getString(poll.getColumnIndex("sessionid")));
				item.setName(poll.getString(poll.getColumnIndex("name")));
				item.setIsActive(poll.getString(poll.getColumnIndex("isactive")));
				item.setVisible(poll.getString(poll.getColumnIndex("visible")));
				item.setDisplayParticipants(poll.getString(poll.getColumnIndex("displayparticipants")));
				item.setVotingPollPermission(poll.getString(poll.getColumnIndex("votingpollpermission")));
				item.setChartType(poll.getString(poll.getColumnIndex("charttype")));
				item.setScheduledFromTimestamp(poll.getString(poll.getColumnIndex("scheduledfromtimestamp")));
				item.setScheduledToTimestamp(poll.getString(poll.getColumnIndex("scheduledtotimestamp")));
				item.setShowInPollOverviewInApp(poll.getString(poll.getColumnIndex("showinpolloverviewinapp")));
				item.setShowResultsInApp(poll.getString(poll.getColumnIndex("showresultsinapp")));
				item.setShowInActivityFeed(poll.getString(poll.getColumnIndex("showinactivityfeed")));
				item.setAllowMultipleSubmission(poll.getString(poll.getColumnIndex("allowmultiplesubmission")));
				item.setConfirmationText(poll.getString(poll.getColumnIndex("confirmationtext")));
				item.setTimestampCreated(poll.getString(poll.getColumnIndex("timestampcreated")));
				item.setSortOrder(poll.getString(poll.getColumnIndex("sortorder")));
				item.setIsDeleted(poll.getString(poll.getColumnIndex("isdeleted")));
				item.setPollCount(poll.getString(poll.getColumnIndex("pollcount")));
				item.setIsVoteSubmitted(poll.getString(poll.getColumnIndex("isvotesubmitted")));
				// first five participants of this poll
				String query = "Select  * from participants where participants.votingpollid = ? LIMIT 5";
				// The ? placeholder binds pollId as an argument instead of placing it in the SQL
				// text. LIMIT 5 caps the list at five rows per poll, taken in whatever order the
				// table returns them. For example, a poll with eight participant rows gets five.
				Cursor cursor = AnalyticsTracker.db.getDatabase().rawQuery(query, new String[]{String.valueOf(pollId)});

				List<Participant> participants = new ArrayList<Participant>();
				// The same pattern as the outer loop applies: a fresh cursor steps onto its first
				// row, and a cursor with no rows skips the loop.
				if (cursor != null && (cursor.moveToNext())) {
					do {
						Participant participant = new Participant();
						participant.setParticipantId(cursor.getString(cursor.getColumnIndex("participantid")));
						participant.setName(cursor.getString(cursor.getColumnIndex("name")));
						participant.setFirstName(cursor.getString(cursor.getColumnIndex("firstname")));
						participant.setImageUrl(cursor.getString(cursor.getColumnIndex("imageurl")));
						// votingPollId is set from the poll row's id, the value the query matched
						// on, so it does not depend on reading that column from the participant
						// row.
						participant.setVotingPollId(pollId);
						participants.add(participant);
					} while (cursor.moveToNext());
				}
				// Each participant cursor is closed inside the loop, so only one query cursor is
				// open at a time while the poll cursor is walked.
				cursor.close();
				// A poll with no participant rows gets an empty list, never null.
				item.setParticipants(participants);
				pollObject.add(item);
			} while (poll.moveToNext());
		}
		return pollObject;
	}

	/**
	 * Rebuilds a PollObject through the no-arg constructor and reads fields straight into it in
	 * writeToParcel's order. Each read uses String's class loader because every value here is a
	 * String or null.
	 */
	public static final Parcelable.Creator<PollObject> CREATOR = new Creator<PollObject>() {
		public PollObject createFromParcel(Parcel in) {
			PollObject instance = new PollObject();
			instance.id = ((String) in.readValue((String.class.getClassLoader())));
			instance.eventId = ((String) in.readValue((String.class.getClassLoader())));
			instance.launcherId = ((String) in.readValue((String.class.getClassLoader())));
			instance.sessionId = ((String) in.readValue((String.class.getClassLoader())));
			instance.name = ((String) in.readValue((String.class.getClassLoader())));
			instance.isActive = ((String) in.readValue((String.class.getClassLoader())));
			instance.visible = ((String) in.readValue((String.class.getClassLoader())));
			instance.displayParticipants = ((String) in.readValue((String.class.getClassLoader())));
			instance.votingPollPermission = ((String) in.readValue((String.class.getClassLoader())));
			instance.chartType = ((String) in.readValue((String.class.getClassLoader())));
			instance.scheduledFromTimestamp = ((String) in.readValue((String.class.getClassLoader())));
			instance.scheduledToTimestamp = ((String) in.readValue((String.class.getClassLoader())));
			instance.showInPollOverviewInApp = ((String) in.readValue((String.class.getClassLoader())));
			instance.showResultsInApp = ((String) in.readValue((String.class.getClassLoader())));
			instance.showInActivityFeed = ((String) in.readValue((String.class.getClassLoader())));
			instance.allowMultipleSubmission = ((String) in.readValue((String.class.getClassLoader())));
			instance.confirmationText = ((String) in.readValue((String.class.getClassLoader())));
			instance.timestampCreated = ((String) in.readValue((String.class.getClassLoader())));
			instance.sortOrder = ((String) in.readValue((String.class.getClassLoader())));
			instance.isDeleted = ((String) in.readValue((String.class.getClassLoader())));
			instance.votingPollId = ((String) in.readValue((String.class.getClassLoader())));
			instance.pollCount = (String) in.readValue((String.class.getClassLoader()));
			instance.isVoteSubmitted = (String) in.readValue((String.class.getClassLoader()));
			// readArrayList builds a new list that replaces the empty list from the field
			// initializer. Its elements are resolved with Participant's class loader.
			instance.participants = in.readArrayList(Participant.class.getClassLoader());
			return instance;
		}

		// Returns an array of nulls of the given size, as Parcelable.Creator requires for typed
		// arrays.
		public PollObject[] newArray(int size) {
			return (new PollObject[size]);
		}

	};
}

/*
 * Exercises PollObject's cursor mapping and the Parcelable round trips of the poll model classes
 * under Robolectric. The cursor test puts participant rows in through AnalyticsTracker.Db and
 * builds an in-memory MatrixCursor of poll rows. It then checks which participants fromCursor
 * attaches to each poll. The parcel test builds objects from JSON with Gson and writes each one to
 * a Parcel. It reads them back through its CREATOR and compares the fields, or the Gson output of
 * both sides.
 */
package com.melvovio.app.modules.voting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.MatrixCursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.melvovio.app.utils.AnalyticsTracker;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PollObjectTest {

    @org.junit.Before
    public void start() {
        com.melvovio.app.TestApp.reset();
    }

    /**
     * The order of these columns matters, because row() writes the id at index 0 and the name at
     * index 4.
     */
    private static final String[] COLUMNS = {"id", "eventid", "launcherid", "sessionid", "name", "isactive", "visible",
            "displayparticipants", "votingpollpermission", "charttype", "scheduledfromtimestamp", "scheduledtotimestamp",
            "showinpolloverviewinapp", "showresultsinapp", "showinactivityfeed", "allowmultiplesubmission",
            "confirmationtext", "timestampcreated", "sortorder", "isdeleted", "pollcount", "isvotesubmitted"};

    @Test
    public void fromCursorBindsTheFirstFiveParticipantsOfEachPoll() {
        // Poll p1 gets six participants, one more than the five expected back, so the limit is
        // actually tested. Poll p3's participant belongs to a poll that is not in the cursor, and
        // it must not turn up under p2.
        for (int i = 1; i <= 6; i++) {
            addParticipant("p1", "r" + i);
        }
        addParticipant("p3", "other");
        MatrixCursor polls = new MatrixCursor(COLUMNS);
        polls.addRow(row("p1"));
        polls.addRow(row("p2"));

        List<PollObject> result = new PollObject().fromCursor(polls);

        assertEquals(2, result.size());
        assertEquals("Poll p1", result.get(0).getName());
        List<Participant> participants = result.get(0).getParticipants();
        assertEquals(5, participants.size());
        for (Participant participant : participants) {
            assertEquals("p1", participant.getVotingPollId());
            assertTrue(participant.getParticipantId().startsWith("r"));
        }
        // Poll p2 has no participant rows, and its list comes back empty, not null.
        assertEquals(0, result.get(1).getParticipants().size());
    }

    /**
     * Every column other than id and name stays null, so the test passes only if fromCursor copes
     * with nulls in all of them.
     */
    private static Object[] row(String id) {
        Object[] row = new Object[COLUMNS.length];
        row[0] = id;
        row[4] = "Poll " + id;
        return row;
    }

    private static void addParticipant(String pollId, String id) {
        ContentValues values = new ContentValues();
        values.put("votingpollid", pollId);
        values.put("participantid", id);
        values.put("name", "Name " + id);
        AnalyticsTracker.Db.insert("participants", values);
    }

    @Test
    public void theParcelablesSurviveAParcelRoundTrip() {
        PollObject poll = new Gson().fromJson("{\"id\":\"p1\",\"name\":\"Lunch\",\"pollcount\":\"3\","
                + "\"participants\":[{\"participantid\":\"r1\"}]}", PollObject.class);
        PollObject pollBack = roundTrip(poll, PollObject.CREATOR);
        assertEquals("p1", pollBack.getId());
        assertEquals("3", pollBack.getPollCount());
        assertEquals("r1", pollBack.getParticipants().get(0).getParticipantId());

        PollQuestionObject question = new Gson().fromJson("{\"id\":\"q1\",\"name\":\"Where?\","
                + "\"options\":[{\"id\":\"o1\",\"name\":\"Here\"}]}", PollQuestionObject.class);
        PollQuestionObject questionBack = roundTrip(question, PollQuestionObject.CREATOR);
        assertEquals("q1", questionBack.getId());
        assertEquals("Here", questionBack.getOptions().get(0).getName());
        // A PollQuestionObject with nothing set comes back with an empty options list, not a null
        // one.
        assertEquals(0, roundTrip(new PollQuestionObject(), PollQuestionObject.CREATOR).getOptions().size());

        PollResponse response = new Gson().fromJson("{\"status\":1,\"error\":\"none\",\"data\":[{\"id\":\"p1\"}]}", PollResponse.class);
        // Comparing the Gson output of the original and the copy checks every serialised field at
        // once, including the nested data list.
        assertEquals(new Gson().toJson(response), new Gson().toJson(roundTrip(response, PollResponse.CREATOR)));
        PollObjectWithQuestion withQuestion = new Gson().fromJson("{\"polldetails\":{\"id\":\"p1\"},"
                + "\"questiondata\":[{\"id\":\"q1\",\"options\":[{\"id\":\"o1\"}]}]}", PollObjectWithQuestion.class);
        assertEquals(new Gson().toJson(withQuestion), new Gson().toJson(roundTrip(withQuestion, PollObjectWithQuestion.CREATOR)));
    }

    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so the parcel has to be rewound
        // before createFromParcel can read from the start.
        parcel.setDataPosition(0);
        T back = creator.createFromParcel(parcel);
        // The parcel is recycled only after the copy has been fully read, so the returned object
        // no longer depends on it.
        parcel.recycle();
        return back;
    }
}

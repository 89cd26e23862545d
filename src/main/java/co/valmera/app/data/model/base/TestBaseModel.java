/*
 * Holds a test's settings while the test screens build or show it, and uses Gson both for copies
 * and for the Parcel form. Because writeToParcel and CREATOR pass through a single JSON string,
 * every field crosses screens without a hand-written read and write order, including fields that
 * have no getter. copy builds an independent instance the same way, with its own lists. Defaults
 * in the field declarations apply to new objects and to any field the JSON lacks.
 */
package co.valmera.app.data.model.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * A test of a batch ("param_test"), as the backend stores it and the test screens pass it around: its
 * type, subject, chapter and topics, its times (ISO, GMT from the backend) and its options. It travels in
 * a Parcel as its JSON.
 */
public class TestBaseModel implements Parcelable {

    /**
     * It has no setter, so it comes only from the backend JSON or a JSON copy.
     */
    private int batchTestId;
    private int batchId;
    private String batchCode;
    /**
     * batchName, subjectName, userId, resultSMS, isAllSelected and both id lists have setters but
     * no getters. Outside code sees them only in the JSON that Gson makes of the object.
     */
    private String batchName;
    private int subjectId;
    private String subjectName;
    private int chapterId;
    private String chapterName;
    /**
     * A null list stays null through copy and the Parcel, because Gson leaves null fields out by
     * default and reading them back keeps the field null.
     */
    private ArrayList<Integer> topicIds;
    private int userId;
    private String tutorName;
    private String testName;
    /** An AppConstants.TestType value. */
    private int testType;
    /** An AppConstants.OnlineTestType value. */
    private int onlineTestType;
    private String startTime;
    private String endTime;
    private String resultTime;
    /** Whether the results come out at resultTime (ChatOption value). */
    private int resultCheck;
    /** Attempts allowed (for a student: attempts left); -1 for no limit. */
    private long numberOfAttempts = 1;
    private boolean sendSMS;
    private int resultSMS;
    /**
     * It has a getter but no setter, so its value arrives only through JSON.
     */
    private int isAttempted;
    private int isAllSelected = 1;
    private ArrayList<Integer> selectedIds;
    private ArrayList<Integer> unselectedIds;

    /**
     * Gson calls this constructor when copying or unparcelling. The declared defaults, one attempt
     * and isAllSelected of 1, therefore hold for any field missing from the JSON.
     */
    public TestBaseModel() {
    }

    public int getBatchTestId() {
        return batchTestId;
    }

    public int getBatchId() {
        return batchId;
    }

    public void setBatchId(int batchId) {
        this.batchId = batchId;
    }

    public String getBatchCode() {
        return batchCode;
    }

    public void setBatchCode(String batchCode) {
        this.batchCode = batchCode;
    }

    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public int getChapterId() {
        return chapterId;
    }

    public void setChapterId(int chapterId) {
        this.chapterId = chapterId;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public ArrayList<Integer> getTopicIds() {
        return topicIds;
    }

    public void setTopicIds(ArrayList<Integer> topicIds) {
        this.topicIds = topicIds;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getTutorName() {
        return tutorName;
    }

    public void setTutorName(String tutorName) {
        this.tutorName = tutorName;
    }

    public String getTestName() {
        return testName;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    public int getTestType() {
        return testType;
    }

    public void setTestType(int testType) {
        this.testType = testType;
    }

    public int getOnlineTestType() {
        return onlineTestType;
    }

    public void setOnlineTestType(int onlineTestType) {
        this.onlineTestType = onlineTestType;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getResultTime() {
        return resultTime;
    }

    public void setResultTime(String resultTime) {
        this.resultTime = resultTime;
    }

    public int getResultCheck() {
        return resultCheck;
    }

    public void setResultCheck(int resultCheck) {
        this.resultCheck = resultCheck;
    }

    public long getNumberOfAttempts() {
        return numberOfAttempts;
    }

    public void setNumberOfAttempts(long numberOfAttempts) {
        this.numberOfAttempts = numberOfAttempts;
    }

    public boolean getSendSMS() {
        return sendSMS;
    }

    public void setSendSMS(boolean sendSMS) {
        this.sendSMS = sendSMS;
    }

    public void setResultSMS(int resultSMS) {
        this.resultSMS = resultSMS;
    }

    public int getIsAttempted() {
        return isAttempted;
    }

    public void setIsAllSelected(int isAllSelected) {
        this.isAllSelected = isAllSelected;
    }

    public void setSelectedIds(ArrayList<Integer> selectedIds) {
        this.selectedIds = selectedIds;
    }

    public void setUnselectedIds(ArrayList<Integer> unselectedIds) {
        this.unselectedIds = unselectedIds;
    }

    /** A copy, so that a wizard step can hand back a changed test without touching the one it was given. */
    public TestBaseModel copy() {
        // The round trip through JSON builds new lists as well. Editing the copy's topics or
        // student ids leaves the original untouched; for example, setting the copy's
        // numberOfAttempts to -1 leaves the original at 1.
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(this), TestBaseModel.class);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole test goes as one JSON string, so a field added to the class travels with no
        // change here.
        dest.writeString(new Gson().toJson(this));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TestBaseModel> CREATOR = new Creator<TestBaseModel>() {
        @Override
        public TestBaseModel createFromParcel(Parcel in) {
            // Reads that one string back, and Gson builds the new TestBaseModel through the
            // no-argument constructor, since there is no Parcel constructor.
            return new Gson().fromJson(in.readString(), TestBaseModel.class);
        }

        @Override
        public TestBaseModel[] newArray(int size) {
            return new TestBaseModel[size];
        }
    };
}

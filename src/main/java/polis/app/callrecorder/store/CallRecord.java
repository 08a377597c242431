/*
 * Holds one call recording as a row of tbl_records; RecordsDatabase fills it through the setters
 * when reading and reads it through the getters when inserting or updating, and the class has no
 * logic of its own.
 */
package polis.app.callrecorder.store;

public class CallRecord {

	/**
	 * 0 until RecordsDatabase.insertRecord sets the id returned by the insert, or a query sets it
	 * from the row.
	 */
	private long recordId;
	private String contactName;
	private String phoneNumber;
	private String callState;
	/**
	 * Boxed fields stay null on an object made with the no-argument constructor until a setter
	 * runs.
	 */
	private Long callTime;
	private String fileName;
	private Integer isLocked;

	private String note;
	/**
	 * The row's list position while it is selected in the recordings list, and -1 when it is not;
	 * the cloud column in the table is a separate value.
	 */
	public int selectedPosition = -1;
	/**
	 * dropbox and googleDrive copy the integer columns of the same names, which default to 0 in
	 * the table.
	 */
	private int dropbox;
	private int googleDrive;
	/**
	 * Milliseconds as reported by MediaPlayer when insertRecord measures the file; 0 when the file
	 * could not be read.
	 */
	private int duration;

	public CallRecord() {

	}

	public CallRecord(String contactName, String phoneNumber, String callState,
			Long callTime, int duration, String fileName, Integer isLocked) {
		super();
		this.contactName = contactName;
		this.phoneNumber = phoneNumber;
		this.callState = callState;
		this.callTime = callTime;
		this.duration = duration;
		this.fileName = fileName;
		this.isLocked = isLocked;
	}

	public long getRecordId() {
		return recordId;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}

	public void setLocked(Integer isLocked) {
		this.isLocked = isLocked;
	}

	public void setCallTime(Long callTime) {
		this.callTime = callTime;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getContactName() {
		return contactName;
	}

	public void setDropbox(int dropbox) {
		this.dropbox = dropbox;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setGoogleDrive(int googleDrive) {
		this.googleDrive = googleDrive;
	}

	public void setCallState(String callState) {
		this.callState = callState;
	}

	public Integer getLocked() {
		return isLocked;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Long getCallTime() {
		return callTime;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public int getDuration() {
		return duration;
	}

	public String getCallState() {
		return callState;
	}

	public String getFileName() {
		return fileName;
	}

	public String getNote() {
		return note;
	}

	public int getDropbox() {
		return dropbox;
	}

	public int getGoogleDrive() {
		return googleDrive;
	}

}

package com.zenrevo.mobile.data;

/**
 * An e-mail that the app builds: its type, sender, recipient, subject and body.
 */
public class EmailInfomation {

	/**
	 * Every field stays null until its setter runs.
	 */
	private String emailType;
	private String emailFrom;
	private String emailTo;
	private String emailSubject;
	private String emailBody;

	/**
	 * The setters store values as given, without checks.
	 */
	public void setEmailType(String emailType) {
		this.emailType = emailType;
	}

	public void setEmailFrom(String emailFrom) {
		this.emailFrom = emailFrom;
	}

	public void setEmailTo(String emailTo) {
		this.emailTo = emailTo;
	}

	public void setEmailSubject(String emailSubject) {
		this.emailSubject = emailSubject;
	}

	public void setEmailBody(String emailBody) {
		this.emailBody = emailBody;
	}

}

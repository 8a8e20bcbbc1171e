/*
 * Groups a WyMeetingBean with a result string, media and document server values and three turn
 * connection values, each behind a getter, and most behind a setter as well.
 */
package info.emm.weiyicloud.model;

public class WyMeetingResponse {
	private WyMeetingBean meeting;
	private String result;
	private String mediaServer;
	private String docServer;
	private String turnUrls;
	private String turnUsername;
	private String turnCredential;

	public String getDocServer() {
		return docServer;
	}

	public String getMediaServer() {
		return mediaServer;
	}

	public WyMeetingBean getMeeting() {
		return meeting;
	}

	public String getResult() {
		return result;
	}

	public String getTurnCredential() {
		return turnCredential;
	}

	public String getTurnUrls() {
		return turnUrls;
	}

	public String getTurnUsername() {
		return turnUsername;
	}

	public void setMediaServer(String mediaServer) {
		this.mediaServer = mediaServer;
	}

	public void setMeeting(WyMeetingBean meeting) {
		this.meeting = meeting;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public void setTurnCredential(String turnCredential) {
		this.turnCredential = turnCredential;
	}

	public void setTurnUrls(String turnUrls) {
		this.turnUrls = turnUrls;
	}

	public void setTurnUsername(String turnUsername) {
		this.turnUsername = turnUsername;
	}

	@Override
	public String toString() {
		// Prints only meeting, result, mediaServer and docServer; the three turn fields are left
		// out. meeting is inserted through WyMeetingBean.toString without quotes, or as null when
		// unset.
		return "{" +
				"\"meeting\":" + meeting +
				", \"result\":" + '\'' + result + '\'' +
				", \"mediaServer\":" + '\'' + mediaServer + '\'' +
				", \"docServer\":" + '\'' + docServer + '\'' +
				'}';
	}
}

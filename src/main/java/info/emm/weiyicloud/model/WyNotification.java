/*
 * Models a message envelope with an operation name (opt), sender and receiver IDs, an id, a name
 * and a body of type T, and it also lists operation names as string constants. The (String, Type)
 * constructor has Gson parse the JSON into a temporary instance and copies its six fields over, so
 * body is built as the caller-supplied type. The no-arg constructor and setters let a notification
 * be assembled by hand. toString prints every field, with body through its own toString.
 */
package info.emm.weiyicloud.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class WyNotification<T>{

	/**
	 * Each constant's value spells out its own name exactly; the class itself never reads these
	 * constants.
	 */
	public static final String chairmanControlStatus = "chairmanControlStatus";
	public static final String userVideoSync = "userVideoSync";
	public static final String applyChairman = "applyChairman";
	public static final String changeUserProperties = "changeUserProperties";
	public static final String participantsProperties = "participantsProperties";
	public static final String openWhiteBoard = "openWhiteBoard";
	public static final String openFile = "openFile";
	public static final String media = "media";
	public static final String page = "page";
	public static final String wbOperation = "wbOperation";
	public static final String endAllShare = "endAllShare";
	public static final String applyPermission = "applyPermission";
	public static final String changeChairmanControlStatus = "changeChairmanControlStatus";
	public static final String meetingStatus = "meetingStatus";
	public static final String controlChairman = "controlChairman";
	public static final String applySpeaker = "applySpeaker";
	public static final String videoControl = "videoControl";
	public static final String cancelRaiseHand = "cancelRaiseHand";
	public static final String disableAllAudio = "disableAllAudio";
	public static final String chat = "chat";
	public static final String raiseHand = "raiseHand";
	public static final String refreshFile = "refreshFile";
	public static final String forceLeave = "forceLeave";
	public static final String changeMeetingStatus = "changeMeetingStatus";
	public static final String cancelControl = "cancelControl";
	public static final String kickParticipant = "kickParticipant";
	public static final String remotePTZControl = "remotePTZControl";
	public static final String remoteVideoControl = "remoteVideoControl";
	public static final String syncMdt = "syncMdt";
	public static final String feedback = "feedback";
	public static final String getWbSnapshot = "getWbSnapshot";
	public static final String videoRemark = "videoRemark";
	public static final String videoRemarkDatas = "videoRemarkDatas";
	public static final String mdtAsr = "mdtAsr";
	public static final String aiSupport = "aiSupport";
	public static final String publishUserVideo = "publishUserVideo";
	public static final String unPublishUserVideo = "unPublishUserVideo";
	public static final String audioPublishOrUnpublish = "audioPublishOrUnpublish";
	public static final String rename = "rename";
	public static final String cameraCtrl = "cameraCtrl";
	public static final String cameraResponse = "cameraResponse";
	/**
	 * The field names double as the JSON keys Gson reads, because none carries an annotation. Keys
	 * must match exactly, for example "toID" and not "toId", or the field stays null.
	 */
	private String opt;
	private String toID;
	private String name;
	private String fromID;
	private String id;
	/**
	 * T is erased at runtime, so the class body gets from Gson follows the bodyType given at parse
	 * time. When set by hand, body holds whatever the caller stores.
	 */
	private T body;

	private static final String TAG = "WyNotification";

	/**
	 * This builds a notification from JSON text by letting Gson parse a full instance and then
	 * copying its six fields. bodyType is T's type, which Gson needs to build body.
	 */
	public WyNotification(String json, Type bodyType) {
		// getParameterized binds bodyType into the generic type. With bodyType = String.class the
		// result is WyNotification<String>, so a JSON member "body":"hi" becomes the string "hi".
		Type type = TypeToken.getParameterized(WyNotification.class, bodyType).getType();
		// A new Gson is made on every call. For null JSON, fromJson returns null and the copying
		// below throws NullPointerException, and malformed JSON throws JsonSyntaxException.
		// Unknown keys are ignored.
		WyNotification<T> retFromJson = new Gson().fromJson(json, type);
        // A constructor cannot return the parsed object itself, so its fields are copied one by
        // one. This instance ends up field-for-field equal to the parsed one.
        opt = retFromJson.getOpt();
		id = retFromJson.getId();
		fromID = retFromJson.getFromID();
		toID = retFromJson.getToID();
		name = retFromJson.getName();
		body = retFromJson.getBody();
	}

	/**
	 * Lets a notification be built by hand; Gson can also use this constructor when it creates the
	 * temporary parsed instance.
	 */
	public WyNotification() {

	}

	public T getBody() {
		return body;
	}

	public String getFromID() {
		return fromID;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getOpt() {
		return opt;
	}

	public String getToID() {
		return toID;
	}

	public void setBody(T body) {
		this.body = body;
	}

	public void setFromID(String fromID) {
		this.fromID = fromID;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOpt(String opt) {
		this.opt = opt;
	}

	public void setToID(String toID) {
		this.toID = toID;
	}

	@Override
	public String toString() {
		// Unlike the meeting classes, this uses name='value' pairs prefixed with the class name.
		// body is printed through its own toString, or as null when absent.
		return "WyNotification{" +
				"opt='" + opt + '\'' +
				", toID='" + toID + '\'' +
				", name='" + name + '\'' +
				", fromID='" + fromID + '\'' +
				", id='" + id + '\'' +
				", body=" + body +
				'}';
	}
}

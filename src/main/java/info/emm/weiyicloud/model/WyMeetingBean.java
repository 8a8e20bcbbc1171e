/*
 * Holds one meeting's settings and identity as text fields, plus starttime as a long, with a plain
 * getter and setter for each, and carries them between Android components through Parcelable.
 * writeToParcel writes every field in one fixed order and the Parcel constructor reads them back
 * in that same order, so the two lists must stay aligned. CREATOR is the hook Android calls to
 * rebuild an instance from a parcel. isLive turns the islive text into a boolean, and toString
 * renders a JSON-like text dump of most fields.
 */
package info.emm.weiyicloud.model;

import android.os.Parcel;
import android.os.Parcelable;

public class WyMeetingBean implements Parcelable {

	/**
	 * Every field except starttime is kept as raw text with no parsing or validation. Flags such
	 * as islive are compared as strings (see isLive), so callers must supply the exact text the
	 * checks expect.
	 */
	private String speakerinfo;
	private String visiblemeeting;
	private String savechat;
	private String ismodifysetting;
	private String linkurl;
	private String saveqa;
	private String passwordrequired;
	private String sidelineusernum;
	private String networkbandwidth;
	private String meetingsubject;
	private String endtime;
	private String videoencode;
	private String istemplate;
	private String scheduleinfo;
	private String videoframerate;
	private String duration;
	private String icoaddr;
	private String meetinglabel;
	private String version;
	private String relateMobile;
	private String chairmancontrol;
	private String allowchild;
	private String meetingtype;
	private String autoopenav;
	private String audiomode;
	private String iscontrol;
	private String thirdmeetingid;
	private String confuserpwd;
	private String meetingusertype;
	private String meetinginfo;
	private String chairmanfunc;
	private String meetingname;
	private String producttype;
	private String begintime;
	private String phoneusernum;
	/**
	 * starttime is the one primitive field. It is 0 until set, and it travels through the parcel
	 * with writeLong/readLong rather than as a string.
	 */
	private long starttime;
	private String maxvideo;
	private String sidelineuserpwd;
	private String meetinglayout;
	private String serial;
	private String meetingstate;
	private String maxaudio;
	private String videotype;
	private String sideuserdelaytime;
	private String companyid;
	private String chairmanpwd;
	private String linkname;
	private String confusernum;
	private String isregisteruser;
	private String notifystatus;
	private String userid;
	private String roomid;
	/**
	 * sig is written to and read from the parcel like the other fields, but it is the one field
	 * toString leaves out.
	 */
	private String sig;
	/**
	 * islive is reachable both as raw text through getIsLive and as a boolean through isLive.
	 */
	private String islive;

	/**
	 * Android finds this public static CREATOR field by name when it unparcels the class.
	 * createFromParcel hands the parcel to the protected constructor, and newArray only allocates
	 * an array of the requested size.
	 */
	public static final Creator<WyMeetingBean> CREATOR = new Creator<WyMeetingBean>() {
		@Override
		public WyMeetingBean createFromParcel(Parcel in) {
			// The parcel must be positioned at the first value written by writeToParcel, or every
			// field will be read out of step.
			return new WyMeetingBean(in);
		}

		@Override
		public WyMeetingBean[] newArray(int size) {
			// Each slot starts as null; the caller fills the array.
			return new WyMeetingBean[size];
		}
	};

	/**
	 * Leaves every String field null and starttime 0, so isLive() is false until setIsLive("1") is
	 * called.
	 */
	public WyMeetingBean() {
	}

	/**
	 * A Parcel stores values without names, so each read here must match the write in
	 * writeToParcel at the same position. If one read is added, removed or moved without the
	 * matching write change, every later field shifts. For example, reading starttime one step
	 * early would consume a string's bytes as a long. A null string written by writeString reads
	 * back as null.
	 */
	protected WyMeetingBean(Parcel in) {
		speakerinfo = in.readString();
		visiblemeeting = in.readString();
		savechat = in.readString();
		ismodifysetting = in.readString();
		linkurl = in.readString();
		saveqa = in.readString();
		passwordrequired = in.readString();
		sidelineusernum = in.readString();
		networkbandwidth = in.readString();
		meetingsubject = in.readString();
		endtime = in.readString();
		videoencode = in.readString();
		istemplate = in.readString();
		scheduleinfo = in.readString();
		videoframerate = in.readString();
		duration = in.readString();
		icoaddr = in.readString();
		meetinglabel = in.readString();
		version = in.readString();
		relateMobile = in.readString();
		chairmancontrol = in.readString();
		allowchild = in.readString();
		meetingtype = in.readString();
		autoopenav = in.readString();
		audiomode = in.readString();
		iscontrol = in.readString();
		thirdmeetingid = in.readString();
		confuserpwd = in.readString();
		meetingusertype = in.readString();
		meetinginfo = in.readString();
		chairmanfunc = in.readString();
		meetingname = in.readString();
		producttype = in.readString();
		begintime = in.readString();
		phoneusernum = in.readString();
		// This readLong sits between phoneusernum and maxvideo to match the writeLong in
		// writeToParcel. Turning it into readString, or moving it, would misalign every field
		// after it.
		starttime = in.readLong();
		maxvideo = in.readString();
		sidelineuserpwd = in.readString();
		meetinglayout = in.readString();
		serial = in.readString();
		meetingstate = in.readString();
		maxaudio = in.readString();
		videotype = in.readString();
		sideuserdelaytime = in.readString();
		companyid = in.readString();
		chairmanpwd = in.readString();
		linkname = in.readString();
		confusernum = in.readString();
		isregisteruser = in.readString();
		notifystatus = in.readString();
		userid = in.readString();
		roomid = in.readString();
		sig = in.readString();
		// islive is read last, matching the last write in writeToParcel. A new field is safest
		// appended after it in both methods.
		islive = in.readString();
	}

	public String getAllowchild() {
		return allowchild;
	}

	public String getAudiomode() {
		return audiomode;
	}

	public String getAutoopenav() {
		return autoopenav;
	}

	public String getBegintime() {
		return begintime;
	}

	public String getChairmancontrol() {
		return chairmancontrol;
	}

	public String getChairmanfunc() {
		return chairmanfunc;
	}

	public String getChairmanpwd() {
		return chairmanpwd;
	}

	public String getCompanyid() {
		return companyid;
	}

	public String getConfusernum() {
		return confusernum;
	}

	public String getConfuserpwd() {
		return confuserpwd;
	}

	public String getDuration() {
		return duration;
	}

	public String getEndtime() {
		return endtime;
	}

	public String getIcoaddr() {
		return icoaddr;
	}

	/**
	 * Returns the stored text unchanged, such as "1", "0" or null. Use isLive for the boolean
	 * meaning.
	 */
	public String getIsLive() {
		return islive;
	}

	public String getIscontrol() {
		return iscontrol;
	}

	public String getIsmodifysetting() {
		return ismodifysetting;
	}

	public String getIsregisteruser() {
		return isregisteruser;
	}

	public String getIstemplate() {
		return istemplate;
	}

	public String getLinkname() {
		return linkname;
	}

	public String getLinkurl() {
		return linkurl;
	}

	public String getMaxaudio() {
		return maxaudio;
	}

	public String getMaxvideo() {
		return maxvideo;
	}

	public String getMeetinginfo() {
		return meetinginfo;
	}

	public String getMeetinglabel() {
		return meetinglabel;
	}

	public String getMeetinglayout() {
		return meetinglayout;
	}

	public String getMeetingname() {
		return meetingname;
	}

	public String getMeetingstate() {
		return meetingstate;
	}

	public String getMeetingsubject() {
		return meetingsubject;
	}

	public String getMeetingtype() {
		return meetingtype;
	}

	public String getMeetingusertype() {
		return meetingusertype;
	}

	public String getNetworkbandwidth() {
		return networkbandwidth;
	}

	public String getNotifystatus() {
		return notifystatus;
	}

	public String getPasswordrequired() {
		return passwordrequired;
	}

	public String getPhoneusernum() {
		return phoneusernum;
	}

	public String getProducttype() {
		return producttype;
	}

	public String getRelateMobile() {
		return relateMobile;
	}

	public String getRoomid() {
		return roomid;
	}

	public String getSavechat() {
		return savechat;
	}

	public String getSaveqa() {
		return saveqa;
	}

	public String getScheduleinfo() {
		return scheduleinfo;
	}

	public String getSerial() {
		return serial;
	}

	public String getSidelineusernum() {
		return sidelineusernum;
	}

	public String getSidelineuserpwd() {
		return sidelineuserpwd;
	}

	public String getSideuserdelaytime() {
		return sideuserdelaytime;
	}

	public String getSig() {
		return sig;
	}

	public String getSpeakerinfo() {
		return speakerinfo;
	}

	public long getStarttime() {
		return starttime;
	}

	public String getThirdmeetingid() {
		return thirdmeetingid;
	}

	public String getUserid() {
		return userid;
	}

	public String getVersion() {
		return version;
	}

	public String getVideoencode() {
		return videoencode;
	}

	public String getVideoframerate() {
		return videoframerate;
	}

	public String getVideotype() {
		return videotype;
	}

	public String getVisiblemeeting() {
		return visiblemeeting;
	}

	/**
	 * True only when islive is exactly "1". Values such as null, "0", "true", " 1" and "01" all
	 * give false. The null check comes first so equals is never called on null.
	 */
	public boolean isLive(){
		return islive != null && islive.equals("1");
	}

	public void setAllowchild(String allowchild) {
		this.allowchild = allowchild;
	}

	public void setAudiomode(String audiomode) {
		this.audiomode = audiomode;
	}

	public void setAutoopenav(String autoopenav) {
		this.autoopenav = autoopenav;
	}

	public void setBegintime(String begintime) {
		this.begintime = begintime;
	}

	public void setChairmancontrol(String chairmancontrol) {
		this.chairmancontrol = chairmancontrol;
	}

	public void setChairmanfunc(String chairmanfunc) {
		this.chairmanfunc = chairmanfunc;
	}

	public void setChairmanpwd(String chairmanpwd) {
		this.chairmanpwd = chairmanpwd;
	}

	public void setCompanyid(String companyid) {
		this.companyid = companyid;
	}

	public void setConfusernum(String confusernum) {
		this.confusernum = confusernum;
	}

	public void setConfuserpwd(String confuserpwd) {
		this.confuserpwd = confuserpwd;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}

	public void setIcoaddr(String icoaddr) {
		this.icoaddr = icoaddr;
	}

	/**
	 * Stores the text as given with no normalisation. setIsLive("1") makes isLive() true, while
	 * setIsLive("true") leaves it false.
	 */
	public void setIsLive(String isLive){
		this.islive = isLive;
	}

	public void setIscontrol(String iscontrol) {
		this.iscontrol = iscontrol;
	}

	public void setIsmodifysetting(String ismodifysetting) {
		this.ismodifysetting = ismodifysetting;
	}

	public void setIsregisteruser(String isregisteruser) {
		this.isregisteruser = isregisteruser;
	}

	public void setIstemplate(String istemplate) {
		this.istemplate = istemplate;
	}

	public void setLinkname(String linkname) {
		this.linkname = linkname;
	}

	public void setLinkurl(String linkurl) {
		this.linkurl = linkurl;
	}

	public void setMaxaudio(String maxaudio) {
		this.maxaudio = maxaudio;
	}

	public void setMaxvideo(String maxvideo) {
		this.maxvideo = maxvideo;
	}

	public void setMeetinginfo(String meetinginfo) {
		this.meetinginfo = meetinginfo;
	}

	public void setMeetinglabel(String meetinglabel) {
		this.meetinglabel = meetinglabel;
	}

	public void setMeetinglayout(String meetinglayout) {
		this.meetinglayout = meetinglayout;
	}

	public void setMeetingname(String meetingname) {
		this.meetingname = meetingname;
	}

	public void setMeetingstate(String meetingstate) {
		this.meetingstate = meetingstate;
	}

	public void setMeetingsubject(String meetingsubject) {
		this.meetingsubject = meetingsubject;
	}

	public void setMeetingtype(String meetingtype) {
		this.meetingtype = meetingtype;
	}

	public void setMeetingusertype(String meetingusertype) {
		this.meetingusertype = meetingusertype;
	}

	public void setNetworkbandwidth(String networkbandwidth) {
		this.networkbandwidth = networkbandwidth;
	}

	public void setNotifystatus(String notifystatus) {
		this.notifystatus = notifystatus;
	}

	public void setPasswordrequired(String passwordrequired) {
		this.passwordrequired = passwordrequired;
	}

	public void setPhoneusernum(String phoneusernum) {
		this.phoneusernum = phoneusernum;
	}

	public void setProducttype(String producttype) {
		this.producttype = producttype;
	}

	public void setRelateMobile(String relateMobile) {
		this.relateMobile = relateMobile;
	}

	public void setRoomid(String roomid) {
		this.roomid = roomid;
	}

	public void setSavechat(String savechat) {
		this.savechat = savechat;
	}

	public void setSaveqa(String saveqa) {
		this.saveqa = saveqa;
	}

	public void setScheduleinfo(String scheduleinfo) {
		this.scheduleinfo = scheduleinfo;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public void setSidelineusernum(String sidelineusernum) {
		this.sidelineusernum = sidelineusernum;
	}

	public void setSidelineuserpwd(String sidelineuserpwd) {
		this.sidelineuserpwd = sidelineuserpwd;
	}

	public void setSideuserdelaytime(String sideuserdelaytime) {
		this.sideuserdelaytime = sideuserdelaytime;
	}

	public void setSig(String sig) {
		this.sig = sig;
	}

	public void setSpeakerinfo(String speakerinfo) {
		this.speakerinfo = speakerinfo;
	}

	/**
	 * The value is kept as given; no unit conversion is done here or when parcelling.
	 */
	public void setStarttime(long starttime) {
		this.starttime = starttime;
	}

	public void setThirdmeetingid(String thirdmeetingid) {
		this.thirdmeetingid = thirdmeetingid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setVideoencode(String videoencode) {
		this.videoencode = videoencode;
	}

	public void setVideoframerate(String videoframerate) {
		this.videoframerate = videoframerate;
	}

	public void setVideotype(String videotype) {
		this.videotype = videotype;
	}

	public void setVisiblemeeting(String visiblemeeting) {
		this.visiblemeeting = visiblemeeting;
	}

	@Override
	public String toString() {
		// Builds the text in a different order from the fields and the parcel: islive appears
		// under the key "isLive" right after endtime, and sig is omitted. Values are wrapped in
		// single quotes, so a null field prints as 'null'. starttime is unquoted, so a fresh
		// instance shows "starttime":0.
		return "{" +
				"\"speakerinfo\":" + '\'' + speakerinfo + '\'' +
				", \"visiblemeeting\":" + '\'' + visiblemeeting + '\'' +
				", \"savechat\":" + '\'' + savechat + '\'' +
				", \"ismodifysetting\":" + '\'' + ismodifysetting + '\'' +
				", \"linkurl\":" + '\'' + linkurl + '\'' +
				", \"saveqa\":" + '\'' + saveqa + '\'' +
				", \"passwordrequired\":" + '\'' + passwordrequired + '\'' +
				", \"sidelineusernum\":" + '\'' + sidelineusernum + '\'' +
				", \"networkbandwidth\":" + '\'' + networkbandwidth + '\'' +
				", \"meetingsubject\":" + '\'' + meetingsubject + '\'' +
				", \"endtime\":" + '\'' + endtime + '\'' +
				", \"isLive\":" + '\'' + islive + '\'' +
				", \"videoencode\":" + '\'' + videoencode + '\'' +
				", \"istemplate\":" + '\'' + istemplate + '\'' +
				", \"scheduleinfo\":" + '\'' + scheduleinfo + '\'' +
				", \"videoframerate\":" + '\'' + videoframerate + '\'' +
				", \"duration\":" + '\'' + duration + '\'' +
				", \"icoaddr\":" + '\'' + icoaddr + '\'' +
				", \"meetinglabel\":" + '\'' + meetinglabel + '\'' +
				", \"version\":" + '\'' + version + '\'' +
				", \"relateMobile\":" + '\'' + relateMobile + '\'' +
				", \"chairmancontrol\":" + '\'' + chairmancontrol + '\'' +
				", \"allowchild\":" + '\'' + allowchild + '\'' +
				", \"meetingtype\":" + '\'' + meetingtype + '\'' +
				", \"autoopenav\":" + '\'' + autoopenav + '\'' +
				", \"audiomode\":" + '\'' + audiomode + '\'' +
				", \"iscontrol\":" + '\'' + iscontrol + '\'' +
				", \"thirdmeetingid\":" + '\'' + thirdmeetingid + '\'' +
				", \"confuserpwd\":" + '\'' + confuserpwd + '\'' +
				", \"meetingusertype\":" + '\'' + meetingusertype + '\'' +
				", \"meetinginfo\":" + '\'' + meetinginfo + '\'' +
				", \"chairmanfunc\":" + '\'' + chairmanfunc + '\'' +
				", \"meetingname\":" + '\'' + meetingname + '\'' +
				", \"producttype\":" + '\'' + producttype + '\'' +
				", \"begintime\":" + '\'' + begintime + '\'' +
				", \"phoneusernum\":" + '\'' + phoneusernum + '\'' +
				", \"starttime\":" + starttime +
				", \"maxvideo\":" + '\'' + maxvideo + '\'' +
				", \"sidelineuserpwd\":" + '\'' + sidelineuserpwd + '\'' +
				", \"meetinglayout\":" + '\'' + meetinglayout + '\'' +
				", \"serial\":" + '\'' + serial + '\'' +
				", \"meetingstate\":" + '\'' + meetingstate + '\'' +
				", \"maxaudio\":" + '\'' + maxaudio + '\'' +
				", \"videotype\":" + '\'' + videotype + '\'' +
				", \"sideuserdelaytime\":" + '\'' + sideuserdelaytime + '\'' +
				", \"companyid\":" + '\'' + companyid + '\'' +
				", \"chairmanpwd\":" + '\'' + chairmanpwd + '\'' +
				", \"linkname\":" + '\'' + linkname + '\'' +
				", \"confusernum\":" + '\'' + confusernum + '\'' +
				", \"isregisteruser\":" + '\'' + isregisteruser + '\'' +
				", \"notifystatus\":" + '\'' + notifystatus + '\'' +
				", \"userid\":" + '\'' + userid + '\'' +
				", \"roomid\":" + '\'' + roomid + '\'' +
				'}';
	}

	@Override
	public int describeContents() {
		// 0 tells Android that none of the parcelled contents is a file descriptor; every value
		// written is a string or a long.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// flags is not consulted, so every write takes the same path. The order below is the wire
		// format that the Parcel constructor reads back one value at a time. writeString accepts
		// null, which lets unset fields pass through unchanged.
		dest.writeString(speakerinfo);
		dest.writeString(visiblemeeting);
		dest.writeString(savechat);
		dest.writeString(ismodifysetting);
		dest.writeString(linkurl);
		dest.writeString(saveqa);
		dest.writeString(passwordrequired);
		dest.writeString(sidelineusernum);
		dest.writeString(networkbandwidth);
		dest.writeString(meetingsubject);
		dest.writeString(endtime);
		dest.writeString(videoencode);
		dest.writeString(istemplate);
		dest.writeString(scheduleinfo);
		dest.writeString(videoframerate);
		dest.writeString(duration);
		dest.writeString(icoaddr);
		dest.writeString(meetinglabel);
		dest.writeString(version);
		dest.writeString(relateMobile);
		dest.writeString(chairmancontrol);
		dest.writeString(allowchild);
		dest.writeString(meetingtype);
		dest.writeString(autoopenav);
		dest.writeString(audiomode);
		dest.writeString(iscontrol);
		dest.writeString(thirdmeetingid);
		dest.writeString(confuserpwd);
		dest.writeString(meetingusertype);
		dest.writeString(meetinginfo);
		dest.writeString(chairmanfunc);
		dest.writeString(meetingname);
		dest.writeString(producttype);
		dest.writeString(begintime);
		dest.writeString(phoneusernum);
		// This is the only writeLong, placed between phoneusernum and maxvideo. The constructor's
		// readLong must stay at the same position.
		dest.writeLong(starttime);
		dest.writeString(maxvideo);
		dest.writeString(sidelineuserpwd);
		dest.writeString(meetinglayout);
		dest.writeString(serial);
		dest.writeString(meetingstate);
		dest.writeString(maxaudio);
		dest.writeString(videotype);
		dest.writeString(sideuserdelaytime);
		dest.writeString(companyid);
		dest.writeString(chairmanpwd);
		dest.writeString(linkname);
		dest.writeString(confusernum);
		dest.writeString(isregisteruser);
		dest.writeString(notifystatus);
		dest.writeString(userid);
		dest.writeString(roomid);
		dest.writeString(sig);
		// islive is written last. New fields should be appended here and at the end of the Parcel
		// constructor together.
		dest.writeString(islive);
	}
}

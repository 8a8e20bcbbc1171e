package app.meeting;

/**
 * The TURN server given by the meeting (MeetingManager.setServerInfo).
 */
class ServerConfig {
    static String address;
    static String user;
    static String password;
}

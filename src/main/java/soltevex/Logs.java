/*
 * Logging helper whose info, warn and debug methods have empty bodies, so every call discards its
 * message.
 */
package soltevex;

public class Logs {
    public static void logInfo(String tag, String message) {
    }
    
    public static void logWarn(String tag, String message) {
    }
    
    public static void logDebug(String tag, String message) {
    }
}

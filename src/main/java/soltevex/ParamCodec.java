package soltevex;

import java.util.HashMap;
import java.util.Map;

/**
 * Encodes the camera-control (PTZ) requests that the meeting server relays to a network camera:
 * ONVIF SOAP commands (GetProfiles, ContinuousMove, Stop, GotoHomePosition, SetPreset, GotoPreset),
 * wrapped in a SOAP 1.2 envelope and sent as the form fields usbProductId, param and type.
 * Command templates name the media profile "MainStream"; the caller puts the camera's profile
 * token in its place.
 */
public class ParamCodec {
    private static final String PTZ = "http://www.onvif.org/ver20/ptz/wsdl";
    private static final String SCHEMA = "http://www.onvif.org/ver10/schema";
    private static final String PROFILE = "<ProfileToken>MainStream</ProfileToken>";
    /**
     * The sign picks the direction: left and down use -0.5, right and up +0.5, zoomOut -0.5.
     */
    private static final float SPEED = 0.5f;

    /** One request to the camera relay. */
    public static class Request {
        public final String usbProductId;
        public final String param;
        public final String type;

        Request(String usbProductId, String param, String type) {
            this.usbProductId = usbProductId;
            this.param = param;
            this.type = type;
        }
    }

    public static String getProfilesCommand() {
        return "<GetProfiles xmlns=\"http://www.onvif.org/ver10/media/wsdl\"/>";
    }

    /**
     * The command for one control type (left, right, up, down, stop, zoomIn, zoomOut, zoomStop,
     * center, setPresetN, callPresetN), or null for a type it does not know.
     */
    public static String getCommandTemplate(String controlType) {
        if (controlType == null) {
            return null;
        }
        // A String switch compares with equals, so case matters: "Left" falls through to the
        // preset check and then gives null.
        switch (controlType) {
            case "left":
                return move(-SPEED, 0);
            case "right":
                return move(SPEED, 0);
            case "up":
                return move(0, SPEED);
            case "down":
                return move(0, -SPEED);
            case "zoomIn":
                return zoom(SPEED);
            case "zoomOut":
                return zoom(-SPEED);
            case "stop":
                // stop halts pan and tilt only, and zoom keeps going until zoomStop, which halts
                // zoom only.
                return stop(true, false);
            case "zoomStop":
                return stop(false, true);
            case "center":
                return "<GotoHomePosition xmlns=\"" + PTZ + "\">" + PROFILE + "</GotoHomePosition>";
            default:
                break;
        }
        // Only one digit from 1 to 9: setPreset10 and callPreset0 do not match and give null.
        if (controlType.matches("(setPreset|callPreset)[1-9]")) {
            String op = controlType.startsWith("set") ? "SetPreset" : "GotoPreset";
            // The last character is the digit, so callPreset3 gives a GotoPreset with preset token
            // 3.
            String preset = controlType.substring(controlType.length() - 1);
            return "<" + op + " xmlns=\"" + PTZ + "\">" + PROFILE + "<PresetToken>" + preset + "</PresetToken></" + op + ">";
        }
        return null;
    }

    /**
     * A request for one device: the command goes into a SOAP envelope; type is null for control
     * commands and names the query otherwise.
     */
    public static Request buildRequest(String device, String command, String type) {
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body>"
                + command + "</s:Body></s:Envelope>";
        // The command goes in unescaped, so it must already be well-formed XML.
        return new Request(device, envelope, type);
    }

    public static Map<String, String> toParams(Request request) {
        Map<String, String> params = new HashMap<>();
        params.put("usbProductId", request.usbProductId);
        params.put("param", request.param);
        // For control commands type is null; the key is still put, with a null value, which
        // HashMap allows.
        params.put("type", request.type);
        return params;
    }

    private static String move(float x, float y) {
        // Float concatenation prints 0 as 0.0, so left gives x="-0.5" y="0.0".
        return "<ContinuousMove xmlns=\"" + PTZ + "\">" + PROFILE + "<Velocity><PanTilt x=\"" + x + "\" y=\"" + y
                + "\" xmlns=\"" + SCHEMA + "\"/></Velocity></ContinuousMove>";
    }

    private static String zoom(float x) {
        return "<ContinuousMove xmlns=\"" + PTZ + "\">" + PROFILE + "<Velocity><Zoom x=\"" + x
                + "\" xmlns=\"" + SCHEMA + "\"/></Velocity></ContinuousMove>";
    }

    private static String stop(boolean panTilt, boolean zoom) {
        // Booleans print as words: stop gives <PanTilt>true</PanTilt><Zoom>false</Zoom>.
        return "<Stop xmlns=\"" + PTZ + "\">" + PROFILE + "<PanTilt>" + panTilt + "</PanTilt><Zoom>" + zoom + "</Zoom></Stop>";
    }
}

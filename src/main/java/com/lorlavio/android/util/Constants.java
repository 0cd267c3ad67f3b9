/*
 * Collects app-wide constant values: service addresses, string keys, command codes, note limits
 * and lookup tables for pin types. Most entries are plain strings or numbers. The two HashMaps are
 * filled by static blocks when the class loads, and FEED_DATE is worked out from DEBUG at that
 * time. Several arrays that describe pin types keep the same six-item order, so one index picks
 * the matching entry in each.
 */
package com.lorlavio.android.util;

import java.util.HashMap;

public class Constants {
    public static final Boolean DEBUG = false;

    public static final String WS_URL = "https://api2.service.example/v1/";
    public static final String SOCKET_URL = "https://api4-socket.service.example";
    public static final String MESSAGING_URL = "https://api4.service.example";
    /**
     * Each of these is a fixed key name, so code that writes a value and code that reads it share
     * one string.
     */
    public static final String USER_GUID = "user_guid";
    public static final String TOKEN_TYPE = "token_type";
    public static final String ACCESS_TOKEN = "access_token";

    public static final String IS_LOGGEDIN = "is_logged_in";
    public static final String IS_COMPANION = "is_companion";
    public static final String LOGIN_PASSWORD = "password";
    public static final String LOGIN_AGENCY = "agency";
    public static final String LOGIN_USERNAME = "username";
    public static final String COMPANION_APPROVALS = "companion_approvals";

    public static final String PRIMARY_COUNSELOR = "PrimaryCounselor";
    public static final String SUPPORT_COUNSELOR = "SupportCounselor";

    public static final String LEVEL_OF_CARE = "LevelOfCare";

    public static final String PAYER_NAME = "PayerName";
    public static final String PAYER_TYPE = "PayerType";
    public static final String PROFILE_PICTURE_KEY = "profilepicturekey";
    public static final String USER_SCREEN_NAME_KEY = "userScreenName";
    public static final String ALL_PARTICIPANTS_KEY = "allParticipants";
    public static final String NEW_TOPIC_KEY = "newTopic";
    public static final String USER_GROUP_GUIDS_KEY = "userGroupGuids";

    // Special identifiers
    public static final String BUCKET = "achess-prod";
    public static final String AUTH_BASE = "AWS QW5kcm9pZCBBQ0hFU1MgQXBwOlpaNCFodEwyMQ==";
    public static final String accessKey = "QUwCUQxPV1tRAPW8KkxLDqHUTbW=";
    public static final String secretKey = "M0FyB2vrzSlKm7MaMjGGlUv5bcsUB9viJuOyyrF5ZYaOBDflLI62NS==";

    //Change Password Fields
    public static final String CMD_CHANGE_PASSWORD = "CPW";
    public static final String PASSWORD_CHANGE_SUCCESSFUL = "passwordChanged";
    public static final String Password_Counter = "password_counter";

    //Publication Fields
    public static final String PROGRAM = "program";
    public static final String TEAM = "team";
    public static final String GROUP = "group";

    //Notes maximum length
    public static final int MAX_NOTE_LENGTH = 500;
    //Notes to be shortened length
    public static final int SHORTENED_NOTE_LENGTH = 250;

    public static final String YES = "y";
    public static final String NO = "n";

    /**
     * Resolved once when the class loads: -30 while DEBUG is false, and -100 if it is set to true.
     */
    public static final int FEED_DATE = Constants.DEBUG ? -100 : -30;
    public enum PATIENT_LIST_BUTTONS {ALL, ACTIVE, INACTIVE, WEEKLY, NOT_WEEKLY};

    /**
     * Maps long pin type names to the short labels that are shown. The field must come before the
     * static block below, because static initializers run in text order.
     */
    public static final HashMap<String, String> RP_SHORT_TYPES = new HashMap<String, String>();

    static {
        RP_SHORT_TYPES.put("Missed medication", "Missed Medication");
        RP_SHORT_TYPES.put("ER Visit", "ER Visit");
        RP_SHORT_TYPES.put("Arrest", "Arrested");
        RP_SHORT_TYPES.put("Detox admission", "Detox Admission");
        RP_SHORT_TYPES.put("Inactivity", "Inactivity");
        RP_SHORT_TYPES.put("Survey Decline", "Survey Decline");
        RP_SHORT_TYPES.put("Entered High Risk Location", "Entered HRL");
        RP_SHORT_TYPES.put("Used Drugs or Alcohol", "Reported Relapse");
    }

    /**
     * Maps abbreviation codes to full pin type names. The static block that follows fills it, so
     * it must stay declared above that block.
     */
    public static final HashMap<String, String> RP_ABBREVIATIONS = new HashMap<String, String>();


    static {
        RP_ABBREVIATIONS.put("ADR", "Used Drugs or Alcohol");
        RP_ABBREVIATIONS.put("ACHESSIA", "Inactivity");
        RP_ABBREVIATIONS.put("ERV", "ER Visit");
        RP_ABBREVIATIONS.put("ARR", "Arrested");
        RP_ABBREVIATIONS.put("DA", "Detox Admission");
        RP_ABBREVIATIONS.put("HR", "Entered High Risk Location");
        RP_ABBREVIATIONS.put("NI", "Missed Medication");
        RP_ABBREVIATIONS.put("WSD", "Survey Decline");
    }



    /**
     * Six keys. Entry i here and in RP_PIN_TYPE, RP_PIN_TYPE_SHORT, RP_DATE_FIELDS and
     * RP_DELETE_ABBREV all refer to the same pin type, so these five arrays must be edited
     * together and kept in this order.
     */
    public static final String[] RP_KEYS = {"Did_Use", "Naltroxone_Injection", "ER_Visit",
            "Arrest", "Detox_Admission",
            "High_Risk"};

    public static final String[] RP_DESIRED_VALUES = {"pin_id", "user_id", "Screen_Name", "File_Name", "description",
            "event_date", "Data_Type"};
    public static final String[] RP_PIN_TYPE = {"Used Drugs or Alcohol", "Missed Naltroxone Injection", "Visited ER", "Arrested", "Detox Admission",
            "Entered High Risk Location"};

    /**
     * Entry i is the short label for entry i of RP_PIN_TYPE, and these are the same labels that
     * RP_SHORT_TYPES gives as values.
     */
    public static final String[] RP_PIN_TYPE_SHORT = {"Reported Relapse", "Missed Medication", "ER Visit", "Arrested", "Detox Admission",
            "Entered HRL"};

    public static final String[] RP_DATE_FIELDS = {"UsedOn", "MissedNI", "MissedERVisit", "MissedArrest", "MissedDA", "TriggerDate"};

    /**
     * Only four description fields, lining up with RP_KEYS entries 1 through 4 counting from 0;
     * the first and last pin types have none.
     */
    public static final String[] RP_DESC_FIELDS = {"NI_Desc", "ER_Desc", "ARR_Desc", "DA_Desc"};
    public static final String[] RP_DELETE_ABBREV = {"AOD", "NI", "ERV", "ARR", "DA", "HR"};


    // Notification Dialog Options
    public static final String[] NOTIFICATION_DIALOG_CHOICES = new String[]{"No reminder", "15 minutes", "30 minutes", "1 hour", "1 day"};
    /**
     * Four values for five choices: value i equals choice i + 1 written in hours, so 0.25 is 15
     * minutes and 24.0 is 1 day.
     */
    public static final double[] NOTIFICATION_DIALOG_VALUES = new double[]{0.25, 0.50, 1.0, 24.0};
    public static final String[] IMAGE_DIALOG_CHOICES = new String[]{"Gallery", "Camera"};

}

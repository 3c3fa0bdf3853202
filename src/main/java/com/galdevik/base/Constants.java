/*
 * App-wide settings: server root and start page, push channel id, and request codes for permission
 * and file-chooser results.
 */
package com.galdevik.base;

public class Constants {
    static final Boolean WEB_VIEW_DEBUG = false;

    static String ROOT_URL = "https://app.example";

    static final String CAPTURE_PATH = "HORENSO";
    static final String PUSH_CHANNEL_ID = "horenso";

    static final String START_PATH = "/consumer/appSetup/1/";
    /**
     * Built once when the class loads, so a later change to ROOT_URL does not update it.
     */
    static String START_PAGE = ROOT_URL + START_PATH;

    static final short PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;
    static final short PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 4;
    static final short INPUT_FILE_REQUEST_CODE = 1001;
}

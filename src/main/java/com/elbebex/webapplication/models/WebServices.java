/*
 * Holds the service endpoint URLs, the client id and the success codes, all read from app
 * resources. The URL and client id fields start empty and are filled only when initialize runs,
 * which ApplicationProvider.onCreate does at startup. The codes are final and are read when the
 * class is first loaded, so the application context must be set before any member is touched.
 */
package com.elbebex.webapplication.models;

import com.elbebex.webapplication.R;
import com.elbebex.webapplication.provider.ApplicationProvider;

public class WebServices {


    /**
     * Until initialize runs these stay empty, and a doPost to "" fails in new URL with
     * MalformedURLException, which reaches the listener as errorMessage.
     */
    public static String LOGIN = "";
    public static String LOGOUT = "";
    public static String LOGOUT2 = "";
    public static String SIGNUP = "";
    public static String CHANGE_PASSWORD = "";
    public static String RECOVER_PASSWORD = "";
    public static String REFRESH_DEVICE = "";

    public static String CLIENT_ID ="";

    //Códigos
    public static final int LOGIN_OK = ApplicationProvider.getContext().getResources().getInteger(R.integer.success_login);
    /**
     * Compared with the "m.code" value that doPost parses from each response body.
     */
    public static final int SIGNUP_OK = ApplicationProvider.getContext().getResources().getInteger(R.integer.success_signup);
    public static final int REFRESH_OK = ApplicationProvider.getContext().getResources().getInteger(R.integer.success_refresh);
    public static final int CHANGE_PASS_OK = ApplicationProvider.getContext().getResources().getInteger(R.integer.success_change);
    public static final int RECOVER_OK =ApplicationProvider.getContext().getResources().getInteger(R.integer.success_recover);

    /**
     * Reassigns every URL and the client id from resources each time it is called.
     */
    public static void initialize(){
        LOGIN = ApplicationProvider.getContext().getResources().getString(R.string.url_login);
        LOGOUT = ApplicationProvider.getContext().getResources().getString(R.string.url_logout);
        LOGOUT2 = ApplicationProvider.getContext().getResources().getString(R.string.url_logout_2);
        SIGNUP = ApplicationProvider.getContext().getResources().getString(R.string.url_signup);
        CHANGE_PASSWORD = ApplicationProvider.getContext().getResources().getString(R.string.url_change_password);
        REFRESH_DEVICE = ApplicationProvider.getContext().getResources().getString(R.string.url_refresh_device);
        RECOVER_PASSWORD = ApplicationProvider.getContext().getResources().getString(R.string.url_recover_password);
        CLIENT_ID = ApplicationProvider.getContext().getResources().getString(R.string.client_id);

    }
}

/*
 * An Application subclass set up at process start: it stores the app context and one shared User,
 * loads the service URLs and turns off the app's logging. Other classes reach these through its
 * static members.
 */
package com.elbebex.webapplication.provider;

import android.app.Application;
import android.content.Context;

import com.elbebex.webapplication.models.User;
import com.elbebex.webapplication.models.WebServices;

public class ApplicationProvider extends Application {

    public static User usuario;
    private static Context context;

    @Override
    public void onCreate(){
        super.onCreate();
        context = getApplicationContext();
        usuario = new User();
        // The context must be stored first, because initialize and WebServices' static codes both
        // read resources through getContext.
        WebServices.initialize();
        com.elbebex.webapplication.utils.Log.setLog(false);

    }

    public static Context getContext() {
        return context;
    }
}

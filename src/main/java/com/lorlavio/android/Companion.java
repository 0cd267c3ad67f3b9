/*
 * Application subclass that adds nothing to the platform's default startup.
 */
package com.lorlavio.android;

import android.app.Application;

public class Companion extends Application {

    @Override
    public void onCreate(){
        super.onCreate();
    }
}

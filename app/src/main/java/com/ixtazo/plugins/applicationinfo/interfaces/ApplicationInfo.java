/*
 * Gives the app's version name, its numeric version code and the version of the native shell it
 * runs on.
 */
package com.ixtazo.plugins.applicationinfo.interfaces;

public interface ApplicationInfo {
    String getAppVersion();

    int getAppVersionNumber();

    String getNativeShellVersion();
}

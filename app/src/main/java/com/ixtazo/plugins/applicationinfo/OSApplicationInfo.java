package com.ixtazo.plugins.applicationinfo;

import com.ixtazo.plugins.applicationinfo.interfaces.ApplicationInfo;

import edu.velnetia.dks.BuildConfig;

/**
 * The app's version name and code as its build gives them.
 */
public class OSApplicationInfo implements ApplicationInfo {

    /**
     * The version of the native shell that this app is built on.
     */
    private static final String NATIVE_SHELL_VERSION = "4.0.0";

    /**
     * Every caller shares this one instance; it holds no state, so all reads come straight from
     * the build values.
     */
    private static final OSApplicationInfo INSTANCE = new OSApplicationInfo();

    public static OSApplicationInfo getInstance() {
        return INSTANCE;
    }

    @Override
    public String getAppVersion() {
        return BuildConfig.VERSION_NAME;
    }

    @Override
    public int getAppVersionNumber() {
        // The integer version code, which the OTLP output puts in parentheses after the version
        // name.
        return BuildConfig.VERSION_CODE;
    }

    @Override
    public String getNativeShellVersion() {
        return NATIVE_SHELL_VERSION;
    }
}

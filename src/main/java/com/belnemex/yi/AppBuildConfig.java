/*
 * Build constants: the version code that update checks compare against, and the server base URL.
 */
package com.belnemex.yi;

public class AppBuildConfig {

    public final static int VERSION_CODE = 103;
    public final static String API_URL = "http://www.appserver.example/";
}

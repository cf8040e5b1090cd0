/*
 * Holds process-wide static settings that callers read directly: both init overloads set the
 * frontend API and official URLs, and the three-argument one also sets the domain file URL.
 */
package com.jaltavia.library;

public class JaltaviaApp {

    public static String FrontendApiURL;
    public static String OfficialURL;
    public static String FrontendApiDomainFileUrl;
    public static String ApiHost;

    /**
     * This overload leaves FrontendApiDomainFileUrl and ApiHost as they were, which is null if
     * nothing set them before.
     */
    public static void init(String frontendApiURL, String officialURL) {
        FrontendApiURL = frontendApiURL;
        OfficialURL = officialURL;
    }

    public static void init(String frontendApiURL, String officialURL, String frontendApiDomainFileUrl) {
        FrontendApiURL = frontendApiURL;
        OfficialURL = officialURL;
        FrontendApiDomainFileUrl = frontendApiDomainFileUrl;
    }

    public static void setApiHost(String host) {
        ApiHost = host;
    }
}

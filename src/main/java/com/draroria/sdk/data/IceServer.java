package com.draroria.sdk.data;

/**
 * One ICE server entry of the /rest/init answer, filled by Gson.
 */
public class IceServer {
    private String urls;
    private String username;
    private String credential;

    public String getUrls() {
        return urls;
    }

    public String getUsername() {
        return username;
    }

    public String getCredential() {
        return credential;
    }
}

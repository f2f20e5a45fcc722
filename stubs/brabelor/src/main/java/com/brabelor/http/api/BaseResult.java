// Stand-in for the ad SDK (brabelor/AdSync) class of this name, which the tree lacks: the result of
// an ad server call, with the getters com.brabelor.lib.Utils reads. No ad server is called.
package com.brabelor.http.api;

public class BaseResult {
    int resultOpen;
    int resultCode;
    String resultMesg;

    public int getResultOpen() {
        return resultOpen;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMesg() {
        return resultMesg;
    }
}

// Stand-in for the ad SDK (brabelor/AdSync) class of this name, which the tree lacks. The SDK's key
// and cipher are not in the tree and are not rebuilt here: the stand-in encrypts nothing and
// decodes nothing, so the caller's try/catch skips handing a device id to the ad page.
package com.brabelor.lib;

public class AES_Util {
    public static String encrypt(String plain) throws Exception {
        throw new Exception("ad SDK stand-in: no device id encryption available");
    }
}

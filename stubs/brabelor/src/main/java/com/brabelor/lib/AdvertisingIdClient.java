// Stand-in for the ad SDK (brabelor/AdSync) class of this name, which the tree lacks. Only the type
// that com.brabelor.lib.Utils names is kept; the stand-in has no advertising id.
package com.brabelor.lib;

public class AdvertisingIdClient {
    public static final class AdInfo {
    }
}

package so1.sp.smartportal13;

import org.jsoup.Jsoup;

/**
 * Reads the version name that the store page of a package shows, as IntroActivity's
 * VersionChecker does. It goes to the network, so call it off the main thread. Throws when the
 * page cannot be read or no longer holds the version.
 */
public class MarketVersionChecker {
    public static String getMarketVersion(String packageName) throws Exception {
        return Jsoup.connect("https://play.google.com/store/apps/details?id=" + packageName)
                .timeout(30000)
                .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                .referrer("http://www.google.com")
                .get()
                .select("div.hAyfc:nth-child(4) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)")
                .first()
                .ownText();
    }
}

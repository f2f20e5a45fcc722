/*
 * Bridges a WebView page to the app: page script calls setPageFlag and setSaveDiv to store strings
 * in static fields, and app code reads them through the static getters, which script cannot call.
 * The values are shared across instances and stay null until first set.
 */
package so1.sp.smartportal13;

import android.webkit.JavascriptInterface;

public class ScriptInterface
{
    @JavascriptInterface
    public void setPageFlag(String flag)
    {
        System.out.println("Javascript getpageflag ============= "+ flag);
        pageFlag = flag;
    }
    public static String getPageFlag()
    {
        return pageFlag;
    }

    private static String pageFlag;

    @JavascriptInterface
    public void setSaveDiv(String saveDiv)
    {
        System.out.println("Javascript saveDiv ============= "+ saveDiv);
        ScriptInterface.saveDiv = saveDiv;
    }
    public static String getSaveDiv()
    {
        return saveDiv;
    }

    private static String saveDiv;
}

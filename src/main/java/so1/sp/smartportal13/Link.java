/*
 * Holds the URL pieces the app's requests are built from. These are server paths starting at a
 * host's root, full base URLs, and a scheme and domain suffix. The scheme and suffix combine with
 * a site id into a host, as IntroActivity.siteUrl does.
 */
package so1.sp.smartportal13;

public class Link {
    public static final String SOVC_REQ = "/mobile/req.php";
    public static final String SOVC_EMO = "/emo/req_emo.php";
    public static final String SOVC_WIDGET = "/widget/req_widget.php";
    public static final String SOVC_TALK = "/talk/req_talk.php";
    /**
     * Unlike the final constants, fields such as this one are plain statics, so other code can
     * reassign them at run time.
     */
    public static String business_url = "/mypage/bcard.php";
    public static String fileUpload = "/mypage/files_upload_new.php";
    public static String talkImagePath = "https://portal.example/talk/threads/";
    public static String SOVC_AD_URL = "/ad_list.html";
    public static final String SOVC_AUTH = "/member/getrecommend.php";
    public static final String SOVC_HAND_TO_JOIN = "/member/handtojoin.php";
    /**
     * Ends in an open id= query, ready for a value to be appended.
     */
    public static String login_url = "https://login.portal.example/snsjoin/?id=";
    public static final String SOVC_SMS_MNG = "/member/message.php";
    public static final String SOVC_SET_PUSH_STATE = "/member/set_state.php";
    public static final String SOVC_GET_APP_COUNT = "/mobile/getapp_count.php";
    public static final String SOVC_SET_APP_COUNT = "/mobile/sendapp_count.php";
    public static final String SOVC_GET_MESSAGE_INFO = "/member/getmessageinfo.php";
    public static final String SOVC_SET_MESSAGE_INFO = "/member/setmessageinfo.php";
    public static final String SOVC_GIFT_INFO = "/package/gift";
    public static final String SOVC_SET_GIFT_INFO = "/package/gift/adm_gift_set.php";
    public static final String SOVC_GET_GIFT_INFO = "/package/gift/adm_gift_get.php";
    public static final String SOVC_START_TALK = "talk/start_talk.php";
    public static final String SOVC_NFC = "/member/mobile_homeorder_";
    public static String com = ".portal.example";
    public static final String domain = "portal.example";
    public static String scheme = "https://";
    public static final String scheme_s = "https://";
}

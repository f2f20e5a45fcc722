/*
 * Builds HTTP requests for the portal's server endpoints, sends them in the background and parses
 * each reply into a typed result object. Every request type extends Req: getUrl picks the
 * endpoint, to() fills a GetBuilder or PostBuilder with parameters, and newRes() makes the
 * matching Res whose from(HttpResponse) reads the reply. A Client runs one request at a time
 * through startSubmit, or several at once through startSubmitParallel, each on a SubmitTask whose
 * onPostExecute passes the (req, res) pair to the OnSubmitListener. The static httpClient and
 * context are shared by every Client, so a Client must be constructed before any builder, result
 * class or ResGetWidgetPosts touches context.
 */
package so1.sp.smartportal13;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;

import ch.boye.httpclientandroidlib.ConnectionReuseStrategy;
import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.conn.params.ConnPerRouteBean;
import ch.boye.httpclientandroidlib.cookie.Cookie;
import ch.boye.httpclientandroidlib.entity.ContentType;
import ch.boye.httpclientandroidlib.entity.StringEntity;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntityBuilder;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.conn.SchemeRegistryFactory;
import ch.boye.httpclientandroidlib.impl.conn.tsccm.ThreadSafeClientConnManager;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;
import ch.boye.httpclientandroidlib.protocol.HttpContext;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so1.sp.smartportal13.talk.TalkDatabaseHelper;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.User;

/**
 * Runs the shared HTTP client and holds every request and result type as nested classes. A caller
 * sets a listener, fills a Req subclass and submits it, and later gets the same Req back with its
 * parsed Res.
 */
public class Client {
	public String TAG = "Client";
	/**
	 * Created by the first Client constructor and reused by every later instance for serial
	 * submits. ResAuth reads its cookie store, so cookies the server sets on serial requests live
	 * here.
	 */
	static DefaultHttpClient httpClient;
	/**
	 * Overwritten by each new Client. It is read by toHttpReq for the User-Agent, by ReqAuth and
	 * ReqSendTalk, by parseHttpResToJSON and by the ResGetWidgetPosts static table.
	 */
	static Context context;
	/**
	 * Parallel tasks not yet finished: added by startSubmitParallel, removed by each task's
	 * onPostExecute, and cancelled and emptied by stopSubmitParallel.
	 */
	ArrayList<SubmitTask> tasks;
	/**
	 * The one serial task, or null when none is pending. startSubmit replaces it, and
	 * onPostExecute or stopSubmit clears it.
	 */
	SubmitTask task;
	public static final int REQ_TYPE_GET = 0;
	public static final int REQ_TYPE_POST = 1;
	/**
	 * Only ERR_SUCCESS (0) lets JSONRes parse the payload. ERR_CANCEL, ERR_NET and ERR_HTTP are
	 * set on this side by stopSubmit, submit and submitParallel; any other value comes from the
	 * server's "err" field.
	 */
	public static final int ERR_SUCCESS = 0;
	public static final int ERR_CANCEL = 100;
	public static final int ERR_NET = 101;
	public static final int ERR_AUTH = 1;
	public static final int ERR_INVAL_ARG = 2;
	public static final int ERR_HTTP = 102;

	/**
	 * Collects request parameters in insertion order and turns them into a GET or POST request. A
	 * duplicate name is kept and sent twice.
	 */
	public static class HttpReqBuilder {
		int type;

		public HttpReqBuilder(int type) {
			this.type = type;
		}

		/**
		 * names and values are parallel lists, so names.get(i) pairs with values.get(i). put is
		 * the only method that adds to them, and it keeps them the same length.
		 */
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<Object> values = new ArrayList<Object>();
		/**
		 * Set once any File is added and never cleared. It moves toPost onto the multipart branch.
		 */
		boolean isMultipart = false;

		/**
		 * Normalises each value so that only String or File is stored: null becomes "", a File is
		 * kept as is, and anything else goes through toString. For example, put("is_gift", 1)
		 * stores "1" and put("f_idx", 42L) stores "42". Returns this so calls can be chained.
		 */
		public HttpReqBuilder put(String name, Object value) {
			this.names.add(name);
			if (value == null) {
				value = "";
			} else if (value instanceof String) {
				// do nothing
			} else if (value instanceof File) {
				isMultipart = true;
			} else {
				value = value.toString();
			}
			this.values.add(value);
			return this;
		}
		
		/**
		 * Logs every name:value pair at error level. toGet and toPost call it before building each
		 * request.
		 */
		public void log() {
			Log.e("HttpReqBuilder", "log");
			int size = this.names.size();
			for (int i = 0; i < size; i++)
				Log.e("HttpReqBuilder", "\t" + this.names.get(i) + ":"
						+ this.values.get(i));
		}

		/**
		 * Joins the pairs as name=value with "&", URL-encoding each value as UTF-8 but leaving
		 * names raw. For example, cmd "getAd" and userid "a b" give "cmd=getAd&userid=a+b". A File
		 * value throws, so a builder holding a file can only be sent through the multipart branch
		 * of toPost. An empty builder appends nothing.
		 */
		void appendQuery(StringBuilder buf) {
			int i = 0;
			int size = this.names.size();
			while (i < size) {
				String name = this.names.get(i);
				Object value = this.values.get(i);
				if (!(value instanceof String)) {
					throw new RuntimeException("invalid type of " + name);
				}
				if (i != 0) {
					buf.append("&");
				}
				buf.append(name).append("=");
				try {
					buf.append(URLEncoder.encode((String) value, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					// should not reach here
					throw new RuntimeException(e);
				}
				i++;
			}
		}

		/**
		 * Appends "?" and the query to the url even when there are no parameters.
		 * ReqGetFiveImage's empty builder therefore requests its url followed by a bare "?".
		 */
		HttpGet toGet(String url) {
			log();
			StringBuilder buf = new StringBuilder();
			buf.append(url).append("?");
			appendQuery(buf);

			return new HttpGet(buf.toString());
		}

		/**
		 * With a file present, builds a multipart body: each string becomes a text part typed
		 * "Multipart/related" in UTF-8, and each File becomes a binary part. Otherwise the same
		 * query string used for GET becomes a form-urlencoded body.
		 */
		HttpPost toPost(String url) {
			log();
			HttpPost req = new HttpPost(url);

			if (this.isMultipart) {
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				int size = this.names.size();
				for (int i = 0; i < size; i++) {
					String name = this.names.get(i);
					Object value = this.values.get(i);

					// After put, every value is either a String or a File, so these two branches
					// cover each entry.
					if (value instanceof String) {
						builder.addTextBody(
								name,
								(String) value,
								ContentType.create("Multipart/related",
										"UTF-8"));
					} else if (value instanceof File) {
						builder.addBinaryBody(name, (File) value);
					}
				}
				req.setEntity(builder.build());
			} else {
				StringBuilder buf = new StringBuilder();
				appendQuery(buf);
				StringEntity entity = null;
				// If the StringEntity cannot be built, the error is only printed, and the POST
				// goes out with no body.
				try {
					entity = new StringEntity(buf.toString(), "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (entity != null) {
					entity.setContentType("application/x-www-form-urlencoded");
					req.setEntity(entity);
				}
			}
			return req;
		}

		/**
		 * Picks toGet or toPost from the type given to the constructor, then stamps a User-Agent
		 * header. The header includes the app's versionCode and package name when the package
		 * lookup succeeds; for versionCode 37 it reads "vc:37 MobileApp Android pkg:" followed by
		 * the package name. context must already be set.
		 */
		public HttpUriRequest toHttpReq(String url) {
			HttpUriRequest req = null;
			if(type == REQ_TYPE_GET){
				req = toGet(url);
			} else if(type == REQ_TYPE_POST) {
				req = toPost(url);
			}
			
			PackageInfo pkgInfo = null;
			try {
				pkgInfo = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			String headerUserAgent;
			// A failed package lookup leaves pkgInfo null, and the header falls back to the plain
			// "MobileApp Android" string.
			if (pkgInfo != null) {
				headerUserAgent = "vc:" + pkgInfo.versionCode + " MobileApp Android"
						+ " pkg:" + context.getPackageName();
			} else {
				headerUserAgent = "MobileApp Android";
			}
			req.setHeader("User-Agent", headerUserAgent);
			return req;
		}
	}

	/**
	 * Fixes the builder type to GET, so toHttpReq produces a query-string request.
	 */
	public static class GetBuilder extends HttpReqBuilder {
		public GetBuilder(){
			super(REQ_TYPE_GET);
		}
	}

	/**
	 * Fixes the builder type to POST, so toHttpReq produces a form or multipart body.
	 */
	public static class PostBuilder extends HttpReqBuilder {
		public PostBuilder(){
			super(REQ_TYPE_POST);
		}
	}

	/**
	 * The contract each request follows. newRes makes an empty result of the right type, to()
	 * supplies the parameters, and getUrl the endpoint. The default URL joins Link.scheme,
	 * Constant.phoneNumber and Link.com, and subclasses either append a path to it or replace it.
	 */
	public static abstract class Req {
		public abstract Res newRes();

		public abstract HttpReqBuilder to();

		public String getUrl() {
			return Link.scheme+Constant.phoneNumber+Link.com;
		}
	}

	/**
	 * err starts at 0 (ERR_SUCCESS) and keeps that value unless from or the submit code changes
	 * it. allHeaders is filled only by the from methods that copy the response headers.
	 */
	public static abstract class Res {
		public int err;

		public abstract void from(HttpResponse httpResponse) throws Exception;

		Header[] allHeaders;
	}

	/**
	 * Copies the headers, parses the whole body as JSON and reads the required integer "err". The
	 * subclass hook runs only when err is 0; otherwise the payload fields keep their defaults. A
	 * body without "err", or one that is not JSON, throws, and submit turns that into ERR_NET.
	 */
	public static abstract class JSONRes extends Res {
		@Override
		public
		void from(HttpResponse httpResponse) throws Exception {
			allHeaders = httpResponse.getAllHeaders();
			JSONObject json = parseHttpResToJSON(httpResponse);
			err = json.getInt("err");
			if (err == ERR_SUCCESS) {
				from(json);
			}
		}

		protected abstract void from(JSONObject json) throws Exception;
	}

	/**
	 * Decodes the whole response body as an image. err is never set here, so it stays 0 even when
	 * decodeStream cannot decode the data and bm ends up null.
	 */
	public static abstract class BitmapRes extends Res {
		public Bitmap bm;

		@Override
		public void from(HttpResponse httpResponse) throws Exception {
			allHeaders = httpResponse.getAllHeaders();
			InputStream is = httpResponse.getEntity().getContent();
			Bitmap bm = BitmapFactory.decodeStream(is);
			// The stream is closed after decoding, which releases the entity's content.
			is.close();
			this.bm = bm;
		}
	}

	/**
	 * Reads a base64 "image" string decoded with NO_WRAP. An empty string leaves bm null, while a
	 * missing key throws from getString.
	 */
	public static abstract class BitmapJSONRes extends JSONRes {
		public Bitmap bm;

		@Override
		protected void from(JSONObject json) throws Exception {
			String encImg = json.getString("image");
			if (encImg != null && !encImg.isEmpty()) {
				Log.d("SmartPortal",
						"BitmapJSONRes, new Bitmap data");
				byte[] imgData = Base64.decode(encImg, Base64.NO_WRAP);
				this.bm = BitmapFactory.decodeByteArray(imgData, 0,
						imgData.length);
			}
		}
	}

	/**
	 * Returns the decoded image in the inherited bm field and adds nothing else.
	 */
	public static class ResGetFiveImage extends BitmapRes {

	}

	/**
	 * Fetches an image from an arbitrary url given by the caller, with no parameters. idx and
	 * contents are not sent by to().
	 */
	public static class ReqGetFiveImage extends Req {
		public String url;
		public int idx;
		public ArrayList<ResGetWidgetPosts.Posts> contents;

		@Override
		public Res newRes() {
			return new ResGetFiveImage();
		}

		@Override
		public HttpReqBuilder to() {
			return new GetBuilder();
		}
		
		@Override
		public String getUrl() {
			return url;
		}
	}

	/**
	 * The caller fills names and values in step, and to() copies each pair into a POST. A File
	 * among the values therefore makes the post multipart. The two lists must be the same length,
	 * or values.get throws.
	 */
	public static class ReqWriteBoard extends Req {
		/**
		 * Replaces the default endpoint entirely; getUrl returns it unchanged.
		 */
		public String actionUrl; // board write action url.
		public ArrayList<String> names;
		public ArrayList<Object> values;

		public ReqWriteBoard() {
			names = new ArrayList<String>();
			values = new ArrayList<Object>();
		}

		@Override
		public String getUrl() {
			return actionUrl;
		}

		@Override
		public Res newRes() {
			return new ResWriteBoard();
		}

		@Override
		public HttpReqBuilder to() {
			PostBuilder b = new PostBuilder();
			
			int size = this.names.size();
			for (int i = 0; i < size; i++) {
				String name = this.names.get(i);
				Object value = this.values.get(i);
				b.put(name, value);
				Log.e("test", "ReqWriteBoard\tName\t\t"+name);
				Log.e("test", "ReqWriteBoard\tValue\t\t"+value);
			}
			return b;
		}
	}

	/**
	 * Only the inherited err value from the JSON reply is used.
	 */
	public static class ResWriteBoard extends JSONRes {

		@Override
		protected void from(JSONObject json) throws Exception {
		}
	}

	/**
	 * Sent as a GET to the common endpoint with cmd "checkWifiEvent". A null macAddr goes out as
	 * an empty value.
	 */
	public static class ReqCheckWifiEvent extends CommonReq {
		public String macAddr;

		@Override
		public Res newRes() {
			return new ResCheckWifiEvent();
		}

		@Override
		public HttpReqBuilder to() {
			GetBuilder b = new GetBuilder();
			b.put("cmd", "checkWifiEvent");
			b.put("mac_addr", this.macAddr);
			return b;
		}
	}

	public static class ResCheckWifiEvent extends JSONRes {
		public String name;
		public String msg;
		public String url;
		public long delay;

		/**
		 * All four keys are required; if one is missing, the request ends as ERR_NET.
		 */
		@Override
		protected void from(JSONObject json) throws Exception {
			this.name = json.getString("name");
			this.url = json.getString("url");
			this.msg = json.getString("msg");
			this.delay = json.getLong("delay");
		}
	}

	/**
	 * Appends "/mobile/req.php" to the default base URL. Requests built on it are told apart only
	 * by their "cmd" parameter.
	 */
	static abstract class CommonReq extends Req {
		@Override
		public String getUrl() {
            Log.d("CommonReq ========>"," Link.SOVC_REQ");
            return super.getUrl() + "/mobile/req.php";
		}
	}
	
	public static class ReqGetAd extends CommonReq {
		public String userid;
		public String siteid;

		/**
		 * Pairs with ResGetAd, which reads an image and a link from the reply.
		 */
		@Override
		public Res newRes() {
			return new ResGetAd();
		}

		@Override
		public HttpReqBuilder to() {
			GetBuilder b = new GetBuilder();
			b.put("cmd", "getAd");
			b.put("userid", this.userid);
			b.put("siteid", this.siteid);
			return b;
		}
	}

	public static class ResGetAd extends BitmapJSONRes {
		public String url;

		/**
		 * The superclass decodes "image" into bm first, and then the required "url" key is read.
		 */
		@Override
		protected void from(JSONObject json) throws Exception {
			super.from(json);
			this.url = json.getString("url");
		}
	}

	/**
	 * Keeps the raw response body as a string without parsing it, and sets err to success whatever
	 * the body says. The caller has to interpret resEntity.
	 */
	public static abstract class EntityStringRes extends Res {

		public String resEntity;

		@Override
		public
		void from(HttpResponse httpResponse) throws Exception {
			allHeaders = httpResponse.getAllHeaders();
			err = ERR_SUCCESS;
			resEntity = EntityUtils.toString(httpResponse.getEntity());
		}
	}

	/**
	 * Fetches an image from imgUrl, which replaces the default endpoint. title, msg, tag and url
	 * are not sent.
	 */
	public static class ReqGetEventImage extends Req {
		public String title;
		public String msg;
		public String tag;
		public String url;
		public String imgUrl;

		@Override
		public Res newRes() {
			return new ResGetEventImage();
		}

		@Override
		public HttpReqBuilder to() {
			return new GetBuilder();
		}

		@Override
		public String getUrl() {
			return this.imgUrl;
		}

	}

	public static class ResGetEventImage extends BitmapRes {

	}
	
	/**
	 * Uses Constant.url as its base instead of the default URL. TalkReq, EmoReq and the gift, push
	 * and run-count requests build their paths on it.
	 */
	public static abstract class InitReq extends Req {
		@Override
		public String getUrl() {
			return Constant.url;
		}
	}

	public static class ReqGetRecentVer extends CommonReq {

		@Override
		public Res newRes() {
			return new ResGetRecentVer();
		}

		/**
		 * Sends only cmd "getRecentVer" to the common endpoint.
		 */
		@Override
		public HttpReqBuilder to() {
			GetBuilder b = new GetBuilder();
			b.put("cmd", "getRecentVer");
			return b;
		}
	}

	public static class ResGetRecentVer extends JSONRes {

		public int vc;

		/**
		 * Reads the required integer under the "vc" key.
		 */
		@Override
		protected void from(JSONObject json) throws Exception {
			this.vc = json.getInt("vc");
		}
	}

	public static class ReqSetAppRunCount extends InitReq {
		public String sender;
		public int sendCount;

		@Override
		public String getUrl() {
			return super.getUrl() + "/mobile/sendapp_count.php";
		}

		@Override
		public Res newRes() {
			return new ResSetAppRunCount();
		}

		/**
		 * sendCount goes through put's toString, so the count 5 is posted as "5".
		 */
		@Override
		public HttpReqBuilder to() {
			PostBuilder b = new PostBuilder();

			b.put("mb_id", this.sender);
			b.put("sendcount", this.sendCount);

			return b;
		}
	}

	public static class ResSetAppRunCount extends EntityStringRes {

	}

	public static class ReqGetAppRunCount extends InitReq {
		public Object obj;
		public String sender;

		@Override
		public String getUrl() {
			return super.getUrl() + "/mobile/getapp_count.php";
		}

		@Override
		public Res newRes() {
			return new ResGetAppRunCount();
		}

		@Override
		public HttpReqBuilder to() {
			GetBuilder b = new GetBuilder();
			b.put("mb_id", this.sender);

			return b;
		}
	}

	/**
	 * Reads the counters and payment state from the reply of getapp_count.php.
	 */
	public static class ResGetAppRunCount extends JSONRes {
		public int maxCount;
		public int sentCount;
		public boolean isPayment;
		public String endDate;

		@Override
		protected void from(JSONObject json) throws Exception {
			this.maxCount = json.getInt("maxsendcnt");
			this.sentCount = json.getInt("sendappcnt");
			// Only the value 1 gives true; 0 or any other number gives false.
			this.isPayment = json.getInt("is_payment") == 1 ? true : false;
			this.endDate = json.getString("sendenddate");
		}
	}

	/**
	 * Posted to the default base URL plus "/member/getrecommend.php". The reply is a raw string
	 * handled by ResAuth.
	 */
	public static class ReqAuth extends Req {
		public String regId;
		public String hp;
		public String deviceId;

		public String obj;

		@Override
		public String getUrl() {
			return super.getUrl() + "/member/getrecommend.php";
		}

		@Override
		public Res newRes() {
			return new ResAuth();
		}

		@Override
		public HttpReqBuilder to() {
			PostBuilder b = new PostBuilder();
			b.put("hp", hp);
			b.put("device_id", deviceId);
			b.put("reg_id", this.regId);
			// The package name comes from the shared context, so a Client must exist before to()
			// runs.
			b.put("pkg", context.getPackageName());
			return b;
		}
	}

	/**
	 * After storing the body, replaces the WebView cookies with the session cookies held by the
	 * shared httpClient. This way, web pages loaded afterwards use the same session as the serial
	 * HTTP requests.
	 */
	public static class ResAuth extends EntityStringRes {

		@Override
		public
		void from(HttpResponse httpResponse) throws Exception {
			super.from(httpResponse);

			CookieManager cookieManager;
			// Below API 21 the manager held by IntroActivity is used; from API 21 on, the
			// process-wide CookieManager instance is used.
			if (Build.VERSION.SDK_INT < 21) {
				cookieManager = IntroActivity.cookieManager;
			} else {
				cookieManager = CookieManager.getInstance();
			}
			// Old cookies are removed first, so only the cookies from the current HTTP session
			// remain after the copy.
			cookieManager.removeAllCookie();
			
			// Copy the HTTP client's session cookies into the WebView cookie store.
			List<Cookie> cookies = httpClient.getCookieStore()
					.getCookies();
			if (!cookies.isEmpty()) {
				for (int i = 0; i < cookies.size(); i++) {
					// Only each cookie's name and value are copied, all under one fixed domain;
					// path and expiry are not carried over.
					cookieManager.setCookie(".portal.example", cookies.get(i).getName()+"=" + cookies.get(i).getValue());
				}
			}
		}
	}

	public static class ReqMsgRecommender extends Req {
		public String name;
		public String recipient;
		public String sender;
		public String recommend;

		@Override
		public String getUrl() {
			return super.getUrl() + "/member/handtojoin.php";
		}

		@Override
		public Res newRes() {
			return new ResMsgRecommender();
		}

		/**
		 * Maps the fields to server keys: recipient goes to "strphnumber", name to "strname" and
		 * sender to "recommendphone".
		 */
		@Override
		public HttpReqBuilder to() {
			PostBuilder b = new PostBuilder();
			b.put("strphnumber", this.recipient);
			b.put("strname", this.name);
			b.put("recommendphone", this.sender);
			b.put("recommend", this.recommend);
			return b;
		}

	}

	public static class ResMsgRecommender extends EntityStringRes {

	}

	public static class ReqSetMsgInfo extends Req {
		public String id;
		public int sentSms;
		public int sentLms;
		@Override
		public String getUrl() {
			return super.getUrl() + "/member/setmessageinfo.php";
		}

		@Override
		public Res newRes() {
			return new ResSetMsgInfo();
		}

		/**
		 * Both counters pass through put's toString, so they are posted as decimal strings.
		 */
		@Override
		public HttpReqBuilder to() {
			PostBuilder b = new PostBuilder();
			b.put("id", this.id);
			b.put("today_sent_sms", this.sentSms);
			b.put("today_sent_lms", this.sentLms);
			return b;
		}

	}

	public static class ResSetMsgInfo extends EntityStringRes {
	}

	public static class ReqGetMsgInfo extends CommonReq {
		public String id;
		public String networkOperator;
		public String partnerId;
		public boolean isGift;
		public boolean isCard;

		@Override
		public Res newRes() {
			return new ResGetMsgInfo();
		}

		/**
		 * The two flags are sent as 1 or 0, not as "true" or "false".
		 */
		@Override
		public HttpReqBuilder to() {
			GetBuilder b = new GetBuilder();
			b.put("cmd", "getMsgInfo");
			b.put("mb_id", this.id);
			b.put("network_operator", this.networkOperator);
			b.put("partnerID", this.partnerId);
			b.put("is_gift", this.isGift ? 1 : 0);
			b.put("is_card", this.isCard ? 1 : 0);
			return b;
		}

	}

	/**
	 * Extends Res directly, not JSONRes, so no "err" key is read. err is set to success as soon as
	 * the body parses as JSON, and allHeaders stays unset.
	 */
	public static class ResGetMsgInfo extends Res {

		public int sentSms;
		public int sentLms;
		public int maxSendSms;
		public int maxSendLms;
		public int maxReserveSend;
		ArrayList<String> msgs;

		public ResGetMsgInfo() {
			msgs = new ArrayList<String>();
		}

		/**
		 * All five counters and the three message keys are required. A missing one throws and ends
		 * the request as ERR_NET.
		 */
		@Override
		public
		void from(HttpResponse httpResponse) throws Exception {
			JSONObject json = parseHttpResToJSON(httpResponse);
			
			
			this.err = ERR_SUCCESS;
			this.sentSms = json.getInt("today_sent_sms");
			this.sentLms = json.getInt("today_sent_lms");
			this.maxSendSms = json.getInt("today_max_sent_sms");
			this.maxSendLms = json.getInt("today_max_sent_lms");
			this.maxReserveSend = json.getInt("reserve_max_send");

			// Each call adds three entries in order, so one fresh instance holds exactly
			// "message1" to "message3".
			msgs.add(json.getString("message1"));
			msgs.add(json.getString("message2"));
			msgs.add(json.getString("message3"));
			Log.d("client  json 11  ",json.getString("message1"));
			Log.d("client  json 22  ",json.getString("message2"));
			Log.d("client  json 33  ",json.getString("message3"));
		}
	}

	public static class ReqGetWidgetPosts extends WidgetReq {

		@Override
		public Res newRes() {
			return new ResGetWidgetPosts();
		}

		/**
		 * Sends only cmd "getWidgetPosts" to the widget endpoint.
		 */
		@Override
		public HttpReqBuilder to() {
			GetBuilder b = new GetBuilder();
			b.put("cmd", "getWidgetPosts");
			return b;
		}
	}
	
	/**
	 * Appends "/widget/req_widget.php" to the default base URL.
	 */
	static abstract class WidgetReq extends Req {
		@Override
		public String getUrl() {
			return super.getUrl() + "/widget/req_widget.php";
		}
	}

	/**
	 * Turns the widget reply into one Posts group per row of postKeyName, in table order.
	 */
	static public class ResGetWidgetPosts extends JSONRes {
		/**
		 * A titled list of Post items that can be passed in a Parcel. The constructor that reads a
		 * Parcel and writeToParcel must keep the same field order: the talkName string, then the
		 * typed list.
		 */
		public static class Posts implements Parcelable {

			public String talkName;
			public ArrayList<Post> posts = null;

			public Posts() {
			}

			/**
			 * posts is always a new, non-null list after reading from a Parcel, even when the
			 * written list held no items.
			 */
			public Posts(Parcel in) {
				talkName = in.readString();
				posts = new ArrayList<Post>();
				in.readTypedList(posts, Post.CREATOR);
			}

			@Override
			public int describeContents() {
				return 0;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeString(talkName);
				dest.writeTypedList(posts);
			}

			public static final Parcelable.Creator<Posts> CREATOR = new Parcelable.Creator<Posts>() {
				@Override
				public Posts createFromParcel(Parcel in) {
					return new Posts(in);
				}

				@Override
				public Posts[] newArray(int size) {
					return new Posts[size];
				}
			};
		}

		/**
		 * One widget entry. Its Parcel order is id, content, author, groupName, in both the
		 * reading constructor and writeToParcel.
		 */
		public static class Post implements Parcelable {
			public int id;
			public String content;
			public String author;
			/**
			 * Defaults to "" so a post without a "groupName" key still has a non-null value.
			 */
			public String groupName = "";

			public Post() {

			}

			public Post(Parcel in) {
				id = in.readInt();
				content = in.readString();
				author = in.readString();
				groupName = in.readString();
			}

			@Override
			public int describeContents() {
				return 0;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeInt(id);
				dest.writeString(content);
				dest.writeString(author);
				dest.writeString(groupName);
			}

			public static final Parcelable.Creator<Post> CREATOR = new Parcelable.Creator<Post>() {
				@Override
				public Post createFromParcel(Parcel in) {
					return new Post(in);
				}

				@Override
				public Post[] newArray(int size) {
					return new Post[size];
				}
			};
		}

		/**
		 * Null until from(JSONObject) runs, which happens only when the server's err is 0.
		 */
		public ArrayList<Posts> contents = null;

		/**
		 * Each row holds the JSON array key, a title format and, for most rows, a fallback title.
		 * The table is static and built when the class first initializes, so context must be set
		 * by then. The "sos" and "alltalk" rows have no third cell, which is read only when the
		 * title still contains "%s".
		 */
		static String[][] postKeyName = {
				{ "sos", "SOS" },
				{ "five_service", context.getString(R.string.widget_five_service_title),
					context.getString(R.string.widget_five_service_title_default) },
				{ "roulette", "%s",
					context.getString(R.string.widget_roulette_title_default) },
				{ "group_talk", context.getString(R.string.widget_talk_title),
					context.getString(R.string.widget_group_title_default) },
				{ "area_talk", context.getString(R.string.widget_talk_title),
					context.getString(R.string.widget_area_title_default) },
				{ "alltalk",
					context.getString(R.string.widget_alltalk_title_default) } };

		/**
		 * Every key in the table must be present as a JSON array, or the whole parse throws. Row 2
		 * (roulette) gets a placeholder post with id -1 first when its array holds exactly one
		 * item.
		 */
		@Override
		public void from(JSONObject json) throws Exception {
			this.contents = new ArrayList<ResGetWidgetPosts.Posts>();

			for (int i = 0; i < postKeyName.length; i++) {
				JSONArray postsInJson = json.getJSONArray(postKeyName[i][0]);

				ResGetWidgetPosts.Posts posts = new ResGetWidgetPosts.Posts();

				posts.talkName = postKeyName[i][1];
				
				// A roulette section with a single entry gets a default title cell first.
				int defaultCell = 0;
				// Index 2 is the "roulette" row. With one post, the list becomes the placeholder
				// followed by that post, 2 entries in all.
				if(i == 2 && postsInJson.length() == 1){
					defaultCell++;
					posts.posts = new ArrayList<ResGetWidgetPosts.Post>(
							postsInJson.length()+defaultCell);
					ResGetWidgetPosts.Post defaultPost = new ResGetWidgetPosts.Post();
					defaultPost.id = -1;
					defaultPost.content = context.getResources().getString(
							R.string.widget_roulette_title);
					posts.posts.add(defaultPost);
				} else {
					posts.posts = new ArrayList<ResGetWidgetPosts.Post>(
							postsInJson.length()+defaultCell);
				}
				
				// Each post may change the title, so the last post that has "groupName" or "area"
				// decides it.
				for (int j = 0; j < postsInJson.length(); j++) {
					JSONObject postJson = postsInJson.getJSONObject(j);
					ResGetWidgetPosts.Post post = new ResGetWidgetPosts.Post();

					post.id = postJson.getInt("id");
					post.content = postJson.getString("content");
					post.author = postJson.getString("author");
					if (postJson.has("groupName")) {
						// Takes the text after the first "_" in groupName. "7_Family" gives
						// format(title, "Family"). A groupName without "_" throws, and the request
						// ends as ERR_NET.
						post.groupName = postJson.getString("groupName");
						posts.talkName = String.format(postKeyName[i][1],
								post.groupName.split("_")[1]);
					}
					// Row 1 ("five_service") never takes its title from "area".
					if (postJson.has("area") && i != 1) {
						posts.talkName = String.format(postKeyName[i][1],
								postJson.getString("area"));
					}
					posts.posts.add(post);
				}
				
				// When no post supplied a value, for example in an empty array, the unformatted
				// "%s" title is swapped for the row's fallback.
				if(posts.talkName.contains("%s")){
					posts.talkName = postKeyName[i][2];
				}
				this.contents.add(posts);
			}
		}
	}

	public static class ReqWritePost extends WidgetReq {
		public int postsIdx;
		public String post;

		@Override
		public Res newRes() {
			return new ResWritePost();
		}

		/**
		 * postsIdx is posted as a decimal string next to the post text.
		 */
		@Override
		public HttpReqBuilder to() {
			PostBuilder b = new PostBuilder();
			b.put("cmd", "writePost");
			b.put("postsIdx", this.postsIdx);
			b.put("post", this.post);
			return b;
		}
	}

	public static class ResWritePost extends JSONRes {

		@Override
		protected void from(JSONObject json) throws Exception {
		}
	}

	public static class ReqGetGiftCount extends InitReq {
		public String sender;
		public long wholeId;
		public boolean isGift;
		public String busiMbId;

		@Override
		public String getUrl() {
			return super.getUrl() + "/package/gift/adm_gift_get.php";
		}

		@Override
		public Res newRes() {
			return new ResGetGiftCount();
		}

		/**
		 * wholeId is sent as "f_idx", and the flag as 1 or 0.
		 */
		@Override
		public HttpReqBuilder to() {
			GetBuilder b = new GetBuilder();
			b.put("mb_id", this.sender);
			b.put("f_idx", this.wholeId);
			b.put("is_gift", this.isGift ? 1 : 0);
			b.put("busi_mb_id", this.busiMbId);
			return b;
		}
	}

	public static class ResGetGiftCount extends JSONRes {
		public int buyGiftCnt;
		public int usedGiftCnt;
		public int availGiftCnt;

		/**
		 * Maps the server keys onto the three counters: "twsale", "tgused" and "tguse", all
		 * required integers.
		 */
		@Override
		protected void from(JSONObject json) throws Exception {
			this.buyGiftCnt = json.getInt("twsale");
			this.usedGiftCnt = json.getInt("tgused");
			this.availGiftCnt = json.getInt("tguse");
		}
	}

	public static class ReqSetGiftCount extends InitReq {
		public String sender;
		public long wholeId;
		public int giftCnt;
		public boolean isGift;
		public String phones;

		@Override
		public String getUrl() {
			return super.getUrl() + "/package/gift/adm_gift_set.php";
		}

		@Override
		public Res newRes() {
			return new ResSetGiftCount();
		}

		/**
		 * Posted to adm_gift_set.php; the phones string is sent as the caller formatted it.
		 */
		@Override
		public HttpReqBuilder to() {
			PostBuilder b = new PostBuilder();
			b.put("mb_id", this.sender);
			b.put("f_idx", this.wholeId);
			b.put("gift", this.giftCnt);
			b.put("is_gift", this.isGift ? 1 : 0);
			b.put("phones", this.phones);

			return b;
		}
	}

	public static class ResSetGiftCount extends EntityStringRes {

	}
	
	/**
	 * Uses the same path as ReqGetGiftCount, but as a POST with "phone_num" instead of "f_idx".
	 * The reply is read by ResDownUrlSet.
	 */
	public static class ReqDownUrlSet extends InitReq {
		public String sender;
		public Object obj;
		public String recipient;
		public String busiMbId;
		public boolean isGift;
		@Override
		public String getUrl() {
			return super.getUrl() + "/package/gift/adm_gift_get.php";
		}
		@Override
		public Res newRes() {
			return new ResDownUrlSet();
		}
		@Override
		public HttpReqBuilder to() {
			PostBuilder b = new PostBuilder();
			b.put("mb_id", this.sender);
			b.put("phone_num", this.recipient);
			b.put("busi_mb_id", this.busiMbId);
			b.put("is_gift", this.isGift ? 1 : 0);
			return b;
		}
	}
	
	public static class ResDownUrlSet extends JSONRes {
		public String url;
		public String msg;

		/**
		 * "url" is required, while "msg" is optional and stays null when absent.
		 */
		@Override
		protected void from(JSONObject json) throws Exception {
			this.url = json.getString("url");
			if(json.has("msg")){
				this.msg = json.getString("msg");
			}
		}
	}
	
	// ShortUrlSet
	
	public static class ReqShortUrlSet extends CommonReq {
		/**
		 * sender, recipient, type, pkg and senderIp are posted under the keys "s", "r", "t", "p"
		 * and "i", along with "table". obj is not sent.
		 */
		public String sender;
		public String recipient;
		public Object obj;
		public int type;
		public String pkg;
		public String senderIp;
		public String table;
		
		@Override
		public Res newRes() {
			return new ResShortUrlSet();
		}
		
		@Override
		public HttpReqBuilder to() {
			PostBuilder b = new PostBuilder();
			b.put("cmd", "shortUrlSet");
			b.put("s", this.sender);
			b.put("r", this.recipient);
			b.put("t", this.type);
			b.put("p", this.pkg);
			b.put("i", this.senderIp);
			b.put("table", this.table);
			return b;
		}
	}
	
	
	public static class ResShortUrlSet extends JSONRes {
		public String url;
		public String msg;
		/**
		 * Both "shorturl" and "msg" are required keys.
		 */
		@Override
		protected void from(JSONObject json) throws Exception {
			this.url = json.getString("shorturl");
			this.msg = json.getString("msg");
			
		}
		
	}

	public static class ReqCardUrlSet extends CommonReq {
		public String sender;
		public String recipient;
		public Object obj;
		public int type;
		public String pkg;
		public String senderIp;
		public String table;
		
		public String vipUrl;
		
		
		
		@Override
		public Res newRes() {
			return new ResCardUrlSet();
		}
		
		/**
		 * Sends the same parameters as ReqShortUrlSet; only the cmd "cardUrlSet" differs.
		 */
		@Override
		public HttpReqBuilder to() {
			PostBuilder b = new PostBuilder();
			b.put("cmd", "cardUrlSet");
			b.put("s", this.sender);
			b.put("r", this.recipient);
			b.put("t", this.type);
			b.put("p", this.pkg);
			b.put("i", this.senderIp);
			b.put("table", this.table);
			
			return b;
		}
		
	}
	
	
	
	
	
	public static class ResCardUrlSet extends JSONRes {
		public String url;
		public String msg;
		/**
		 * Reads the same two keys as ResShortUrlSet and prints the JSON and both values to stdout.
		 */
		@Override
		protected void from(JSONObject json) throws Exception {
			System.out.println(" client ResCardUrlSet json ======> "+json);
			this.url = json.getString("shorturl");
			this.msg = json.getString("msg");
			System.out.println(" client ResCardUrlSet url ======> "+url);
			System.out.println(" client ResCardUrlSet msg ======> "+msg);
			
		}
		
	}
	
	
	

	// GroupSet

	public static class ReqGroupSet extends CommonReq {
		/**
		 * sender is posted as "s", recommend as "r" and pkg as "p". obj is not sent.
		 */
		public String sender;
		public String recommend;
		public String pkg;
		public Object obj;
		
		@Override
		public Res newRes() {
			return new ResGroupSet();
		}
		
		@Override
		public HttpReqBuilder to() {
			PostBuilder b = new PostBuilder();
			b.put("cmd", "groupSet");
			b.put("s", this.sender);
			b.put("r", this.recommend);
			b.put("p", this.pkg);
			return b;
		}
	}

	public static class ResGroupSet extends JSONRes {

		/**
		 * Only err matters for this reply.
		 */
		@Override
		protected void from(JSONObject json) throws Exception {
		}

	}

	// GetSotongUrl

	public static class ReqGetSotongUrl extends CommonReq {
		/**
		 * Sends the same parameter set as ReqShortUrlSet under cmd "getSotongUrl".
		 */
		public String sender;
		public String recipient;
		public Object obj;
		public int type;
		public String pkg;
		public String senderIp;
		public String table;
		
		@Override
		public Res newRes() {
			return new ResGetSotongUrl();
		}
		
		@Override
		public HttpReqBuilder to() {
			PostBuilder b = new PostBuilder();
			b.put("cmd", "getSotongUrl");
			b.put("s", this.sender);
			b.put("r", this.recipient);
			b.put("t", this.type);
			b.put("p", this.pkg);
			b.put("i", this.senderIp);
			b.put("table", this.table);
			return b;
		}
	}

	public static class ResGetSotongUrl extends JSONRes {
		public String url;
		public String msg;
		public String sotong;
		
		/**
		 * All three keys, "sotong", "shorturl" and "msg", are required.
		 */
		@Override
		protected void from(JSONObject json) throws Exception {
			this.sotong = json.getString("sotong");
			this.url = json.getString("shorturl");
			this.msg = json.getString("msg");
		}

	}

	// VipCardUrlSet

	public static class ReqVipCardUrlSet extends CommonReq {
		/**
		 * Posts cmd "getVipCardUrl" with only "s" and "r". obj is not sent.
		 */
		public String sender;
		public String recipient;
		public Object obj;
		
		@Override
		public HttpReqBuilder to() {
			PostBuilder b = new PostBuilder();
			b.put("cmd", "getVipCardUrl");
			b.put("s", this.sender);
			b.put("r", this.recipient);
			return b;
		}

		@Override
		public Res newRes() {
			return new ResVipCardUrlSet();
		}
	}

	public static class ResVipCardUrlSet extends JSONRes {
		public String url;
		@Override
		protected void from(JSONObject json) throws Exception {
			this.url = json.getString("url");
		}

	}

	/**
	 * Posted to the talk endpoint. A non-null file makes the request multipart.
	 */
	public static class ReqSendTalk extends TalkReq {
		public long threadId;
		public long id;
		public long clientId;
		public int init;
		public String body;
		public String receiver;
		public int type;
		public File file = null;

		@Override
		public Res newRes() {
			return new ResSendTalk();
		}

		@Override
		public HttpReqBuilder to() {
			PostBuilder b = new PostBuilder();
			b.put("cmd", "sendTalk");
			b.put("sender", this.sender);
			b.put("receiver", this.receiver);

			b.put("type", this.type);

			b.put("id", this.id);
			b.put("init", this.init);
			b.put("client_id", this.clientId);
			b.put("thread_id", this.threadId);
			// With a file, the typed body text is replaced by a fixed string resource for types 3
			// and 4. For any other type with a file, no "body" parameter is sent at all.
			if (file != null) {
				b.put("file", file);
				// 3: gallery image, 4: gallery movie
				if (type == 3) {
					b.put("body", context.getString(R.string.sel_img_gallery));
				} else if (type == 4) {
					b.put("body", context.getString(R.string.sel_img_mov));
				}
			} else {
				b.put("body", this.body);
			}
			return b;
		}
	}

	public static class ResSendTalk extends JSONRes {
		public long id;
		public long clientId;
		public long threadId;
		public String users;

		/**
		 * id, client_id and thread_id are required; "users" is optional and stays null when
		 * absent.
		 */
		@Override
		protected void from(JSONObject json) throws Exception {
			this.id = json.getLong("id");
			this.clientId = json.getLong("client_id");
			this.threadId = json.getLong("thread_id");
			if (json.has("users")) {
				this.users = json.getString("users");
			}
		}
	}

	public static class ReqReadTalk extends TalkReq {
		public long threadId;
		public long lowId;
		public long highId;

		@Override
		public Res newRes() {
			return new ResReadTalk();
		}

		/**
		 * Posts cmd "readTalk" with the sender, the low and high ids and the thread id.
		 */
		@Override
		public HttpReqBuilder to() {
			PostBuilder b = new PostBuilder();
			b.put("cmd", "readTalk");
			b.put("sender", this.sender);
			b.put("low_id", this.lowId);
			b.put("high_id", this.highId);

			b.put("thread_id", this.threadId);
			return b;
		}
	}

	public static class ResReadTalk extends JSONRes {

		@Override
		protected void from(JSONObject json) throws Exception {
		}
	}

	public static class ReqGetTalk extends TalkReq {
		public long threadId;
		public long id;

		@Override
		public Res newRes() {
			return new ResGetTalk();
		}

		@Override
		public HttpReqBuilder to() {
			GetBuilder b = new GetBuilder();
			b.put("cmd", "getTalk");
			b.put("id", this.id);
			b.put("thread_id", this.threadId);
			return b;
		}
	}

	/**
	 * Unlike BitmapJSONRes, the decoded image bytes are kept raw in image and not turned into a
	 * Bitmap.
	 */
	public static class ResGetTalk extends JSONRes {
		public String strId;
		public String name;
		public String nickname;
		public String body;
		public String path;
		public byte[] image;
		public int type;
		public int nonReadCnt;
		public long threadId;

		@Override
		protected void from(JSONObject json) throws Exception {
			// An empty "image" leaves image null, while the other eight keys are all required.
			String encImgData = json.getString("image");
			if (encImgData != null && !encImgData.isEmpty()) {
				Log.d("SmartPortal", "ResGetTalk, new Bitmap data");
				byte[] imgData = Base64.decode(encImgData, Base64.NO_WRAP);
				this.image = imgData;
			}
			this.strId = json.getString("str_id");
			this.name = json.getString("name");
			this.nickname = json.getString("nickname");
			this.body = json.getString("body");
			this.type = json.getInt("type");
			this.nonReadCnt = json.getInt("non_read_cnt");
			this.path = json.getString("path");
			this.threadId = json.getLong("thread_id");
		}
	}

	public static class ReqGetReceiverID extends TalkReq {
		public String siteID;

		@Override
		public Res newRes() {
			return new ResGetReceiverID();
		}

		/**
		 * Prints the sender twice to stdout before building a GET with cmd "getReceiverID".
		 */
		@Override
		public HttpReqBuilder to() {
			
			System.out.println("client users =====> "+ sender);
			System.out.println("client users =====> "+ sender);
			GetBuilder b = new GetBuilder();
			b.put("cmd", "getReceiverID");
			b.put("sender", this.sender);
			b.put("siteID", this.siteID);
			return b;
		}

	}

	public static class ResGetReceiverID extends JSONRes {

		public ArrayList<User> users;
		public long threadId;

		/**
		 * Builds exactly one User from the top-level keys, so on success the list always has one
		 * element. "phone" is optional, while "thread_id" and the other fields are required.
		 */
		@Override
		protected void from(JSONObject json) throws Exception {
			System.out.println("client users =====> "+ json);

			this.users = new ArrayList<User>();
			
			
				TalkDatabaseHelper.User user = new TalkDatabaseHelper.User();
				user.userid = json.getString("userid");
				user.name = json.getString("name");
				user.nickname = json.getString("nickname");
				if (json.has("phone")) {
					user.phone = json.getString("phone");
				}
				user.profilePhoto = json.getString("photo_path");
				user.chatType = json.getInt("chat_type");
				
				Log.e("client", "get ID\tData\t" + user.userid);
				System.out.println("client user.userid ===========> " + user.userid);
				System.out.println("client user.name ===========> " + user.name);
				System.out.println("client user.nickname ===========> " + user.nickname);
				System.out.println("client user.phone ===========> " + user.phone);
				System.out.println("client user.profilePhoto ===========> " + user.profilePhoto);
				System.out.println("client user.chatType ===========> " + user.chatType);

				this.users.add(user);

			
			this.threadId = json.getLong("thread_id");
		}

	}

	public static class ReqGetRecommendees extends TalkReq {

		@Override
		public Res newRes() {
			return new ResGetRecommendees();
		}

		@Override
		public HttpReqBuilder to() {
			GetBuilder b = new GetBuilder();
			b.put("cmd", "getRecommendees");
			b.put("sender", this.sender);

			return b;
		}

	}

	public static class ResGetRecommendees extends JSONRes {
		public ArrayList<User> users;
		public long last;

		/**
		 * Names and nicknames are trimmed, "phone" is optional, and every user is tagged with type
		 * 1.
		 */
		@Override
		protected void from(JSONObject json) throws Exception {
			this.users = new ArrayList<TalkDatabaseHelper.User>();

			JSONArray usersJson = json.getJSONArray("users");
			for (int i = 0; i < usersJson.length(); i++) {
				JSONObject userJson = usersJson.getJSONObject(i);
				TalkDatabaseHelper.User user = new TalkDatabaseHelper.User();
				user.userid = userJson.getString("userid");
				user.siteid = userJson.getString("siteid");
				user.name = userJson.getString("name").trim();
				user.nickname = userJson.getString("nickname").trim();
				if (userJson.has("phone")) {
					user.phone = userJson.getString("phone");
				}
				user.profilePhoto = userJson.getString("photo_path");
				user.type = 1;
				user.installed = userJson.getInt("installed");

				this.users.add(user);
			}
			this.last = json.getLong("last");
		}
	}

	public static class ReqGetUserPhoto extends TalkReq {
		public Object obj;
		public String userid;
		public String path;

		@Override
		public Res newRes() {
			return new ResGetUserPhoto();
		}

		@Override
		public HttpReqBuilder to() {
			GetBuilder b = new GetBuilder();
			b.put("cmd", "getUserPhoto");
			b.put("userid", userid);
			b.put("path", path);
			return b;
		}
	}

	/**
	 * Decodes "image" into bm through the superclass, then reads the required "photo_path".
	 */
	public static class ResGetUserPhoto extends BitmapJSONRes {
		public String profilePhoto;

		@Override
		protected void from(JSONObject json) throws Exception {
			super.from(json);
			this.profilePhoto = json.getString("photo_path");
		}
	}

	public static class ReqGetUserInfo extends TalkReq {
		public Object obj;
		public int idx;
		public String userid;
		public String siteid;

		@Override
		public Res newRes() {
			return new ResGetUserInfo();
		}

		@Override
		public HttpReqBuilder to() {
			GetBuilder b = new GetBuilder();
			b.put("cmd", "getUserInfo");
			b.put("userid", userid);
			b.put("siteid", siteid);
			return b;
		}
	}

	public static class ResGetUserInfo extends JSONRes {
		public User user;

		/**
		 * Builds one user from top-level keys and tags it with type 2. Name and nickname are
		 * trimmed, and phone is optional.
		 */
		@Override
		protected void from(JSONObject json) throws Exception {
			user = new User();
			user.userid = json.getString("userid");
			user.siteid = json.getString("siteid");
			user.name = json.getString("name").trim();
			user.nickname = json.getString("nickname").trim();
			if (json.has("phone")) {
				user.phone = json.getString("phone");
			}
			user.profilePhoto = json.getString("photo_path");
			user.type = 2;
			user.installed = json.getInt("installed");
		}
	}

	public static class ReqCheckUsers extends TalkReq {
		public static final int MAX_ADD_USERS = 100;
		public int idx;
		public String userids;

		public int more;
		public long last;

		@Override
		public Res newRes() {
			return new ResCheckUsers();
		}

		/**
		 * Sends the sender, the userids string and the numeric more and last values as a GET.
		 */
		@Override
		public HttpReqBuilder to() {
			GetBuilder b = new GetBuilder();
			b.put("cmd", "checkUsers");
			b.put("sender", this.sender);
			b.put("userids", this.userids);
			b.put("more", this.more);
			b.put("last", this.last);
			return b;
		}
	}

	public static class ResCheckUsers extends JSONRes {
		public ArrayList<TalkDatabaseHelper.User> newUsers;
		public long last;
		public String removeUsers;

		/**
		 * "new_users" is optional; without it, newUsers stays null and last keeps 0, because
		 * "last" is read only inside that branch. "remove_users" is always required.
		 */
		@Override
		protected void from(JSONObject json) throws Exception {
			if (json.has("new_users")) {
				this.newUsers = new ArrayList<TalkDatabaseHelper.User>();
				JSONArray usersJson = json.getJSONArray("new_users");

				for (int i = 0; i < usersJson.length(); i++) {
					JSONObject userJson = usersJson.getJSONObject(i);
					TalkDatabaseHelper.User user = new TalkDatabaseHelper.User();

					user.userid = userJson.getString("userid");
					user.siteid = userJson.getString("siteid");
					user.name = userJson.getString("name").trim();
					if (userJson.has("phone")) {
						user.phone = userJson.getString("phone");
					}
					user.nickname = userJson.getString("nickname").trim();
					user.profilePhoto = userJson.getString("photo_path");

					user.installed = userJson.getInt("installed");

					this.newUsers.add(user);
				}
				this.last = json.getLong("last");
			}
			this.removeUsers = json.getString("remove_users");
		}
	}

	public static class ReqCheckUsersByPhone extends TalkReq {

		public String phones;

		public int more;
		public long last;

		public int idx;

		@Override
		public Res newRes() {
			return new ResCheckUsersByPhone();
		}

		@Override
		public HttpReqBuilder to() {
			GetBuilder b = new GetBuilder();
			b.put("cmd", "checkUsersByPhone");
			b.put("sender", this.sender);
			b.put("phones", this.phones);
			b.put("more", this.more);
			b.put("last", this.last);
			return b;
		}
	}

	public static class ResCheckUsersByPhone extends JSONRes {
		public ArrayList<TalkDatabaseHelper.User> users;
		public long last;

		/**
		 * Here "phone" is required for every user, while "last" is optional and stays 0 when
		 * absent.
		 */
		@Override
		protected void from(JSONObject json) throws Exception {
			this.users = new ArrayList<TalkDatabaseHelper.User>();
			JSONArray usersJson = json.getJSONArray("users");
			for (int i = 0; i < usersJson.length(); i++) {
				JSONObject userJson = usersJson.getJSONObject(i);
				TalkDatabaseHelper.User user = new TalkDatabaseHelper.User();
				user.userid = userJson.getString("userid");
				user.siteid = userJson.getString("siteid");
				user.name = userJson.getString("name").trim();
				user.nickname = userJson.getString("nickname").trim();
				user.phone = userJson.getString("phone");
				user.profilePhoto = userJson.getString("photo_path");
				user.installed = userJson.getInt("installed");
				this.users.add(user);
			}
			if (json.has("last")) {
				this.last = json.getLong("last");
			}
		}
	}

	public static class ReqSearchUser extends TalkReq {
		public String lookup;

		@Override
		public Res newRes() {
			return new ResSearchUser();
		}

		@Override
		public HttpReqBuilder to() {
			GetBuilder b = new GetBuilder();
			b.put("cmd", "searchUser");
			b.put("sender", this.sender);
			b.put("lookup", this.lookup);
			return b;
		}
	}

	public static class ResSearchUser extends JSONRes {
		public ArrayList<User> users;

		/**
		 * Every user is tagged with type 3, and all listed keys, phone included, are required.
		 */
		@Override
		protected void from(JSONObject json) throws Exception {
			this.users = new ArrayList<TalkDatabaseHelper.User>();
			JSONArray usersJson = json.getJSONArray("users");
			for (int i = 0; i < usersJson.length(); i++) {
				JSONObject userJson = usersJson.getJSONObject(i);
				TalkDatabaseHelper.User user = new TalkDatabaseHelper.User();
				user.userid = userJson.getString("userid");
				user.siteid = userJson.getString("siteid");
				user.name = userJson.getString("name").trim();
				user.nickname = userJson.getString("nickname").trim();
				user.phone = userJson.getString("phone");
				user.profilePhoto = userJson.getString("photo_path");
				user.type = 3;
				user.installed = userJson.getInt("installed");
				this.users.add(user);
			}

		}
	}

	public static class ReqSearchAllUser extends TalkReq {

		@Override
		public Res newRes() {
			return new ResSearchAllUser();
		}

		/**
		 * Sends only cmd "searchAllUser" to the talk endpoint, without the sender.
		 */
		@Override
		public HttpReqBuilder to() {
			GetBuilder b = new GetBuilder();
			b.put("cmd", "searchAllUser");
			return b;
		}
	}

	public static class ResSearchAllUser extends JSONRes {
		public ArrayList<User> users;

		/**
		 * Parses the same user fields as ResSearchUser and also tags every user with type 3.
		 */
		@Override
		protected void from(JSONObject json) throws Exception {
			this.users = new ArrayList<TalkDatabaseHelper.User>();
			JSONArray usersJson = json.getJSONArray("users");
			for (int i = 0; i < usersJson.length(); i++) {
				JSONObject userJson = usersJson.getJSONObject(i);
				TalkDatabaseHelper.User user = new TalkDatabaseHelper.User();
				user.userid = userJson.getString("userid");
				user.siteid = userJson.getString("siteid");
				user.name = userJson.getString("name").trim();
				user.nickname = userJson.getString("nickname").trim();
				user.phone = userJson.getString("phone");
				user.profilePhoto = userJson.getString("photo_path");
				user.type = 3;
				user.installed = userJson.getInt("installed");
				this.users.add(user);
			}

		}
	}

	public static class ReqGetSearchVideos extends CommonReq {
		public String sender;

		@Override
		public Res newRes() {
			return new ResGetSearchVideos();
		}

		@Override
		public HttpReqBuilder to() {
			GetBuilder b = new GetBuilder();
			b.put("cmd", "getSearchVideos");
			b.put("sender", this.sender);
			return b;
		}
	}

	public static class ResGetSearchVideos extends JSONRes {
		/**
		 * One entry of the "sites" array. icon is null when the server sends an empty "icon"
		 * string.
		 */
		public static class Site {
			public String title;
			public Bitmap icon;
			public String url;
			public String pkg;
		}

		public ArrayList<ResGetSearchVideos.Site> sites;

		@Override
		protected void from(JSONObject json) throws Exception {
			this.sites = new ArrayList<ResGetSearchVideos.Site>();
			JSONArray sitesJson = json.getJSONArray("sites");
			for (int i = 0; i < sitesJson.length(); i++) {
				JSONObject siteJson = sitesJson.getJSONObject(i);
				ResGetSearchVideos.Site site = new ResGetSearchVideos.Site();

				site.title = siteJson.getString("title");
				site.pkg = siteJson.getString("pkg");
				site.url = siteJson.getString("url");

				// "icon" must be present, but it may be empty. A non-empty value is base64 with
				// NO_WRAP, decoded straight into a Bitmap.
				String encImgData = siteJson.getString("icon");
				if (encImgData != null && !encImgData.isEmpty()) {
					byte[] imgData = Base64.decode(encImgData, Base64.NO_WRAP);
					site.icon = BitmapFactory.decodeByteArray(imgData, 0,
							imgData.length);
				} else {
					site.icon = null;
				}
				this.sites.add(site);
			}
		}
	}

	public static class ReqInviteToGroupTalk extends TalkReq {
		public long threadId;
		public String userids;

		@Override
		public Res newRes() {
			return new ResInviteToGroupTalk();
		}

		/**
		 * Posts the sender, the invited userids string and the thread id.
		 */
		@Override
		public HttpReqBuilder to() {
			PostBuilder b = new PostBuilder();
			b.put("cmd", "inviteToGroupTalk");
			b.put("sender", this.sender);
			b.put("userids", this.userids);
			b.put("thread_id", threadId);
			return b;
		}
	}

	public static class ResInviteToGroupTalk extends JSONRes {
		public String users;

		/**
		 * "users" is optional and stays null when the reply omits it.
		 */
		@Override
		protected void from(JSONObject json) throws Exception {
			if (json.has("users")) {
				this.users = json.getString("users");
			}
		}

	}

	public static class ReqExitGroupTalk extends TalkReq {
		public long threadId;
		public String userid;

		@Override
		public Res newRes() {
			return new ResExitGroupTalk();
		}

		@Override
		public HttpReqBuilder to() {
			PostBuilder b = new PostBuilder();
			b.put("cmd", "exitGroupTalk");
			b.put("sender", this.sender);
			b.put("userid", this.userid);
			b.put("thread_id", threadId);
			return b;
		}
	}

	public static class ResExitGroupTalk extends JSONRes {
		public long lowId;

		/**
		 * "low_id" is read as an int and stored in the long field.
		 */
		@Override
		protected void from(JSONObject json) throws Exception {
			this.lowId = json.getInt("low_id");
		}

	}

	public static class ReqSetLeader extends TalkReq {
		public long threadId;
		public int set;
		public String userid;

		@Override
		public Res newRes() {
			return new ResSetLeader();
		}

		/**
		 * set is posted as a decimal string along with the user id and the thread id.
		 */
		@Override
		public HttpReqBuilder to() {
			PostBuilder b = new PostBuilder();
			b.put("cmd", "setLeader");
			b.put("sender", this.sender);
			b.put("userid", this.userid);
			b.put("set", this.set);
			b.put("thread_id", threadId);
			return b;
		}
	}

	public static class ResSetLeader extends JSONRes {

		@Override
		protected void from(JSONObject json) throws Exception {
		}

	}

	public static class ReqRemoveRecentTalk extends TalkReq {
		public long threadId;
		public long id;

		@Override
		public Res newRes() {
			return new ResRemoveRecentTalk();
		}

		/**
		 * Posts the sender, the thread id and the talk id to remove.
		 */
		@Override
		public HttpReqBuilder to() {
			PostBuilder b = new PostBuilder();
			b.put("cmd", "removeRecentTalk");
			b.put("sender", this.sender);
			b.put("thread_id", threadId);
			b.put("id", id);

			return b;
		}
	}

	public static class ResRemoveRecentTalk extends JSONRes {

		@Override
		protected void from(JSONObject json) throws Exception {
		}

	}

	public static class ReqSetNotify extends TalkReq {
		public long threadId;
		public int set;

		@Override
		public Res newRes() {
			return new ResSetNotify();
		}

		/**
		 * Posts the sender, the thread id and the set value.
		 */
		@Override
		public HttpReqBuilder to() {
			PostBuilder b = new PostBuilder();
			b.put("cmd", "setNotify");
			b.put("sender", this.sender);
			b.put("thread_id", threadId);
			b.put("set", this.set);

			return b;
		}
	}

	public static class ResSetNotify extends JSONRes {
		@Override
		protected void from(JSONObject json) throws Exception {
		}

	}

	public static class ReqGetNonReadUsers extends TalkReq {
		public long talkId;
		public long threadId;
		public String userid;

		@Override
		public Res newRes() {
			return new ResGetNonReadUsers();
		}

		/**
		 * Sends the sender, the user id, the thread id and the talk id as a GET.
		 */
		@Override
		public HttpReqBuilder to() {
			GetBuilder b = new GetBuilder();
			b.put("cmd", "getNonReadUsers");
			b.put("sender", sender);
			b.put("userid", this.userid);
			b.put("thread_id", threadId);
			b.put("talk_id", talkId);
			return b;
		}
	}

	public static class ResGetNonReadUsers extends JSONRes {
		public String users;

		@Override
		protected void from(JSONObject json) throws Exception {
			if (json.has("users")) {
				this.users = json.getString("users");
			}
		}
	}

	public static class ReqSetPush extends InitReq {
		public String mbId;
		public int state;

		@Override
		public String getUrl() {
			return super.getUrl() + "/member/set_state.php";
		}

		/**
		 * The "type" parameter is always 1, and state is posted as a decimal string.
		 */
		@Override
		public HttpReqBuilder to() {
			PostBuilder b = new PostBuilder();
			b.put("mb_id", this.mbId);
			b.put("state", this.state);
			b.put("type", 1);
			return b;
		}

		@Override
		public Res newRes() {
			return new ResSetPush();
		}
	}

	public static class ResSetPush extends EntityStringRes {

	}

	public static class ReqGetThreadJoinUsers extends TalkReq {
		public TalkDatabaseHelper.Talk talk;
		public ArrayList<TalkDatabaseHelper.User> users;
		public String inviter;
		public long threadId;

		@Override
		public Res newRes() {
			return new ResGetThreadJoinUsers();
		}

		/**
		 * Only the sender and thread_id are sent.
		 */
		@Override
		public HttpReqBuilder to() {
			GetBuilder b = new GetBuilder();
			b.put("cmd", "getThreadJoinUsers");
			b.put("sender", this.sender);

			b.put("thread_id", threadId);

			return b;
		}
	}

	public static class ResGetThreadJoinUsers extends JSONRes {
		public ArrayList<User> users;
		public int isGroup;

		/**
		 * "is_group" is read first and is required. Each user's id is its index in the "users"
		 * array, so ids start at 0, and every user is marked as installed.
		 */
		@Override
		protected void from(JSONObject json) throws Exception {
			this.isGroup = json.getInt("is_group");

			this.users = new ArrayList<TalkDatabaseHelper.User>();

			JSONArray usersJson = json.getJSONArray("users");
			for (int i = 0; i < usersJson.length(); i++) {
				JSONObject userJson = usersJson.getJSONObject(i);
				TalkDatabaseHelper.User user = new TalkDatabaseHelper.User();
				user.id = i;
				user.userid = userJson.getString("userid");
				user.siteid = userJson.getString("siteid");
				user.name = userJson.getString("name").trim();
				user.nickname = userJson.getString("nickname").trim();

				user.phone = userJson.getString("phone");
				user.profilePhoto = userJson.getString("photo_path");
				user.chatType = userJson.getInt("chat_type");
				user.installed = 1;

				this.users.add(user);
			}
		}
	}

	/**
	 * Posted to the common endpoint with cmd "join". The reply carries the new userid and siteid.
	 */
	public static class ReqJoin extends CommonReq {
		public String sender;
		public String recommender;

		@Override
		public Res newRes() {
			return new ResJoin();
		}

		@Override
		public HttpReqBuilder to() {
			PostBuilder b = new PostBuilder();
			b.put("cmd", "join");
			b.put("sender", this.sender);
			b.put("recommender", this.recommender);

			return b;
		}
	}

	public static class ResJoin extends JSONRes {
		public String userid;
		public String siteid;

		@Override
		protected void from(JSONObject json) throws Exception {
			this.userid = json.getString("userid");
			this.siteid = json.getString("siteid");
		}
	}

	/**
	 * All talk requests share this path under Constant.url and the sender field. Subclasses post
	 * the sender themselves where the server needs it.
	 */
	abstract static class TalkReq extends InitReq {
		public String sender;

		@Override
		public String getUrl() {
			return super.getUrl() + "/talk/req_talk.php";
		}
	}

	/**
	 * Appends "/emo/req_emo.php" to Constant.url for the emoticon requests.
	 */
	abstract static class EmoReq extends InitReq {
		public String sender;

		@Override
		public String getUrl() {
			return super.getUrl() + "/emo/req_emo.php";
		}
	}

	/**
	 * Declares its own sender, which hides EmoReq.sender. to() reads this class's field, so it has
	 * to be set through a ReqGetEmoPackList reference.
	 */
	public static class ReqGetEmoPackList extends EmoReq {
		public String sender;

		@Override
		public Res newRes() {
			return new ResGetEmoPackList();
		}

		@Override
		public HttpReqBuilder to() {
			GetBuilder b = new GetBuilder();
			b.put("cmd", "getEmoPackList");
			b.put("sender", this.sender);
			return b;
		}
	}

	public static class ResGetEmoPackList extends JSONRes {
		public String count;
		public String emos;

		/**
		 * Both "emos" and "count" are required and kept as raw strings.
		 */
		@Override
		protected void from(JSONObject json) throws Exception {
			this.emos = json.getString("emos");
			this.count = json.getString("count");
		}
	}

	/**
	 * Like ReqGetEmoPackList, it declares its own sender, which to() reads, and it also sends the
	 * pack name.
	 */
	public static class ReqGetEmoList extends EmoReq {
		public String pack;
		public String sender;

		@Override
		public Res newRes() {
			return new ResGetEmoList();
		}

		@Override
		public HttpReqBuilder to() {
			GetBuilder b = new GetBuilder();
			b.put("cmd", "getEmoList");
			b.put("sender", this.sender);
			b.put("pack", this.pack);
			return b;
		}
	}

	public static class ResGetEmoList extends JSONRes {
		public String count;
		public String emos;

		@Override
		protected void from(JSONObject json) throws Exception {
			this.emos = json.getString("emos");
			this.count = json.getString("count");
			Log.e("SmartPortal", "\temos\t" + emos);
			Log.e("SmartPortal", "\tcount\t" + count);
		}
	}

	/**
	 * Called on the main thread from onPostExecute when a request finishes. It is also called
	 * synchronously from stopSubmit or stopSubmitParallel, with a fresh Res whose err is
	 * ERR_CANCEL.
	 */
	public interface OnSubmitListener {
		public void onSubmit(Req req, Res res);
	}

	OnSubmitListener onSubmitListener = null;

	public void setOnSubmitListener(OnSubmitListener l) {
		onSubmitListener = l;
	}

	/**
	 * Runs one Req off the main thread. parallel selects both the sending path and the bookkeeping
	 * list the task is removed from when done.
	 */
	private class SubmitTask extends AsyncTask<Void, Void, Res> {
		Req req;
		boolean parallel = false;

		SubmitTask(Req req) {
			this.req = req;
		}

		SubmitTask(Req req, boolean parallel) {
			this.req = req;
			this.parallel = parallel;
		}

		@Override
		protected Res doInBackground(Void... params) {
			// A task cancelled while in flight returns null, but AsyncTask then calls onCancelled
			// instead of onPostExecute. The listener therefore hears only the ERR_CANCEL result
			// sent by the stop methods.
			Res res = parallel ? submitParallel(req) : submit(req);
			if (isCancelled()) {
				res = null;
			}
			return res;
		}

		/**
		 * Runs on the main thread. The task is dropped from its tracking field or list before the
		 * listener runs, so the listener can start a new submit at once.
		 */
		@Override
		protected void onPostExecute(Res res) {
			Log.i("SmartPortal", "Client, onPostExecute, req:" + req.getClass());
			
			Log.i("SmartPortal", "Client, onPostExecute, req:" + req.getUrl());
			System.out.println("cilent  SubmitTask res ========>  "+res.getClass());
			
			if (parallel) {
				tasks.remove(this);
			} else {
				task = null;
			}
			if (onSubmitListener != null) {
				System.out.println("cilent  onSubmitListener is not null ========>  " );
				onSubmitListener.onSubmit(req, res);
			}
		}
	}

	/**
	 * Reads the whole entity into a string, logs it when Utils.isDebug is true and parses it as
	 * one JSON object. A body that is not a JSON object throws JSONException.
	 */
	public static JSONObject parseHttpResToJSON(HttpResponse httpResponse)
			throws JSONException, IOException {

		String resToStr = EntityUtils.toString(httpResponse.getEntity());
		if (Utils.isDebug(context)) {
			Log.e("Client parseHttpResToJSON", "res:" + resToStr);
		}
		return new JSONObject(resToStr);
	}

	/**
	 * Changes a static flag, so it affects every Client and every client made by createHttpClient.
	 * The reuse strategy reads the flag at each response, not once at creation.
	 */
	public void setKeepAlive(boolean on) {
		doKeepAlive = on;
	}

	static boolean doKeepAlive;

	/**
	 * Builds a client with a thread-safe pool of at most 16 connections per route and no
	 * time-to-live (-1). Connects time out after 60000 ms and socket reads after 30000 ms.
	 */
	static DefaultHttpClient createHttpClient() {
		ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(
				SchemeRegistryFactory.createDefault(), -1L,
				TimeUnit.MILLISECONDS, new ConnPerRouteBean(16));
		DefaultHttpClient client = new DefaultHttpClient(connectionManager);
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 60000);
		HttpConnectionParams.setSoTimeout(params, 30000);

		// The decision ignores the response's own keep-alive headers. When doKeepAlive is false,
		// no connection is reused after a response.
		ConnectionReuseStrategy keepAlive = new ConnectionReuseStrategy() {

			@Override
			public boolean keepAlive(HttpResponse response, HttpContext context) {
				return doKeepAlive;
			}
		};

		client.setReuseStrategy(keepAlive);
		
		return client;
	}

	/**
	 * The shared client is created only on the first construction in the process, but every
	 * construction replaces the static context.
	 */
	public Client(Context context) {
		if (httpClient == null) {
			httpClient = createHttpClient();
		}
		this.tasks = new ArrayList<SubmitTask>();
		
		Log.e(TAG, "client Constructor \t");

		Client.context = context;

		
	}

	/**
	 * Cancelling any pending serial task first means its listener gets ERR_CANCEL before the new
	 * request starts. execute() places the task on AsyncTask's default executor.
	 */
	public void startSubmit(Req req) {
		Log.e("SmartPortal","startSubmit client =======> startSubmit");
		stopSubmit();
		task = new SubmitTask(req);
		task.execute();
	}

	/**
	 * The listener is told of the cancellation before cancel(true) interrupts the background
	 * thread. No listener means the task is cancelled silently.
	 */
	public void stopSubmit() {
		if (task == null) {
			return;
		}
		if (onSubmitListener != null) {
			Log.i("SmartPortal", "Client, stopSubmit(), req:"
					+ task.req.getClass());
			Res res = task.req.newRes();
			res.err = ERR_CANCEL;
			onSubmitListener.onSubmit(task.req, res);
		}
		task.cancel(true);
		task = null;
	}

	/**
	 * From Honeycomb on, the thread pool executor lets several requests run at once; older
	 * versions use execute(). Each task sends through its own client in submitParallel.
	 */
	@SuppressLint("NewApi")
	public void startSubmitParallel(Req req) {
		Log.i("SmartPortal", "Client, startSubmitParallel(), req:"
				+ req.getClass());
		SubmitTask task = new SubmitTask(req, true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}

		// When this runs on the main thread, the task is in the list before its onPostExecute can
		// remove it, because that callback is posted to the same thread.
		tasks.add(task);
	}

	/**
	 * Every pending parallel task gets an ERR_CANCEL callback and is cancelled, and then the list
	 * is emptied.
	 */
	public void stopSubmitParallel() {
		if (tasks.size() == 0) {
			return;
		}
		for (SubmitTask task : tasks) {
			if (onSubmitListener != null) {
				Log.e("SmartPortal",
						"Client, stopSubmitParallel(), req:"
								+ task.req.getClass());
				Res res = task.req.newRes();
				res.err = ERR_CANCEL;
				onSubmitListener.onSubmit(task.req, res);
			}
			task.cancel(true);
		}
		tasks.clear();
	}

	/**
	 * Sends through the shared httpClient, so the cookies collected there go with the request. Any
	 * exception, including a JSON or image parse failure inside from, becomes ERR_NET. For
	 * example, a 200 reply of {"err":1} leaves err 1 and skips the subclass parsing.
	 */
	private Res submit(Req req) {
		Res res = req.newRes();

		try {
			String url = req.getUrl();
			HttpReqBuilder builder = req.to();

			HttpResponse httpResponse = httpClient.execute(builder.toHttpReq(url));
			
			
			int status = httpResponse.getStatusLine().getStatusCode();
			Log.d(TAG, "Status code: " + status);
			// Status is grouped by hundreds. 200 and 204 give 2 and are parsed; 302 gives 3. 404
			// gives 4 and 500 gives 5, and both end as ERR_HTTP, as does any 1xx. Only a 2xx body
			// is read; any other is consumed unread, so its connection goes back to the pool.
			int statClass = status / 100;
			if (statClass != 2)
				EntityUtils.consumeQuietly(httpResponse.getEntity());

			if (statClass != 2 && statClass != 3) {
				res.err = ERR_HTTP;
				return res;
			}

			if (statClass == 3) {
				// redirects are reported as success without parsing a body
				res.err = ERR_SUCCESS;
			} else {
				res.from(httpResponse);
			}
		} catch (Exception e) {
			res.err = ERR_NET;
			e.printStackTrace();
		}
		System.out.println("cilent =======> res ==>  "+res);
		return res;
	}

	/**
	 * Uses a new client for each call, with its own connection pool and cookie store, so cookies
	 * in the shared httpClient are not sent. Status handling matches submit, except that an error
	 * body is read and logged rather than discarded.
	 */
	private Res submitParallel(Req req) {
		Res res = req.newRes();
		DefaultHttpClient parallelClient = null;

		try {
			String url = req.getUrl();
			HttpReqBuilder builder = req.to();

			
			parallelClient = createHttpClient();
			
			HttpResponse httpResponse = parallelClient.execute(builder.toHttpReq(url));
			int status = httpResponse.getStatusLine().getStatusCode();
			int statClass = status / 100;

			// Reading the error body for the log also consumes the entity before the early return.
			if (statClass != 2 && statClass != 3) {
				Log.d("SmartPortal",
						"status:" + status + ", res:"
								+ EntityUtils.toString(httpResponse.getEntity()));
				res.err = ERR_HTTP;
				return res;
			}

			if (statClass == 3) {
				// redirects are reported as success without parsing a body
				res.err = ERR_SUCCESS;
			} else {
				res.from(httpResponse);
			}
		} catch (Exception e) {
			res.err = ERR_NET;
			e.printStackTrace();
		} finally {
			// the per-call client is shut down on every path, error statuses and failures too
			if (parallelClient != null)
				parallelClient.close();
		}
		return res;
	}
}

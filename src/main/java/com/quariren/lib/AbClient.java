/*
 * Sends HTTP requests in the background and hands each outcome back to a single listener. A Req
 * supplies the URL, an HttpReqBuilder of parameters and an empty Res. submit or submitParallel
 * turns the builder into a GET or POST, runs it, lets the Res fill itself from a 2xx response, and
 * maps other statuses and exceptions to the ERR_ codes. Serial submissions run one at a time
 * through the task field, and each start cancels the previous one; parallel submissions are
 * tracked in the tasks list and each uses a fresh HTTP client. The HTTP client, context, extra
 * headers and keep-alive flag are static, so every AbClient instance shares them.
 */
package com.quariren.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import ch.boye.httpclientandroidlib.ConnectionReuseStrategy;
import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.conn.params.ConnPerRouteBean;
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
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AbClient{	
	public static String TAG = Constant.TAG;
	
	public static final int REQ_TYPE_GET = 0;
	public static final int REQ_TYPE_POST = 1;
	
	public static final int ERR_SUCCESS = 0;
	public static final int ERR_AUTH = 1;
	public static final int ERR_INVAL_ARG = 2;
	public static final int ERR_CANCEL = 100;
	public static final int ERR_NET = 101;
	public static final int ERR_HTTP = 102;
	
	
	/**
	 * Receives every outcome: finished results from onPostExecute and ERR_CANCEL results built by
	 * the stop methods.
	 */
	OnSubmitListener mOnSubmitListener = null;
	
	/**
	 * Used here only to decide whether debug logging is on.
	 */
	protected static Context context;
	/**
	 * Copied onto every request built by toHttpReq.
	 */
	protected static HashMap<String,String> headers;

	/**
	 * Reads the whole entity as a string, so the body can't be read again afterwards. Throws
	 * JSONException if the body is not a JSON object.
	 */
	public static JSONObject parseHttpResToJSON(HttpResponse res) throws JSONException, IOException{
		String resStr = EntityUtils.toString(res.getEntity());
		if(Utils.isDebug(context)) {
			Log.d(TAG, "res:" + resStr);
		}
		
		return new JSONObject(resStr);
	}
	
	/**
	 * Keeps names and values in two parallel lists in put order. Duplicate names are kept, so the
	 * same name can be sent twice.
	 */
	public static class HttpReqBuilder {
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<Object> values = new ArrayList<Object>();
		/**
		 * Set once any File is put, which turns a POST into a multipart body.
		 */
		boolean isMultipart = false;
		int type;
		
		public HttpReqBuilder(int type){
			this.type = type;
		}
		
		/**
		 * A null value becomes "", a File is kept as is, and anything else is stored as its
		 * toString(), so put("n", 5) stores "5".
		 */
		public HttpReqBuilder put(String name, Object obj){
			names.add(name);
			if(obj == null){
				obj = "";
			}else if(!(obj instanceof String)){
				if(obj instanceof File)
					isMultipart = true;
				else
					obj = obj.toString();
			}
			values.add(obj);
			
			return this;
		}
		
		public void log(){
			if(!Utils.isDebug(context))
				return;
			
			int size = names.size();
			for(int i = 0; i < size; i++){
				String name = names.get(i);
				Object value = values.get(i);
				Log.d("HttpReqBuilder", "\t" + name + ":" + value);
			}
		}
		
		/**
		 * Writes name=value pairs joined by "&", with each value URL-encoded as UTF-8. For
		 * example, a="x y" and b="1" give a=x+y&b=1. Throws if any value is a File, so only a
		 * multipart POST can carry files.
		 */
		void appendQuery(StringBuilder sb){
			int size = names.size();
			for(int i = 0; i < size; i++){
				
				String name = names.get(i);
				Object value = values.get(i);
				
				if(!(value instanceof String))
					throw new RuntimeException("invalid type of " + name);
				else if(i != 0)
					sb.append("&");
				
				sb.append(name).append("=");
				try {
					sb.append(URLEncoder.encode(((String)value), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
			}
		}
		
		/**
		 * With no parameters the URL ends in a bare "?".
		 */
		HttpGet toGet(String url){
			log();
			
			StringBuilder query = new StringBuilder();
			query.append(url).append("?");
			appendQuery(query);
			
			return new HttpGet(query.toString());
		}
		
		HttpPost toPost(String url){
			log();
			
			HttpPost httpPost = new HttpPost(url);
			
			if(isMultipart){
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				
				int size = names.size();
				for(int i = 0; i < size; i++){
					
					String name = names.get(i);
					Object value = values.get(i);
					
					// Strings become text parts and Files become binary parts, in put order.
					if(value instanceof String)
						builder.addTextBody(name, (String)value, ContentType.create("Multipart/related", "UTF-8"));
					else if(value instanceof File)
						builder.addBinaryBody(name, (File)value);
				}
				
				httpPost.setEntity(builder.build());
			}else{
				StringBuilder query = new StringBuilder();
				appendQuery(query);
				
				StringEntity entity = null;
				
				// If the entity can't be built, the POST goes out with no body.
				try {
					entity = new StringEntity(query.toString(), "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(entity != null){
					entity.setContentType("application/x-www-form-urlencoded");			
					httpPost.setEntity(entity);
				}
			}
			
			return httpPost;
		}
		
		public HttpUriRequest toHttpReq(String url){
			HttpUriRequest req = null;
			
			if(type == REQ_TYPE_GET)
				req = toGet(url);
			else if(type == REQ_TYPE_POST)
				req = toPost(url);
			
			// Shared headers are applied after the method-specific build. setHeader replaces any
			// header of the same name.
			if(headers != null){
				for(Map.Entry<String, String> header : headers.entrySet()) {
					if(Utils.isDebug(context))
						Log.d("HttpReqBuilder", "toHttpReq, addHeader\t" + header.getKey() + ":" + header.getValue());
                    req.setHeader(header.getKey(), header.getValue());
                }
			}
			
			return req;
		}
	}
	
	public static class PostBuilder extends HttpReqBuilder {
		public PostBuilder() {
			super(REQ_TYPE_POST);
		}
	}
	
	public static class GetBuilder extends HttpReqBuilder {
		public GetBuilder() {
			super(REQ_TYPE_GET);
		}
	}
	
	/**
	 * Describes one call: where it goes, what it sends, and which Res subclass parses the reply.
	 */
	public abstract static class Req {
		public abstract String getUrl();
		public abstract HttpReqBuilder to();
		public abstract Res newRes();
	}
	
	public abstract static class Res {
		/**
		 * Starts at 0, which equals ERR_SUCCESS, until a step below sets it.
		 */
		public int err;
		
		Header[] allHeaders;
		
		/**
		 * Called by submit and submitParallel only for 2xx statuses. Anything it throws is
		 * reported as ERR_NET.
		 */
		public abstract void from(HttpResponse res) throws Exception;
	}
	
	public interface OnSubmitListener {
		void onSubmit(Req req, Res res);
	}
	
	public abstract static class JSONRes extends Res {
		@Override
		public void from(HttpResponse res) throws Exception {
			// Reads the integer "err" field of the body. Only when it equals ERR_SUCCESS is the
			// subclass parser run; any other server code reaches the listener unchanged. A missing
			// field throws and ends up as ERR_NET.
			allHeaders = res.getAllHeaders();
			JSONObject jsonRes = parseHttpResToJSON(res);
			err = jsonRes.getInt("err");
			if(err == ERR_SUCCESS){
				from(jsonRes);
			}
		}
		
		protected abstract void from(JSONObject jsonRes) throws Exception;
	}
	public abstract static class BitmapJSONRes extends JSONRes {
		public Bitmap bm;
		
		@Override
		protected void from(JSONObject jsonRes) throws Exception {
			// getString throws if "image" is absent. The value is decoded as Base64 without line
			// wraps. bm stays null for an empty string, or when the bytes are not a decodable
			// image.
			String imageStr = jsonRes.getString("image");
			if(imageStr != null && !imageStr.isEmpty()){
				Log.d(TAG, "BitmapJSONRes, new Bitmap data");
				byte[] imageBin = Base64.decode(imageStr, Base64.NO_WRAP);
				this.bm = BitmapFactory.decodeByteArray(imageBin, 0, imageBin.length);
			}
		}
	}
	
	public abstract static class BitmapRes extends Res {
		public Bitmap bm;
		
		@Override
		public void from(HttpResponse res) throws Exception {
			allHeaders = res.getAllHeaders();
			HttpEntity entity = res.getEntity();
			// err is left at its default, so any 2xx response counts as success even if no bitmap
			// could be decoded.
			bm = BitmapFactory.decodeStream(entity.getContent());
		}
	}
	
	public abstract static class EntityStringRes extends Res {
		public String resEntity;
		
		@Override
		public void from(HttpResponse res) throws Exception {
			allHeaders = res.getAllHeaders();
			
			err = ERR_SUCCESS;
			
			HttpEntity entity = res.getEntity();
			resEntity = EntityUtils.toString(entity);
			
			if(Utils.isDebug(context)) {
				Log.d(TAG, "EntityStringRes, res:" + resEntity);
			}
		}
	}
	
	/**
	 * Created by the first constructor call; later instances reuse it and its cookies.
	 */
	protected static DefaultHttpClient httpClient = null;
	protected static boolean doKeepAlive = false;
	
	/**
	 * Each new instance replaces the shared context and resets the shared headers to an empty map.
	 * Headers added through an earlier instance are therefore dropped.
	 */
	public AbClient(Context context){
		if(httpClient == null)
			httpClient = createHttpClient();
		tasks = new ArrayList<SubmitTask>();
		AbClient.context = context;
		headers = new HashMap<String,String>();
	}
	public void setOnSubmitListener(OnSubmitListener listener){
		mOnSubmitListener = listener;
	}
	/**
	 * Applies to every client at once, because the reuse strategy reads this static flag for each
	 * response.
	 */
	public void setKeepAlive(boolean keepAlive){
		doKeepAlive = keepAlive;
	}
	
	static DefaultHttpClient createHttpClient(){
		// A connection lifetime of -1 means no time limit, and at most 16 connections are allowed
		// per route. Connecting may take up to 60 s, and each read may block for up to 30 s.
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(SchemeRegistryFactory.createDefault(), -1, TimeUnit.MILLISECONDS, new ConnPerRouteBean(16));
		DefaultHttpClient client = new DefaultHttpClient(cm);
		
		HttpParams httpParams = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 60*1000);
		HttpConnectionParams.setSoTimeout(httpParams, 30*1000);
		
		// share cookies with the existing client
		if(httpClient != null){
			client.setCookieStore(httpClient.getCookieStore());
		}
		
		// Whether a connection goes back to the pool is decided per response, from doKeepAlive at
		// that moment.
		client.setReuseStrategy(new ConnectionReuseStrategy() {
			@Override
			public boolean keepAlive(HttpResponse response, HttpContext context) {
				return doKeepAlive;
			}
		});
	
		return client;
	}
	
	SubmitTask task;
	ArrayList<SubmitTask> tasks;
	
	/**
	 * Stopping first means the previous serial request gets its ERR_CANCEL callback before the new
	 * one starts.
	 */
	public void startSubmit(Req req){
		stopSubmit();
		
		Log.d(TAG, "Client, startSubmit(), req:" + req.getClass());
		
		task = new SubmitTask(req);
		task.execute();
	}
	
	/**
	 * The listener gets a fresh Res marked ERR_CANCEL synchronously. A cancelled AsyncTask runs
	 * onCancelled instead of onPostExecute, so no second callback follows for it.
	 */
	public void stopSubmit(){
		if(task == null)
			return;
		if(mOnSubmitListener != null){
			Log.d(TAG, "Client, stopSubmit(), req:" + task.req.getClass());
			Res res = task.req.newRes();
			res.err = ERR_CANCEL;
			mOnSubmitListener.onSubmit(task.req, res);
		}
		task.cancel(true);
		task = null;
	}
	
	public void startSubmitParallel(Req req){
		Log.d(TAG, "Client, startSubmitParallel(), req:" + req.getClass());
		
		SubmitTask task = new SubmitTask(req, /*parallel*/true);
		// From API 11, plain execute() runs tasks one after another, so the thread-pool executor
		// is named to let parallel requests overlap.
		if(Build.VERSION.SDK_INT >= 11)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
		
		tasks.add(task);
	}
	
	/**
	 * Every tracked task gets its own ERR_CANCEL callback and is then cancelled; the list is
	 * emptied afterwards.
	 */
	public void stopSubmitParallel(){
		if(tasks.size() == 0)
			return;
		
		for(SubmitTask task : tasks){
			if(mOnSubmitListener != null){
				Log.d(TAG, "Client, stopSubmitParallel(), req:" + task.req.getClass());
				Res res = task.req.newRes();
				res.err = ERR_CANCEL;
				mOnSubmitListener.onSubmit(task.req, res);
			}
			
			task.cancel(true);
		}
		tasks.clear();
	}
	
	private Res submit(Req req){
		Res res = req.newRes();
		
		try {
			String url = req.getUrl();
			HttpReqBuilder builder = req.to();
			HttpUriRequest httpReq = builder.toHttpReq(url);
			HttpResponse httpRes = httpClient.execute(httpReq);
			
			int status = httpRes.getStatusLine().getStatusCode();
			// Status classes decide the outcome. For example, 204/100 = 2 is parsed by the Res,
			// 302 gives 3 and is reported as success without a body, and 404 gives 4 and falls to
			// default as ERR_HTTP.
			switch(status / 100) {
			default:
				Log.d(TAG, "status:" + status + ", res:" + EntityUtils.toString(httpRes.getEntity()));
				res.err = ERR_HTTP;
				break;
			case 2:
				res.from(httpRes);
				break;
			case 3:
				// the unread body is consumed, so the connection goes back to the pool
				EntityUtils.consumeQuietly(httpRes.getEntity());
				res.err = ERR_SUCCESS;
				break;
			}
		} catch (Exception e) {
			res.err = ERR_NET;
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Follows the same status mapping as submit, but on a new client that shares the first
	 * client's cookie store.
	 */
	private Res submitParallel(Req req){
		Res res = req.newRes();
		DefaultHttpClient client = null;
		
		try {
			
			String url = req.getUrl();
			HttpReqBuilder builder = req.to();
			
			client = createHttpClient();
			
			HttpUriRequest httpReq = builder.toHttpReq(url);
			HttpResponse httpRes = client.execute(httpReq);
			
			int status = httpRes.getStatusLine().getStatusCode();
			switch(status / 100) {
			default:
				Log.d(TAG, "status:" + status + ", res:" + EntityUtils.toString(httpRes.getEntity()));
				res.err = ERR_HTTP;
				return res;
			case 2:
				res.from(httpRes);
				break;
			case 3:
				res.err = ERR_SUCCESS;
				break;
			}
			
		} catch (Exception e) {
			res.err = ERR_NET;
			e.printStackTrace();
		} finally {
			// the per-request client is shut down on every path, error statuses and failures too
			if(client != null)
				client.close();
		}
		return res;
	}
	
	private class SubmitTask extends AsyncTask<Void, Void, Res>{
		Req req;
		boolean parallel = false;
		
		SubmitTask(Req req){
			this.req = req;
		}
		
		SubmitTask(Req req, boolean parallel){
			this.req = req;
			this.parallel = parallel;
		}
		
		@Override
		protected Res doInBackground(Void... params) {
			// A task cancelled while running returns null instead of its result.
			Res res = parallel ? submitParallel(req) : submit(req);
			
			if(isCancelled())
				res = null;
			
			return res;
		}
		
		@Override
		protected void onPostExecute(Res res) {
			Log.d(TAG, "Client, onPostExecute, req:" + req.getClass());
			// Clears this task's own bookkeeping before the listener runs, so the listener may
			// start a new request.
			if(parallel)
				tasks.remove(this);
			else
				task = null;
			
			if(mOnSubmitListener != null)
				mOnSubmitListener.onSubmit(req, res);
		}
	}
}

/*
 * Turns push-message data, given as a string map, into local chat database changes, server
 * requests, system notifications and app broadcasts. A single shared instance holds one Client,
 * and its submit listener is the second half of the flow. setMessage adds ReqGetTalk and
 * ReqGetThreadJoinUsers requests to reqQue and starts one only when the queue was empty. The
 * listener removes the finished head and starts the next, so these requests run one at a time in
 * arrival order, while event images and auth requests bypass the queue. init must run before
 * setMessage, because setMessage returns early while client is still null.
 */
package so1.sp.smartportal13;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import so1.sp.smartportal13.talk.TalkDatabaseHelper;
import so1.sp.smartportal13.talk.ThreadsTalkActivity;

public class ClientManager {
    /**
     * Compared with the "tag" value of the push map in setMessage. The same value is also put on
     * the notification intent for MainActivity. PUSH_DIALOG, PUSH_EVENT and any unknown tag go
     * through the generic branch at the end of setMessage rather than a branch of their own.
     */
    public static final String PUSH_DIALOG = "00001";
    public static final String PUSH_EVENT = "00002";
    public static final String PUSH_REQ_TALK = "00003";
    public static final String PUSH_TALK_READ = "00004";
    public static final String PUSH_TALK_INVITE = "00005";
    public static final String PUSH_TALK_EXIT = "00006";
    public static final String PUSH_TALK_SET_LEADER = "00007";
    public static final String PUSH_TALK_REMOVE_TALK = "00008";
    public static final String PUSH_TALK_NOTICE = "00009";

    private static final String TAG = "ClientManager";

    private static ClientManager instance;
    /**
     * Pending serialized requests, with the head being the one in flight. setMessage starts a
     * request only when it becomes the sole element. The listener removes the head when it
     * finishes, then starts whatever is at index 0.
     */
    private ArrayList<Client.Req> reqQue = new ArrayList<>();
    private Client client;
    private Context mContext;
    /**
     * Bound to the main looper, so the Toasts posted through it run on the main thread whatever
     * thread setMessage is called on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Receives every completed request from client and dispatches on the request's runtime type.
     * Only the ReqGetTalk and ReqGetThreadJoinUsers branches, and the failure path, move reqQue
     * forward. The event-image and auth branches leave the queue untouched because those requests
     * are never added to it.
     */
    private Client.OnSubmitListener submitListener = new Client.OnSubmitListener() {
        @Override
        public void onSubmit(Client.Req req, Client.Res res) {
            // mContext is set in init together with this listener. When it is null, nothing is
            // stored and the queue is not advanced either.
            if (mContext == null) {
                Log.e(TAG, "mContext is null");

                return;
            }

            // A failed request is only logged. No notification, database write or broadcast
            // follows; a failed queued request leaves the queue and the next one starts.
            if (res.err != Client.ERR_SUCCESS) {
                Log.e("SmartPortal", "GCMIntentService write error:" + res.err);
                // remove returns false for a request that was never queued, such as an event image
                // sent in parallel, and then nothing new is started.
                if (reqQue.remove(req) && reqQue.size() > 0)
                    client.startSubmit(reqQue.get(0));

                return;
            }

            // Calls the seven-argument generateNotification directly with the downloaded bitmap.
            // This skips the wrapper's push == 0 check, but the push < 1 check inside still
            // applies. threadId -1 skips the per-thread notify flag.
            if (req instanceof Client.ReqGetEventImage) {
                Utils.Logging("ReqGetEventImage");

                Client.ReqGetEventImage reqImage = (Client.ReqGetEventImage) req;
                Client.ResGetEventImage resImage = (Client.ResGetEventImage) res;
                generateNotification(mContext, reqImage.tag, reqImage.msg, reqImage.url, reqImage.title, -1, resImage.bm);
            } else if (req instanceof Client.ReqGetTalk) {
                Utils.Logging("ReqGetTalk start");

                Client.ReqGetTalk reqTalk = (Client.ReqGetTalk) req;
                Client.ResGetTalk resTalk = (Client.ResGetTalk) res;

                // Drops the head, which is this request, before any path below. From here on,
                // get(0) is the next pending request. The new-thread path later puts its own
                // follow-up request back at index 0.
                if(reqQue.size()>0)
                    reqQue.remove(0);

                // A threadId of -1 in the response means no usable talk came back. The next queued
                // request is started and nothing is stored.
                if (resTalk.threadId == -1) {
                    if(reqQue.size()>0)
                        client.startSubmit(reqQue.get(0));

                    Log.e("SmartPortal", "get Talk, wrong threadId(-1)");

                    return;
                }

                // The local talk row takes the server id from the request and the rest from the
                // response. It is dated with the device clock rather than a server time.
                TalkDatabaseHelper.Talk talk = new TalkDatabaseHelper.Talk();
                talk.serverId = reqTalk.id;
                talk.strId = resTalk.strId;
                talk.name = resTalk.name;
                talk.nickname = resTalk.nickname;
                talk.body = resTalk.body;
                talk.date = System.currentTimeMillis();
                talk.nonReadCnt = resTalk.nonReadCnt;
                talk.type = resTalk.type;
                talk.mode = 1;
                talk.threadId = resTalk.threadId;

                // type 3 is an image, type 4 a movie
                String path = "";
                if (talk.type == 3) {
                    // The static folder on ThreadsTalkActivity is set before getImgThreadFolder is
                    // asked for the path. The file name is the last segment of the server path
                    // including its slash: for a server path "a/b/c.jpg" the local path is the
                    // thread's image folder followed by "/c.jpg".
                    ThreadsTalkActivity.imgThreadFolder = Constant.TALK_IMG_PATH + File.separator + resTalk.threadId;
                    path = ThreadsTalkActivity.getImgThreadFolder(mContext, talk.threadId + "") + resTalk.path.substring(resTalk.path.lastIndexOf("/"));
                    talk.path = path;
                } else if (talk.type == 4) {
                    // Same derivation as the image case, using the thread's movie folder instead.
                    ThreadsTalkActivity.movThreadFolder = Constant.TALK_MOV_PATH + File.separator + resTalk.threadId;
                    path = ThreadsTalkActivity.getMovThreadFolder(mContext, talk.threadId + "") + resTalk.path.substring(resTalk.path.lastIndexOf("/"));
                    talk.path = path;
                }

                TalkDatabaseHelper.Thread thread = new TalkDatabaseHelper.Thread();
                thread.id = talk.threadId;
                thread.date = talk.date;
                thread.last = talk.body;

                TalkDatabaseHelper db = TalkDatabaseHelper.getInstance(mContext);


                // Whether the thread is already stored decides the flow. A new thread first needs
                // its members fetched, while a known thread is updated and notified at once.
                TalkDatabaseHelper.Thread existingThread = db.queryThreadById(talk.threadId);

                // insertThread returns the local thread id, which links the talk row to its
                // thread. The image and movie folders for the thread are created in app files, and
                // the movie folder also on external storage, before any media is written.
                if (existingThread == null) {
                    Utils.Logging("ReqGetTalk 1");
                    talk.clientThreadId = db.insertThread(thread);

                    db.insertTalk(talk);

                    Utils.Logging("ReqGetTalk 2");
                    Utils.createFolderInFiles(mContext, Constant.TALK_IMG_PATH + File.separator + thread.id);
                    Utils.createFolderInFiles(mContext, Constant.TALK_MOV_PATH + File.separator + thread.id);
                    Utils.createFolderInExternal(mContext, Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Constant.TALK_MOV_PATH + File.separator + thread.id);

                    // generateNotification returns while this value is below 1, so setting it here
                    // lets the deferred notification for the new thread appear.
                    AbSetting.putInt(mContext, "push", 1);


                    if (talk.type == 3) {
                        // Writes the media bytes received in the response to the path worked out
                        // above. Both media types are written the same way.
                        Utils.writeByteArryToFile(resTalk.image, path);
                    } else if (talk.type == 4) {
                        Utils.writeByteArryToFile(resTalk.image, path);
                    }

                    // a new thread: fetch its members before notifying
                    Client.ReqGetThreadJoinUsers request = new Client.ReqGetThreadJoinUsers();
                    // A non-null talk tells the join-users handler that the request came from a
                    // new thread. That handler then shows this talk's notification, writes a group
                    // intro message when the thread is a group, and sends the new-talk broadcast.
                    request.talk = talk;
                    request.sender = AbSetting.getString(mContext, "userid");
                    request.threadId = talk.threadId;
                    reqQue.add(0, request);

                    client.startSubmit(request);

                    Utils.Logging("ReqGetTalk 3");
                } else {
                    Utils.Logging("ReqGetTalk 4");
                    if (talk.type == 3) {
                        Utils.writeByteArryToFile(resTalk.image, path);
                    } else if (talk.type == 4) {
                        Utils.writeByteArryToFile(resTalk.image, path);
                    }
                    // Only date and last body change on the stored thread. Its local clientId is
                    // read back just below.
                    db.updateThread(thread, talk.threadId);

                    TalkDatabaseHelper.Thread storedThread = db.queryThreadById(talk.threadId);

                    Utils.Logging("ReqGetTalk 5");
                    // When a talk is found for this thread and server id, the new talk's date
                    // becomes that talk's date plus one instead of the current time. For example,
                    // a stored date of 1000 gives 1001.
                    TalkDatabaseHelper.Talk lastTalk = db.queryLastTalkByThreadIdAndServerId(talk.threadId, talk.serverId);
                    if (lastTalk != null) {
                        talk.date = lastTalk.date + 1;
                    }
                    talk.clientThreadId = storedThread.clientId;

                    db.insertTalk(talk);

                    // For a known thread the notification is shown now. For a new thread it waits
                    // until the join-users response has been stored.
                    generateNotification(mContext,
                            ClientManager.PUSH_REQ_TALK,
                            talk.body, null, talk.name, talk.threadId);

                    // An id of -1 makes refreshTalk broadcast NEW_TALK_SAVED rather than marking
                    // talks as read.
                    refreshTalk(mContext, -1, -1, talk.threadId, talk.strId);

                    if(reqQue.size()>0)
                        client.startSubmit(reqQue.get(0));

                    Utils.Logging("ReqGetTalk 6");
                }

                Utils.Logging("ReqGetTalk finish");
            } else if (req instanceof Client.ReqGetThreadJoinUsers) {
                Utils.Logging("ReqGetThreadJoinUsers start");

                Client.ReqGetThreadJoinUsers reqUsers = (Client.ReqGetThreadJoinUsers) req;
                Client.ResGetThreadJoinUsers resUsers = (Client.ResGetThreadJoinUsers) res;

                TalkDatabaseHelper db = TalkDatabaseHelper.getInstance(mContext);

                // The group flag is stored before the member list is checked, so it is updated
                // even when no users come back.
                db.updateThreadGroup(resUsers.isGroup, reqUsers.threadId);

                // With a null or empty user list, no rows, messages, notifications or broadcasts
                // are produced; only the queue advances below.
                if (resUsers.users != null && resUsers.users.size() > 0) {
                    Utils.Logging("ReqGetThreadJoinUsers 1");

                    StringBuilder sb = new StringBuilder();
                    StringBuilder invite = new StringBuilder();
                    // isNew holds only for a request queued by a new incoming talk (talk set) when
                    // the server reports a group. It triggers the intro message. isInvite holds
                    // for requests made by PUSH_TALK_INVITE, which carry the inviter's userid.
                    boolean isNew = reqUsers.talk != null && resUsers.isGroup == 1;
                    boolean isInvite = reqUsers.inviter != null && !reqUsers.inviter.isEmpty();
                    String inviterName = null, leaderName = null;

                    Utils.Logging("ReqGetThreadJoinUsers 2");


                    db.beginTransaction();
                    for (TalkDatabaseHelper.User user : resUsers.users) {
                        TalkDatabaseHelper.User existingUser = db.queryUserByUserid(user.userid);

                        // An unknown user is added before its join row. The device's own account,
                        // matched against the stored "userid" setting, gets type 4, and everyone
                        // else gets type 2.
                        if (existingUser == null) {
                            if (user.userid.equals(AbSetting.getString(mContext, "userid")))
                                user.type = 4;
                            else
                                user.type = 2;

                            db.insertUser(user);
                        }

                        // Updates the member's chat type in this thread first. When the update
                        // reports no change, a join row is inserted instead, so a user already in
                        // the thread is not added twice.
                        boolean updateResult = db.updateTalkJoinUserWithType(user.chatType, user.userid, reqUsers.threadId);

                        Log.d("SmartPortal", "GCMIntentService, update TalkJoinUser :" + updateResult);

                        if (!updateResult) {
                            long insertResult = db.insertTalkJoinUser(user.userid, user.chatType, reqUsers.threadId);
                            Log.d("SmartPortal", "GCMIntentService, insert TalkJoinUser :" + insertResult);
                        }

                        if (isNew) {
                            if (sb.length() > 0)
                                sb.append(", ");

                            // The member with chatType 1 is not listed but named as the inviter of
                            // the intro message. Other members are shown by display name: the
                            // stored user's non-blank custom nick, else the stored name, else the
                            // server's custom nick or name.
                            if (user.chatType == 1)
                                leaderName = user.name;
                            else
                                sb.append(String.format(mContext.getString(R.string.system_username_normal),
                                        existingUser != null ? existingUser.customNick != null && !existingUser.customNick.trim().isEmpty() ? existingUser.customNick : existingUser.name : user.customNick != null && !user.customNick.trim().isEmpty() ? user.customNick : user.name));
                        }

                        if (isInvite) {
                            // The inviter is named in the prefix rather than listed. Any other
                            // user not found in the member snapshot taken by setMessage before the
                            // request counts as newly invited. For example, stored members A and B
                            // against a response of A, B, C and D with inviter A list C and D.
                            if (user.userid.equals(reqUsers.inviter)) {
                                inviterName = user.name;
                            } else { // 초대 목록 판단
                                boolean isExist = false;
                                for (TalkDatabaseHelper.User member : reqUsers.users) {
                                    if (member.userid.equals(user.userid)) {
                                        isExist = true;
                                        break;
                                    }
                                }

                                if (!isExist) { // 초대 목록에 저장
                                    if (invite.length() > 0)
                                        invite.append(", ");
                                    invite.append(String.format(mContext.getString(R.string.system_username_normal),
                                            existingUser != null ? (existingUser.customNick != null && !existingUser.customNick.isEmpty() ? existingUser.customNick : existingUser.name)
                                                    : (user.customNick != null && !user.customNick.isEmpty() ? user.customNick : user.name)));
                                }
                            }
                        }
                    }

                    if (isNew) {
                        // The leader's name goes into the inviter prefix. The message is dated one
                        // less than the new talk's date and tied to that talk's local thread id.
                        sb.insert(0, String.format(mContext.getString(R.string.system_invite_inviter), leaderName) + " ");
                        sb.append(mContext.getString(R.string.system_invite_postfix));

                        db.insertSystemMsg(sb.toString(), reqUsers.threadId, reqUsers.talk.clientThreadId, reqUsers.talk.date - 1);
                    }

                    if (isInvite) {
                        invite.insert(0, String.format(mContext.getString(R.string.system_invite_inviter), inviterName) + " ");
                        invite.append(mContext.getString(R.string.system_invite_postfix));

                        // The invite message carries -1 as local thread id and the current time as
                        // its date, since no talk is attached to this request.
                        db.insertSystemMsg(invite.toString(), reqUsers.threadId, -1, System.currentTimeMillis());
                    }

                    db.setTransactionSuccessful();
                    db.endTransaction();
                    Utils.Logging("ReqGetThreadJoinUsers 3");

                    // A request from a new talk shows the notification deferred from the
                    // ReqGetTalk branch and announces the saved talk. Otherwise, member screens
                    // are told to reload, and the talk list too when an invite message was
                    // written.
                    if (reqUsers.talk != null) {
                        generateNotification(mContext,
                                ClientManager.PUSH_REQ_TALK,
                                reqUsers.talk.body, null, reqUsers.talk.name, reqUsers.threadId);

                        refreshTalk(mContext, -1, -1, reqUsers.threadId, null);
                    } else {
                        refreshTalkJoinUser(mContext, reqUsers.threadId);

                        if (isInvite)
                            refreshTalk(mContext, -1, -1, reqUsers.threadId, null);
                    }

                    Utils.Logging("ReqGetThreadJoinUsers 4");
                }

                // The head is this request, whether it came from the new-thread path or from
                // PUSH_TALK_INVITE. It is removed, and the next one is started if any remain.
                if(reqQue.size()>0) {
                    reqQue.remove(0);
                    if(reqQue.size()>0)
                        client.startSubmit(reqQue.get(0));
                }

                Utils.Logging("ReqGetThreadJoinUsers finish");
            } else if (req instanceof Client.ReqAuth) {
                Utils.Logging("ReqAuth start");

                Client.ResAuth resAuth = (Client.ResAuth) res;

                // The auth result entity is handed on in a broadcast under the "res" extra.
                // ReqAuth is never queued, so the queue is left as it is.
                Intent intent = new Intent("so1.sp.smartportal13.action.AUTH");
                intent.putExtra("res", resAuth.resEntity);
                mContext.sendBroadcast(intent);
            }
        }
    };

    private ClientManager() {

    }

    public static synchronized ClientManager getInstance() {
        if (instance == null)
            instance = new ClientManager();

        return instance;
    }

    public void init(Context context) {
        mContext = context;
        client = new Client(context);
        client.setOnSubmitListener(submitListener);
    }

    /**
     * Stores the push registration id and sends an auth request with phone number, device id and
     * registration id. A null or empty id returns before anything is stored. An exception from the
     * telephony lookup or the submit is caught and logged, and then no request is sent. The
     * request goes straight to client, outside reqQue.
     */
    public void startSubmit(Context context, String regId) {
        if (regId == null || regId.length() <= 0)
            return;

        AbSetting.putString(context, "REG_ID", regId);
        System.out.println("clientManager regid ======>" + regId);

        String phoneNumber = Utils.getPhoneNumber(context);

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            Log.e(TAG, "------------------------------------- phoneCall startSubmit");
            String deviceId = telephonyManager.getDeviceId();
            Client.ReqAuth request = new Client.ReqAuth();

            request.hp = phoneNumber;
            request.deviceId = deviceId;
            request.regId = regId;

            client.startSubmit(request);

            Log.e(TAG, "------------------------------------- phoneCall");
        } catch (Exception e) {
            Log.d(TAG, "permission check failed");
        }
    }

    /**
     * Every push must carry a non-empty userid, a non-empty tag and a positive numeric thread_id,
     * whatever its tag; otherwise the method returns without effect. Exceptions thrown later, such
     * as a missing number in a tag branch, end in the catch at the bottom.
     */
    public void setMessage(final Context context, Map<String, String> map) {
        Log.e(TAG, "setMessage");

        if (client == null || map == null) {
            Log.e(TAG, "client or data is null");
            return;
        }

        String userid = map.get("userid");

        if (userid == null || userid.length() <= 0) {
            Log.e(TAG, "nothing in push data.");

            return;
        }

        String msg = null, tag = null, url = null, title = null, imgUrl = null, username = null;
        long talkId = -1, threadId = -1;

        try {
            Utils.Logging("GCM 1");


            msg = map.get("message");
            url = map.get("url");
            imgUrl = map.get("image_url");
            title = map.get("title");
            // Falls back to the app name when the push has no title.
            if (title == null) {
                title = context.getResources().getString(R.string.app_name);
            }

            tag = map.get("tag");
            if (tag == null || tag.isEmpty()) {
                Log.e("SmartPortal", "nothing tag.");

                return;
            }

            username = map.get("username"); // foucs while notice

            try {
                // A missing thread_id makes parseLong throw as well as a non-numeric one, and both
                // end the method here.
                threadId = Long.parseLong(map.get("thread_id"));
            } catch (Exception e) {
                Log.e("clientManager", "failed get thread_id    ::      " + e);
                return;
            }
            try {
                // id is optional at this point and stays -1 when absent. Branches that need it
                // parse it again with Long.valueOf, which throws on a missing value into the outer
                // catch.
                talkId = Long.parseLong(map.get("id"));
            } catch (Exception e) {
            }



            if (threadId <= 0){
                Log.e("clientManager", "threadId    0보다작음     ");

                return;
            }

            Log.e("SmartPortal", "msg:" + msg);
            Log.i("SmartPortal", "imgUrl:" + imgUrl);
            Log.i("SmartPortal", "title:" + title);

            Log.i("SmartPortal", "tag:" + tag);
            Log.i("SmartPortal", "threadId:" + threadId);

            Utils.Logging("msg : " + msg);
            Utils.Logging("url : " + url);
            Utils.Logging("title : " + title);
            Utils.Logging("tag : " + tag);

            if (tag.equals(PUSH_REQ_TALK)) {
                Utils.Logging("PUSH_REQ_TALK start");
                talkId = Long.valueOf(map.get("id"));

                if (talkId <= 0){
                    return;
                }
                Log.d("SmartPortal", "id:" + talkId);

                Client.ReqGetTalk request = new Client.ReqGetTalk();
                request.id = talkId;
                request.threadId = threadId;

                // Appended to the tail. It is started only when it is the sole entry; otherwise
                // the listener starts it once it reaches the head.
                reqQue.add(request);
                if(reqQue.size()==1)
                    client.startSubmit(request);

                Utils.Logging("PUSH_REQ_TALK finish");
            } else if (tag.equals(PUSH_TALK_READ)) {
                Utils.Logging("PUSH_TALK_READ start");
                String sendUserid = map.get("userid");
                // Unlike thread_id, a missing or non-numeric low_id or id throws here and is
                // handled by the outer catch.
                long lowId = Long.valueOf(map.get("low_id"));

                talkId = Long.valueOf(map.get("id"));

                if (talkId > 0 && sendUserid != null && !sendUserid.isEmpty()) {
                    Log.d("SmartPortal", "userid:" + sendUserid);
                    Log.d("SmartPortal", "lowId:" + lowId);
                    Log.d("SmartPortal", "id:" + talkId);
                    Log.d("SmartPortal", "threadId:" + threadId);

                    // talkId is above zero here, so refreshTalk takes its read branch: it lowers
                    // unread counts starting above lowId and broadcasts TALK_READ.
                    refreshTalk(context, lowId, talkId, threadId, sendUserid);
                    Utils.Logging("PUSH_TALK_READ start finish");
                }
            } else if (tag.equals(PUSH_TALK_INVITE)) {
                Utils.Logging("PUSH_TALK_INVITE start");
                Client.ReqGetThreadJoinUsers request = new Client.ReqGetThreadJoinUsers();
                request.sender = AbSetting.getString(context, "userid");
                request.threadId = threadId;
                request.inviter = map.get("userid");
                TalkDatabaseHelper db = TalkDatabaseHelper.getInstance(context);
                // A snapshot of the current members travels with the request. The listener
                // compares the server's list against it to find who was invited.
                request.users = db.queryUsersByThreadId(threadId, -1);

                reqQue.add(request);

                if(reqQue.size()==1)
                    client.startSubmit(request);

                Utils.Logging("PUSH_TALK_INVITE finish");
            } else if (tag.equals(PUSH_TALK_EXIT)) {
                Utils.Logging("PUSH_TALK_EXIT start");
                String sendUserid = map.get("userid");
                // ban is only checked to be 0 or 1. low_id is parsed as an int and widened, and a
                // missing value throws into the outer catch.
                int ban = Integer.valueOf(map.get("ban"));
                long lowId = Integer.valueOf(map.get("low_id"));

                if (sendUserid == null || sendUserid.isEmpty() || ban < 0 || ban > 1)
                    return;

                TalkDatabaseHelper db = TalkDatabaseHelper.getInstance(context);
                // When the exit concerns this device's own account, it shows which members it was
                // removed from and then deletes the thread with all its talks locally.
                if (sendUserid.equals(AbSetting.getString(context, "userid"))) {
                    Utils.Logging("PUSH_TALK_EXIT 1");
                    ArrayList<TalkDatabaseHelper.User> users = db.queryUsersByThreadId(threadId, -1);

                    if (users.size() == 0)
                        return;

                    StringBuilder sb = new StringBuilder();
                    int count = 0;

                    // Counts every stored member other than the push's userid. The first two of
                    // them are joined with commas for the message.
                    for (TalkDatabaseHelper.User user : users) {
                        if (!user.userid.equals(userid)) {
                            if (count < 2) {
                                if (sb.length() > 0)
                                    sb.append(",");

                                sb.append(user.customNick != null && !user.customNick.isEmpty() ? user.customNick : user.name);
                            }

                            count++;
                        }
                    }

                    // Lists at most two other members by name. For five others, names holds two names
                    // and othersCount is 3. With one or two others, othersCount equals the number of others.
                    final int othersCount = count > 2 ? count - 2 : count;

                    final String names = sb.toString();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, String.format(context.getString(R.string.banned_from_chat), names, othersCount), Toast.LENGTH_LONG).show();
                        }
                    });

                    deleteThread(db, threadId);
                } else {
                    Utils.Logging("PUSH_TALK_EXIT 2");
                    ArrayList<TalkDatabaseHelper.User> users = db.queryUsersByThreadId(threadId, -1);

                    // When another member leaves a thread that has one or two stored members, the
                    // chat is treated as empty and the thread is deleted. Otherwise, the member's
                    // join row is dropped, an exit system message is written, and unread counts
                    // above lowId are lowered.
                    if (users.size() > 0 && users.size() <= 2) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, R.string.no_chat_user, Toast.LENGTH_LONG).show();
                            }
                        });

                        deleteThread(db, threadId);
                    } else {
                        TalkDatabaseHelper.User user = db.queryUserByUserid(sendUserid);
                        db.deleteTalkJoinUserByUserid(threadId, sendUserid);

                        StringBuilder sb = new StringBuilder();
                        sb.append(String.format(context.getString(R.string.system_username_normal), (user.customNick != null && !user.customNick.isEmpty() ? user.customNick : user.name)));
                        sb.append(context.getString(R.string.system_exit_postfix));

                        db.insertSystemMsg(sb.toString(), threadId, -1, System.currentTimeMillis());

                        db.decreaseTalkNonReadCntOverLowId(lowId, threadId);

                        refreshTalk(context, -1, -1, threadId, null);
                    }
                }

                // Runs after every exit case, including a deleted thread, so member screens reload
                // and the badge shows the new total unread count.
                refreshTalkJoinUser(context, threadId);

                Utils.updateIconBadge(context, db.queryNonReadCnt());
                Log.e(TAG, "updateBadge~~~~11111111111111111111");

                Utils.Logging("PUSH_TALK_EXIT finish");
            } else if (tag.equals(PUSH_TALK_SET_LEADER)) {
                Utils.Logging("PUSH_TALK_SET_LEADER start");
                String sendUserid = map.get("userid");
                int set = Integer.valueOf(map.get("set"));

                if (sendUserid == null || sendUserid.isEmpty() || set > 1 || set < 0)
                    return;

                TalkDatabaseHelper db = TalkDatabaseHelper.getInstance(context);
                // set 1 stores chat type 2 for the member, and set 0 stores type 0.
                db.updateTalkJoinUserWithType(set == 1 ? 2 : 0, sendUserid, threadId);

                refreshTalkJoinUser(context, threadId);

                Utils.Logging("PUSH_TALK_SET_LEADER finish");
            } else if (tag.equals(PUSH_TALK_REMOVE_TALK)) {
                Utils.Logging("PUSH_TALK_REMOVE_TALK start");
                talkId = Long.valueOf(map.get("id"));

                if (talkId <= 0)
                    return;

                TalkDatabaseHelper db = TalkDatabaseHelper.getInstance(context);
                // After the talk with this server id is removed, the thread takes the date and
                // body of the talk queried as last inserted. When no talk is left, the thread
                // itself is deleted.
                db.deleteTalkByServerIdAndThreadId(talkId, threadId);

                TalkDatabaseHelper.Talk lastTalk = db.queryTalkWhichLastInserted(threadId);

                if(lastTalk != null) {
                    TalkDatabaseHelper.Thread thread = new TalkDatabaseHelper.Thread();
                    thread.date = lastTalk.date;
                    thread.last = lastTalk.body;
                    db.updateThread(thread, threadId);
                } else
                    deleteThread(db, threadId);

                Utils.updateIconBadge(context, db.queryNonReadCnt());
                Log.e(TAG, "updateBadge~~~~2222222222222222222222222222222222222222222222");

                // Clears notifications belonging to this thread before the talk list is refreshed.
                Utils.cancelPushByThreadId(context, threadId);

                refreshTalk(context, -1, -1, threadId, null);

                Utils.Logging("PUSH_TALK_REMOVE_TALK finish");
            } else if (tag.equals(PUSH_TALK_NOTICE)){
                Utils.Logging("PUSH_TALK_NOTICE start");

                System.out.println("PUSH_TALK_NOTICE start =======> ");
                // Builds the talk directly from the push data, without a server request. serverId
                // stays -1 when the push had no id.
                TalkDatabaseHelper.Talk talk = new TalkDatabaseHelper.Talk();
                talk.serverId = talkId;
                talk.strId = userid;
                talk.name = username;
                talk.nickname = "";

                // relative links in the message are expanded to absolute ones
                if (url != null && !url.isEmpty()){
                    String fullUrl = url;
                    // Only links without an http or https scheme are rewritten. A host built from
                    // Constant.phoneNumber is put in front, and a slash is added only when the
                    // link lacks one: "board/1" becomes that host plus "/board/1". replace swaps
                    // every occurrence of the link in msg.
                    if(!(url.startsWith("https://")||url.startsWith("http://"))) {
                        String slash = url.charAt(0) != '/' ? "/" : "";

                        fullUrl = "https://"+Constant.phoneNumber + ".portal.example" + slash + url;
                    }
                    msg = msg.replace(url, fullUrl);
                }

                System.out.println("url ====> " + url);
                System.out.println("msg ====> " + msg);

                System.out.println("msg ====> " + msg);

                System.out.println("imgurl ====> " + imgUrl);

                talk.body = msg;
                talk.date = System.currentTimeMillis();
                talk.nonReadCnt = 1;

                // Media type comes from substrings of image_url. .jpg, .png or .jpeg gives an
                // image (type 3), .mp4 a movie (type 4), and anything else or none plain text (type 1).
                if (imgUrl == null || !imgUrl.contains(".jpg") && !imgUrl.contains(".png") && !imgUrl.contains(".jpeg")) {


                    if (imgUrl != null && imgUrl.contains(".mp4")) {
                        // Downloads the movie before the talk is saved. A null result, from a
                        // failed download or a target outside the video folder, is stored as the
                        // path unchanged.
                        String moviePath = downloadSaveVideo(context, imgUrl);
                        System.out.println("movie path =====> " + moviePath);
                        talk.type = 4;
                        talk.path = moviePath;
                    } else {

                        talk.type = 1;
                    }


                } else {
                    talk.type = 3;
                    // Same for images: the talk keeps type 3 with a null path when saving fails.
                    String imagePath = saveServerImage(context, imgUrl);
                    System.out.println("image path 111 =====> " + imagePath);
                    talk.path = imagePath;
                }

                System.out.println("type ====> " + talk.type);

                talk.mode = 1;
                talk.threadId = threadId;

                TalkDatabaseHelper.Thread thread = new TalkDatabaseHelper.Thread();
                thread.id = talk.threadId;
                thread.date = talk.date;
                thread.last = talk.body;


                TalkDatabaseHelper db = TalkDatabaseHelper.getInstance(context);
                System.out.println("user name ===> " + username);
                System.out.println("user userid ===> " + userid);
                System.out.println("user type ===> 2");


                // The sender is stored as a type 2 user. Join rows with chat type 0 are added for
                // the sender and for the device's own account, so the thread has members without a
                // join-users request.
                TalkDatabaseHelper.User user = new TalkDatabaseHelper.User();
                user.name = talk.name;
                user.siteid = userid;
                user.userid = userid;
                user.type = 2;

                Log.e(TAG, "insertUser 하기 전!!!!!!!!!!!!!!");
                db.insertUser(user);
                Log.e(TAG, "insertUser 한 후@@@@@@@@@@@@@@@@");

                System.out.println("ClientManager insertTalkJoinUser  threadId ===========>" + threadId);
                System.out.println("ClientManager insertTalkJoinUser sender ===========>" + userid);
                db.insertTalkJoinUser(userid, 0, threadId);
                db.insertTalkJoinUser(AbSetting.getString(context, "userid"), 0, threadId);
                // The call inside this print is a second insertTalkJoinUser for the sender, not
                // only a log line, so editing the print changes what is written.
                System.out.println("ClientManager insertTalkJoinUser ===========>" + db.insertTalkJoinUser(userid, 0, threadId));
                TalkDatabaseHelper.Thread existingThread = db.queryThreadById(talk.threadId);

                System.out.println("ClientManager existingThread ===========>" + existingThread);

                // A new thread gets a fresh local id. An existing one is updated first, then its
                // stored clientId is read back for the talk row.
                if (existingThread == null) {
                    talk.clientThreadId = db.insertThread(thread);
                    db.insertTalk(talk);
                } else {
                    db.updateThread(thread, talk.threadId);
                    talk.clientThreadId = db.queryThreadById(talk.threadId).clientId;
                    db.insertTalk(talk);
                }
                Thread.sleep(100);
                generateNotification(context, ClientManager.PUSH_REQ_TALK,
                        talk.body, null, talk.name, talk.threadId);

                refreshTalk(context, -1, -1, talk.threadId, talk.strId);

                Utils.Logging("PUSH_TALK_NOTICE finish");

            } else {
                System.out.println("imgurl ================> ");
                Utils.Logging("else start");
                // Only an event push with a non-empty image_url fetches a picture, through the
                // parallel path, and the listener then notifies with it. Every other tag reaching
                // this branch gets a plain notification that is not tied to a thread.
                if (tag != null && tag.equals(PUSH_EVENT) &&
                        imgUrl != null && !imgUrl.isEmpty()) {
                    Client.ReqGetEventImage request = new Client.ReqGetEventImage();

                    request.tag = tag;
                    request.msg = msg;
                    request.url = url;
                    request.title = title;
                    request.imgUrl = imgUrl;

                    client.startSubmitParallel(request);
                } else {
                    generateNotification(context, tag, msg, url, title, -1);
                }

                Utils.Logging("else finish");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SmartPortal", "jsonerror");
            Utils.Logging("e " + e.toString());
        }
    }

    /**
     * Drops the notification when the push setting is exactly 0, then delegates with no picture.
     * The overload below also returns on any value below 1.
     */
    private static void generateNotification(Context context,
                                             String tag,
                                             String msg,
                                             String url,
                                             String title,
                                             long threadId) {
        Log.d(TAG, "generateNotification 1");
        Utils.Logging("generateNotification");

        if (AbSetting.getInt(context, "push") == 0)
            return;

        ClientManager.generateNotification(context, tag, msg, url, title, threadId, null);
    }

    private static void generateNotification(Context context,
                                             String tag,
                                             String msg,
                                             String url,
                                             String title,
                                             long threadId,
                                             Bitmap bm) {
        Log.d(TAG, "generateNotification 2");

        Utils.Logging("generateNotification start");

        // The extras let MainActivity know which push opened it, including the thread id, which is
        // -1 for pushes not tied to a thread.
        Intent intent = new Intent(context.getApplicationContext(),
                MainActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("message", msg);
        intent.putExtra("title", title);
        intent.putExtra("tag", tag);
        intent.putExtra("threadId", threadId);

        Utils.Logging("url : " + url);
        Utils.Logging("message : " + msg);
        Utils.Logging("title : " + title);
        Utils.Logging("tag : " + tag);
        Utils.Logging("threadId : " + threadId);

        // Pushes tied to a thread are silenced when that stored thread's notify flag is 0.
        if (threadId != -1) {
            Utils.Logging("generateNotification -1");

            TalkDatabaseHelper db = TalkDatabaseHelper.getInstance(context);
            TalkDatabaseHelper.Thread thread = db.queryThreadById(threadId);

            if (thread.notify == 0)
                return;
        }

        if (AbSetting.getInt(context, "push") < 1) {
            Utils.Logging("generateNotification 0");

            Log.d(TAG, "push key < 1");
            return;
        }
        Log.d(TAG, "push = " + AbSetting.getInt(context, "push"));
        PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), intent.hashCode(), intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Utils.Logging("generateNotification 1");

        // The fixed id stored here is the same one passed to notify at the end. Each new
        // notification therefore replaces the previous one, and the stored thread id records which
        // thread it belongs to.
        AbSetting.putInt(context, "pushID", 13579);
        AbSetting.putLong(context, "pushThreadId", threadId);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(title).setContentText(msg).setSmallIcon(R.drawable.ic_stat_notify)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher)).setAutoCancel(true)
                .setContentIntent(contentIntent);

        // From Android O onward a notification needs a channel, so the app's public channel is
        // set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(MainActivity.PUBLIC_CHANNEL_ID);
        }

        Utils.Logging("generateNotification 2");

        // A downloaded picture gives the big-picture style. Without one, both branches below build
        // the same big-text style, and the 20-character test only changes the log line.
        if (bm != null) {
            Utils.Logging("generateNotification 3");

            NotificationCompat.BigPictureStyle bps = new NotificationCompat.BigPictureStyle();
            bps.setBigContentTitle(title).bigPicture(bm).setSummaryText(null);

            builder.setStyle(bps).setSubText(Utils.getColoredText(context, context.getString(R.string.push_bigstyle_subtext), R.color.talk_ab_background));
        } else {
            if (msg.length() > 20) {
                Utils.Logging("generateNotification 4");

                NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();
                bts.bigText(msg).setBigContentTitle(title).setSummaryText(null);

                builder.setStyle(bts).setSubText(Utils.getColoredText(context, context.getString(R.string.push_bigstyle_subtext), R.color.talk_ab_background));
            } else {
                Utils.Logging("generateNotification 5");

                NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();
                bts.bigText(msg).setBigContentTitle(title).setSummaryText(null);

                builder.setStyle(bts).setSubText(Utils.getColoredText(context, context.getString(R.string.push_bigstyle_subtext), R.color.talk_ab_background));
            }
        }

        Utils.Logging("generateNotification 6");

        notificationManager.notify(13579, builder.build());
        Log.d(TAG, "generateNotification finish");
        Utils.Logging("generateNotification finish");
    }

    /**
     * With an id of 0 or more, it lowers unread counts from lowId + 1 up to id for the sender and
     * broadcasts TALK_READ; for example, low_id 10 and id 15 pass 11 and 15. With -1, it only
     * broadcasts NEW_TALK_SAVED. Either way it then updates the badge from the total unread count
     * and sends ACTION_NEW_TALK.
     */
    void refreshTalk(Context context, long lowId, long id, long threadId, String sendUserid) {
        Utils.Logging("refreshTalk start");
        Intent intent;

        TalkDatabaseHelper db = TalkDatabaseHelper.getInstance(context);
        if (id > -1) {
            db.decreaseTalkNonReadCnt_new(lowId + 1, id, threadId, sendUserid, false);

            intent = new Intent("so1.sp.smartportal13.action.TALK_READ");
        } else {
            intent = new Intent("so1.sp.smartportal13.action.NEW_TALK_SAVED");
        }

        intent.putExtra("threadId", threadId);

        context.sendBroadcast(intent);

        Utils.updateIconBadge(context, db.queryNonReadCnt());
        Log.e(TAG, "updateBadge~~~~3333333333333333333");

        Utils.Logging("refreshTalk finish");
        Log.d(TAG, "refreshTalk finish");

        context.sendBroadcast(new Intent("so1.sp.smartportal13.action.ACTION_NEW_TALK"));
    }

    /**
     * Tells open screens that the member list of this thread changed. The database itself is not
     * touched here.
     */
    private void refreshTalkJoinUser(Context context, long threadId) {
        Utils.Logging("refreshTalkJoinUser start");

        Intent intent = new Intent("so1.sp.smartportal13.action.CHANGE_TALK_JOIN_USER");
        intent.putExtra("threadId", threadId);
        context.sendBroadcast(intent);

        Utils.Logging("refreshTalkJoinUser finish");
    }

    /**
     * Removes the thread's talks and join rows before the thread row itself.
     */
    private void deleteThread(TalkDatabaseHelper db, long threadId) {
        db.deleteTalksByThreadId(threadId);
        db.deleteTalkJoinUserByThreadId(threadId);
        db.deleteThreadById(threadId);
    }


    /**
     * Fetches the image with a five-second connect timeout. Only on HTTP 200 is it decoded and
     * re-encoded as JPEG at quality 80. The local name is the URL with Link.talkImagePath removed,
     * placed under the app's image folder; for example, Link.talkImagePath followed by "12/a.jpg"
     * is saved as "12/a.jpg" in that folder. Returns the absolute path, or null on any failure.
     */
    public static String saveServerImage(Context context, String imageUrl) {

        // 이미지 로컬에 저장

        try {
            URL url = new URL(imageUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");

            System.out.println("saveServerImage ======> ");
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                System.out.println("saveServerImage bitmap ====> " + bitmap);
                File sendFile;
                try {
                    File imgBase = new File(context.getFilesDir().getAbsolutePath() + File.separator + Constant.TALK_IMG_PATH);
                    sendFile = new File(context.getFilesDir().getAbsolutePath() + File.separator + Constant.TALK_IMG_PATH + File.separator +
                            imageUrl.replace(Link.talkImagePath, ""));
                    System.out.println("saveServerImage  sendFile =====> " + sendFile.getPath());

                    // A name that resolves outside the image folder, for example through "..", is
                    // rejected before any file or folder is created.
                    if (!isInsideFolder(imgBase, sendFile)) {
                        return null;
                    }

                    if (!sendFile.exists()) {
                        sendFile.getParentFile().mkdirs();
                        sendFile.createNewFile();
                    }

                    try (FileOutputStream fOut = new FileOutputStream(sendFile)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                        fOut.flush();
                    }
                } catch (
                        IOException e) {
                    e.printStackTrace();
                    return null;
                }

                return sendFile.getAbsolutePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same naming and folder check as saveServerImage, but the target is a TalkVideo folder under
     * the app's directory on external storage. The connect timeout is sixty seconds, and the bytes
     * are copied unchanged in 4 KB chunks. Returns the absolute path, or null on a non-200
     * response or any exception.
     */
    public String downloadSaveVideo(Context context, String strUrl) {

        int count;
        byte data[] = new byte[1024 * 4];

        try {
            URL url = new URL(strUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(60000);
            conn.setRequestMethod("GET");

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // sdcard 에 저장
                try (InputStream is = conn.getInputStream()) {
                    File movBase = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + File.separator + "TalkVideo/");
                    File sendFile = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + File.separator + "TalkVideo/" +
                            strUrl.replace(Link.talkImagePath, ""));
                    System.out.println("downloadSaveVideo  sendFile =====> " + sendFile.getPath());
                    if (!isInsideFolder(movBase, sendFile)) {
                        return null;
                    }
                    if (!sendFile.exists()) {
                        sendFile.getParentFile().mkdirs();
                        sendFile.createNewFile();
                    }

                    try (FileOutputStream fos = new FileOutputStream(sendFile)) {
                        while ((count = is.read(data)) > 0) {
                            fos.write(data, 0, count);
                        }
                        fos.flush();
                    }
                    System.out.println("downloadSaveVideo  sendFile =====> " + sendFile.getAbsolutePath());
                    return sendFile.getAbsolutePath();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Canonical paths resolve "." and ".." before comparing. Adding the separator means a sibling
     * such as "TalkVideoX" does not match "TalkVideo", and the base folder itself does not count
     * as inside. For example, base "/d/img" and file "/d/img/../x" resolve to "/d/x", which gives
     * false.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath + File.separator);
    }

}

package so1.sp.smartportal13.talk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;

import so1.sp.smartportal13.Constant;

/**
 * The app's own chat store: users, threads, talks and the members of each thread (join users).
 * A thread row has a local id (_id, the client id) and the server's thread id (-1 until known).
 * A join row or a talk names its thread by either id. Update methods write only the fields that
 * are set: non-null objects, and numbers other than 0.
 */
public class TalkDatabaseHelper extends SQLiteOpenHelper {
    static final String DB_NAME = "talk.db";
    static final int DB_VERSION = 1;

    static final String USERS = "users", THREADS = "threads", TALKS = "talks", JOIN_USERS = "join_users";

    static final String[] USER_COLS = {"_id", "userid", "siteid", "name", "nickname", "custom_nick", "phone",
            "profile_photo", "profile_text", "type", "installed", "fr_addr", "favorite", "invited"};
    static final String[] THREAD_COLS = {"_id", "thread_id", "last", "date", "recent_talk", "is_group", "notify"};
    // Callers read talk rows by index: 0 _id, 1 server_id, 2 str_id, 6 date, 9 mode (see genTalk).
    static final String[] TALK_COLS = {"_id", "server_id", "str_id", "name", "nickname", "body", "date", "path",
            "type", "mode", "non_read_cnt", "status", "thread_id", "client_thread_id"};

    private static TalkDatabaseHelper instance;
    private final Context context;

    public static synchronized TalkDatabaseHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new TalkDatabaseHelper(app);
        }
        return instance;
    }

    private TalkDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT, userid TEXT UNIQUE,"
                + " siteid TEXT DEFAULT '', name TEXT DEFAULT '', nickname TEXT DEFAULT '', custom_nick TEXT, phone TEXT,"
                + " profile_photo TEXT DEFAULT '', profile_text TEXT DEFAULT '', type INTEGER DEFAULT 0,"
                + " installed INTEGER DEFAULT 0, fr_addr INTEGER DEFAULT 0, favorite INTEGER DEFAULT 0,"
                + " invited INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER DEFAULT -1,"
                + " last TEXT DEFAULT '', date INTEGER DEFAULT 0, recent_talk TEXT DEFAULT '',"
                + " is_group INTEGER DEFAULT 0, notify INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE talks (_id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER DEFAULT -1,"
                + " str_id TEXT DEFAULT '', name TEXT DEFAULT '', nickname TEXT DEFAULT '', body TEXT DEFAULT '',"
                + " date INTEGER DEFAULT 0, path TEXT, type INTEGER DEFAULT 1, mode INTEGER DEFAULT 1,"
                + " non_read_cnt INTEGER DEFAULT 0, status INTEGER DEFAULT 1, thread_id INTEGER DEFAULT -1,"
                + " client_thread_id INTEGER DEFAULT -1, is_read INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE join_users (_id INTEGER PRIMARY KEY AUTOINCREMENT, userid TEXT,"
                + " chat_type INTEGER DEFAULT 0, thread_id INTEGER DEFAULT -1, client_thread_id INTEGER DEFAULT -1,"
                + " UNIQUE (userid, thread_id, client_thread_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : new String[]{USERS, THREADS, TALKS, JOIN_USERS}) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /** Selection arguments as strings; null becomes "". */
    static String[] args(Object... values) {
        String[] ret = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            ret[i] = values[i] == null ? "" : String.valueOf(values[i]);
        }
        return ret;
    }

    static String cols(String prefix, String[] cols) {
        StringBuilder sb = new StringBuilder();
        for (String c : cols) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(prefix).append(c);
        }
        return sb.toString();
    }

    static String displayName(User u) {
        return (u.customNick != null && !u.customNick.isEmpty()) ? u.customNick : u.name;
    }

    //----------------------------------------------------------//
    // Transactions
    //----------------------------------------------------------//
    public void beginTransaction() {
        getWritableDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        getWritableDatabase().setTransactionSuccessful();
    }

    public void endTransaction() {
        getWritableDatabase().endTransaction();
    }

    //----------------------------------------------------------//
    // Users
    //----------------------------------------------------------//
    public static class User implements Parcelable {
        public Integer id;
        public String userid, siteid, name, nickname, customNick, phone, profilePhoto, profileText;
        // type: 0 contact only, 1 recommendee, 2 talk member, 3 found by search or phone, 4 self
        public Integer type, installed, frAddr, favorite, invited;
        // chatType: the role in a thread, 0 member, 1 leader, 2 sub-leader
        public Integer chatType;

        public User() {
        }

        User(Parcel in) {
            id = (Integer) in.readValue(null);
            userid = in.readString();
            siteid = in.readString();
            name = in.readString();
            nickname = in.readString();
            customNick = in.readString();
            phone = in.readString();
            profilePhoto = in.readString();
            profileText = in.readString();
            type = (Integer) in.readValue(null);
            installed = (Integer) in.readValue(null);
            frAddr = (Integer) in.readValue(null);
            favorite = (Integer) in.readValue(null);
            invited = (Integer) in.readValue(null);
            chatType = (Integer) in.readValue(null);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeValue(id);
            out.writeString(userid);
            out.writeString(siteid);
            out.writeString(name);
            out.writeString(nickname);
            out.writeString(customNick);
            out.writeString(phone);
            out.writeString(profilePhoto);
            out.writeString(profileText);
            out.writeValue(type);
            out.writeValue(installed);
            out.writeValue(frAddr);
            out.writeValue(favorite);
            out.writeValue(invited);
            out.writeValue(chatType);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
            @Override
            public User createFromParcel(Parcel in) {
                return new User(in);
            }

            @Override
            public User[] newArray(int size) {
                return new User[size];
            }
        };

        @Override
        public String toString() {
            return "User[" + id + ", " + userid + ", " + name + "]";
        }
    }

    /** The fields of u that are set; the row id and chatType are never written here. */
    static ContentValues userValues(User u) {
        ContentValues v = new ContentValues();
        String[] names = {"userid", "siteid", "name", "nickname", "custom_nick", "phone", "profile_photo", "profile_text"};
        String[] texts = {u.userid, u.siteid, u.name, u.nickname, u.customNick, u.phone, u.profilePhoto, u.profileText};
        for (int i = 0; i < names.length; i++) {
            if (texts[i] != null) {
                v.put(names[i], texts[i]);
            }
        }
        String[] numNames = {"type", "installed", "fr_addr", "favorite", "invited"};
        Integer[] nums = {u.type, u.installed, u.frAddr, u.favorite, u.invited};
        for (int i = 0; i < numNames.length; i++) {
            if (nums[i] != null) {
                v.put(numNames[i], nums[i]);
            }
        }
        return v;
    }

    /** A user from a row of USER_COLS, with chat_type as column 14 when the query joined it. */
    static User genUser(Cursor c) {
        User u = new User();
        u.id = c.getInt(0);
        u.userid = c.getString(1);
        u.siteid = c.getString(2);
        u.name = c.getString(3);
        u.nickname = c.getString(4);
        u.customNick = c.getString(5);
        u.phone = c.getString(6);
        u.profilePhoto = c.getString(7);
        u.profileText = c.getString(8);
        u.type = c.getInt(9);
        u.installed = c.getInt(10);
        u.frAddr = c.getInt(11);
        u.favorite = c.getInt(12);
        u.invited = c.getInt(13);
        u.chatType = c.getColumnCount() > 14 ? c.getInt(14) : 0;
        return u;
    }

    static ArrayList<User> readUsers(Cursor c) {
        ArrayList<User> ret = new ArrayList<User>();
        while (c.moveToNext()) {
            ret.add(genUser(c));
        }
        c.close();
        return ret;
    }

    ArrayList<User> queryUsers(String where, String[] args, String orderBy) {
        return readUsers(getWritableDatabase().query(USERS, USER_COLS, where, args, null, null, orderBy));
    }

    User queryUser(String where, String... args) {
        ArrayList<User> users = readUsers(getWritableDatabase().query(USERS, USER_COLS, where, args, null, null, "_id", "1"));
        return users.isEmpty() ? null : users.get(0);
    }

    /** Returns the row id, or -1 when the userid is already stored. Unset fields get the defaults. */
    public long insertUser(User u) {
        return getWritableDatabase().insertWithOnConflict(USERS, null, userValues(u), SQLiteDatabase.CONFLICT_IGNORE);
    }

    boolean updateUsers(User u, String where, String... args) {
        ContentValues v = userValues(u);
        return v.size() > 0
                && getWritableDatabase().updateWithOnConflict(USERS, v, where, args, SQLiteDatabase.CONFLICT_IGNORE) > 0;
    }

    public boolean updateUser(User u, long id) {
        return updateUsers(u, "_id=?", args(id));
    }

    public boolean updateUserByUserid(User u, String userid) {
        return updateUsers(u, "userid=?", args(userid));
    }

    public boolean updateUserByPhone(User u, String phone) {
        return updateUsers(u, "phone=?", args(phone));
    }

    public void updateUserProfilePhotoByUserid(String profilePhoto, String userid) {
        ContentValues v = new ContentValues();
        v.put("profile_photo", profilePhoto);
        getWritableDatabase().update(USERS, v, "userid=?", args(userid));
    }

    public void setFavoriteById(long id, boolean favorite) {
        ContentValues v = new ContentValues();
        v.put("favorite", favorite ? 1 : 0);
        getWritableDatabase().update(USERS, v, "_id=?", args(id));
    }

    public User queryUserByUserid(String userid) {
        return queryUser("userid=?", args(userid));
    }

    public User queryUserByPhone(String phone) {
        return queryUser("phone=?", args(phone));
    }

    public User queryUserById(long id) {
        return queryUser("_id=?", args(id));
    }

    /** The stored users among userids, in the order given. */
    public ArrayList<User> queryUsersByUserids(ArrayList<String> userids) {
        ArrayList<User> ret = new ArrayList<User>();
        for (String userid : userids) {
            User u = queryUserByUserid(userid);
            if (u != null) {
                ret.add(u);
            }
        }
        return ret;
    }

    public ArrayList<User> queryAllUsersNoCondition() {
        return queryUsers(null, null, "_id");
    }

    /**
     * Sections for the chat pickers (R.array.talk_user_chat_sel_user_section), each user once:
     * 0 favourites, 1 address-book friends, 2 other members. Only users one can chat with: installed,
     * not a bare contact, not oneself, not the admin.
     */
    public ArrayList<ArrayList<User>> queryAllUsers() {
        String chatable = "type IN (1,2,3) AND installed=1 AND userid!=? AND ";
        ArrayList<ArrayList<User>> ret = new ArrayList<ArrayList<User>>();
        for (String section : new String[]{"favorite=1", "favorite=0 AND fr_addr=1", "favorite=0 AND fr_addr=0"}) {
            ret.add(queryUsers(chatable + section, args(Constant.ADMIN_SOCO), "name"));
        }
        return ret;
    }

    /**
     * Sections for the friends tab (R.array.talk_user_friend_section), which lists them without
     * headers: 0 (empty: favourites come first in 1), 1 all address-book friends (their phones
     * are checked with the server).
     */
    public ArrayList<ArrayList<User>> queryUsersAsFriend() {
        ArrayList<ArrayList<User>> ret = new ArrayList<ArrayList<User>>();
        ret.add(new ArrayList<User>());
        ret.add(queryUsers("fr_addr=1", null, "favorite DESC, name"));
        return ret;
    }

    /**
     * Sections for the users tab, listed without headers: 0 (empty: favourites come first in their
     * type's section), then one per type: 1 recommendees, 2 talk members, 3 added users.
     */
    public ArrayList<ArrayList<User>> queryRecommendees() {
        ArrayList<ArrayList<User>> ret = new ArrayList<ArrayList<User>>();
        ret.add(new ArrayList<User>());
        for (int type = 1; type <= 3; type++) {
            ret.add(queryUsers("type=? AND userid!=?", args(type, Constant.ADMIN_SOCO), "favorite DESC, name"));
        }
        return ret;
    }

    public int queryUserCountByFriends() {
        return (int) DatabaseUtils.queryNumEntries(getWritableDatabase(), USERS, "fr_addr=1");
    }

    public void deleteUserByUserid(String userid) {
        getWritableDatabase().delete(USERS, "userid=?", args(userid));
    }

    public void deleteUserByPhone(String phone) {
        getWritableDatabase().delete(USERS, "phone=?", args(phone));
    }

    /** userids: comma-separated. */
    public void deleteUserByUserids(String userids) {
        if (userids == null) {
            return;
        }
        for (String userid : userids.split(",")) {
            if (!userid.trim().isEmpty()) {
                deleteUserByUserid(userid.trim());
            }
        }
    }

    /** Before a contacts re-import: bare contacts are deleted, other users stop being address-book friends. */
    public void deleteUsersAsFriend() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(USERS, "fr_addr=1 AND type=0", null);
        ContentValues v = new ContentValues();
        v.put("fr_addr", 0);
        db.update(USERS, v, "fr_addr=1", null);
    }

    /** Address-book friends stay: they keep their contact's name and fr_addr. */
    public void deleteUsersByType(int type, int favorite) {
        getWritableDatabase().delete(USERS, "type=? AND favorite=? AND fr_addr=0", args(type, favorite));
    }

    /** userids of 13 characters starting with "KOR" become lower case in users, talks and join users. */
    public void updateUseridToLowerForKOR() {
        SQLiteDatabase db = getWritableDatabase();
        String kor = " WHERE substr(%1$s,1,3)='KOR' AND length(%1$s)=13";
        db.execSQL("UPDATE OR IGNORE users SET userid=lower(userid)" + String.format(kor, "userid"));
        db.execSQL("UPDATE talks SET str_id=lower(str_id)" + String.format(kor, "str_id"));
        db.execSQL("UPDATE OR IGNORE join_users SET userid=lower(userid)" + String.format(kor, "userid"));
    }

    //----------------------------------------------------------//
    // Threads
    //----------------------------------------------------------//
    public static class Thread {
        public long id = -1;        // server thread id, -1 until known
        public long clientId = -1;  // local row id
        public String last, recentTalk;
        public long date;
        public Integer isGroup, notify;
        // filled by the thread lists only
        public ArrayList<User> users;
        public String names;

        @Override
        public String toString() {
            return "Thread[" + id + ", " + clientId + ", " + last + "]";
        }
    }

    static ContentValues threadValues(Thread t) {
        ContentValues v = new ContentValues();
        if (t.last != null) {
            v.put("last", t.last);
        }
        if (t.date != 0) {
            v.put("date", t.date);
        }
        if (t.recentTalk != null) {
            v.put("recent_talk", t.recentTalk);
        }
        if (t.isGroup != null) {
            v.put("is_group", t.isGroup);
        }
        if (t.notify != null) {
            v.put("notify", t.notify);
        }
        return v;
    }

    static Thread genThread(Cursor c) {
        Thread t = new Thread();
        t.clientId = c.getLong(0);
        t.id = c.getLong(1);
        t.last = c.getString(2);
        t.date = c.getLong(3);
        t.recentTalk = c.getString(4);
        t.isGroup = c.getInt(5);
        t.notify = c.getInt(6);
        return t;
    }

    Thread queryThread(String where, String... args) {
        Cursor c = getWritableDatabase().query(THREADS, THREAD_COLS, where, args, null, null, "_id DESC", "1");
        Thread t = c.moveToFirst() ? genThread(c) : null;
        c.close();
        return t;
    }

    /** Returns the new local id (the thread's clientId). */
    public long insertThread(Thread t) {
        ContentValues v = threadValues(t);
        v.put("thread_id", t.id);
        return getWritableDatabase().insert(THREADS, null, v);
    }

    public Thread queryThreadById(long threadId) {
        return queryThread("thread_id=?", args(threadId));
    }

    public Thread queryThreadByClientId(long clientId) {
        return queryThread("_id=?", args(clientId));
    }

    /** Writes the set fields (not the ids); false when no thread has that server id. */
    public boolean updateThread(Thread t, long threadId) {
        ContentValues v = threadValues(t);
        return v.size() > 0 && getWritableDatabase().update(THREADS, v, "thread_id=?", args(threadId)) > 0;
    }

    /** Like updateThread, and also links the local thread to the server id t.id. */
    public boolean updateThreadByClientId(Thread t, long clientId) {
        ContentValues v = threadValues(t);
        v.put("thread_id", t.id);
        return getWritableDatabase().update(THREADS, v, "_id=?", args(clientId)) > 0;
    }

    public void updateThreadGroup(int isGroup, long threadId) {
        Thread t = new Thread();
        t.isGroup = isGroup;
        updateThread(t, threadId);
    }

    public boolean updateThreadRecentTalk(String recentTalk, long threadId) {
        Thread t = new Thread();
        t.recentTalk = recentTalk;
        return updateThread(t, threadId);
    }

    public boolean updateThreadRecentTalkByClientId(String recentTalk, long clientId) {
        ContentValues v = new ContentValues();
        v.put("recent_talk", recentTalk);
        return getWritableDatabase().update(THREADS, v, "_id=?", args(clientId)) > 0;
    }

    public void deleteThreadById(long threadId) {
        getWritableDatabase().delete(THREADS, "thread_id=?", args(threadId));
    }

    public void deleteThreadByClientId(long clientId) {
        getWritableDatabase().delete(THREADS, "_id=?", args(clientId));
    }

    /** The newest one-to-one thread that has userid as a member, or null. */
    Thread queryOneToOneThread(String userid) {
        Cursor c = getWritableDatabase().rawQuery("SELECT " + cols("t.", THREAD_COLS) + " FROM threads t"
                + " WHERE t.is_group=0 AND EXISTS (SELECT 1 FROM join_users j WHERE j.userid=?"
                + " AND ((t.thread_id!=-1 AND j.thread_id=t.thread_id) OR j.client_thread_id=t._id))"
                + " ORDER BY t.date DESC, t._id DESC LIMIT 1", args(userid));
        Thread t = c.moveToFirst() ? genThread(c) : null;
        c.close();
        return t;
    }

    /** The server id of the one-to-one thread with userid, or -1. */
    public long queryThreadIdByUserid(String userid) {
        Thread t = queryOneToOneThread(userid);
        return t == null ? -1 : t.id;
    }

    /** The local id of the one-to-one thread with userid, or -1. */
    public long queryClientThreadIdByUserid(String userid) {
        Thread t = queryOneToOneThread(userid);
        return t == null ? -1 : t.clientId;
    }

    /** Every thread, newest first, with its members and the names of the others. */
    public ArrayList<Thread> queryThreads(String sender) {
        return queryThreads(sender, true);
    }

    /** As queryThreads, without the admin thread and threads the admin is a member of. */
    public ArrayList<Thread> queryThreadsWithoutAdmin(String sender) {
        return queryThreads(sender, false);
    }

    ArrayList<Thread> queryThreads(String sender, boolean withAdmin) {
        ArrayList<Thread> ret = new ArrayList<Thread>();
        Cursor c = getWritableDatabase().query(THREADS, THREAD_COLS, null, null, null, null, "date DESC, _id DESC");
        while (c.moveToNext()) {
            Thread t = genThread(c);
            if (!withAdmin && t.id == Constant.ADMIN_TALK_THREAD_ID) {
                continue;
            }
            t.users = queryUsersByThreadId(t.id, t.clientId);
            boolean admin = false;
            StringBuilder names = new StringBuilder();
            for (User u : t.users) {
                admin |= Constant.ADMIN_SOCO.equals(u.userid);
                if (!u.userid.equals(sender)) {
                    if (names.length() > 0) {
                        names.append(", ");
                    }
                    names.append(displayName(u));
                }
            }
            if (!withAdmin && admin) {
                continue;
            }
            t.names = names.toString();
            ret.add(t);
        }
        c.close();
        return ret;
    }

    //----------------------------------------------------------//
    // Join users (the members of a thread)
    //----------------------------------------------------------//
    /** Returns the row id, or -1 when the same row is already stored. */
    public long insertTalkJoinUser(String userid, int chatType, long threadId) {
        return insertTalkJoinUserWithClientThreadId(userid, chatType, threadId, -1);
    }

    public long insertTalkJoinUserWithClientThreadId(String userid, int chatType, long threadId, long clientThreadId) {
        ContentValues v = new ContentValues();
        v.put("userid", userid);
        v.put("chat_type", chatType);
        v.put("thread_id", threadId);
        v.put("client_thread_id", clientThreadId);
        return getWritableDatabase().insertWithOnConflict(JOIN_USERS, null, v, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** False when userid is no member of the thread (callers then insert). */
    public boolean updateTalkJoinUserWithType(int chatType, String userid, long threadId) {
        ContentValues v = new ContentValues();
        v.put("chat_type", chatType);
        return getWritableDatabase().update(JOIN_USERS, v, "userid=? AND thread_id=?", args(userid, threadId)) > 0;
    }

    public void updateTalkJoinUserThreadIdByClientThreadId(long threadId, long clientThreadId) {
        ContentValues v = new ContentValues();
        v.put("thread_id", threadId);
        getWritableDatabase().updateWithOnConflict(JOIN_USERS, v, "client_thread_id=?", args(clientThreadId),
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void updateTalkJoinUserUseridByUserid(String newUserid, String oldUserid) {
        ContentValues v = new ContentValues();
        v.put("userid", newUserid);
        getWritableDatabase().updateWithOnConflict(JOIN_USERS, v, "userid=?", args(oldUserid),
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void deleteTalkJoinUserByThreadId(long threadId) {
        getWritableDatabase().delete(JOIN_USERS, "thread_id=?", args(threadId));
    }

    public void deleteTalkJoinUserByClientThreadId(long clientThreadId) {
        getWritableDatabase().delete(JOIN_USERS, "client_thread_id=?", args(clientThreadId));
    }

    public void deleteTalkJoinUserByUserid(long threadId, String userid) {
        getWritableDatabase().delete(JOIN_USERS, "thread_id=? AND userid=?", args(threadId, userid));
    }

    /**
     * "p.thread_id=? OR p.client_thread_id=?" for the ids that are not -1 (none: "0"), its arguments
     * added to args.
     */
    static String threadWhere(String p, long threadId, long clientThreadId, ArrayList<String> args) {
        ArrayList<String> where = new ArrayList<String>();
        if (threadId != -1) {
            where.add(p + "thread_id=?");
            args.add(String.valueOf(threadId));
        }
        if (clientThreadId != -1) {
            where.add(p + "client_thread_id=?");
            args.add(String.valueOf(clientThreadId));
        }
        return where.isEmpty() ? "0" : "(" + TextUtils.join(" OR ", where) + ")";
    }

    /**
     * The stored users that are members of the thread given by its server id or its local id (-1 for
     * none), each once, with chatType from the join row.
     */
    public ArrayList<User> queryUsersByThreadId(long threadId, long clientThreadId) {
        ArrayList<String> args = new ArrayList<String>();
        String where = threadWhere("j.", threadId, clientThreadId, args);
        return readUsers(getWritableDatabase().rawQuery("SELECT " + cols("u.", USER_COLS) + ", MAX(j.chat_type)"
                + " FROM users u JOIN join_users j ON u.userid=j.userid WHERE " + where
                + " GROUP BY u._id ORDER BY MIN(j._id)", args.toArray(new String[0])));
    }

    public ArrayList<User> queryUsersByClientThreadId(long clientThreadId) {
        return queryUsersByThreadId(-1, clientThreadId);
    }

    /** The display names (custom nick, else name) of the members other than sender, joined by ","; "" for none. */
    public String queryJoinedName(long threadId, String sender) {
        StringBuilder sb = new StringBuilder();
        for (User u : queryUsersByThreadId(threadId, -1)) {
            if (!u.userid.equals(sender)) {
                sb.append(sb.length() > 0 ? "," : "").append(displayName(u));
            }
        }
        return sb.toString();
    }

    /** The nicknames of the members other than oneself (type 4), joined by ","; "" for none. */
    public String queryJoinedNickname(long threadId) {
        StringBuilder sb = new StringBuilder();
        for (User u : queryUsersByThreadId(threadId, -1)) {
            if (u.type != 4) {
                sb.append(sb.length() > 0 ? "," : "").append(u.nickname);
            }
        }
        return sb.toString();
    }

    /** The display names of the stored users among userids (comma-separated), joined by ", ". */
    public String queryJoinedNameByUserids(long threadId, long clientThreadId, String userids) {
        StringBuilder sb = new StringBuilder();
        for (String userid : userids.split(",")) {
            User u = queryUserByUserid(userid.trim());
            if (u != null) {
                sb.append(sb.length() > 0 ? ", " : "").append(displayName(u));
            }
        }
        return sb.toString();
    }

    //----------------------------------------------------------//
    // Talks
    //----------------------------------------------------------//
    public static class Talk implements Parcelable {
        public long id;             // local row id
        public long serverId;       // -1 until sent
        public String strId, name, nickname, body, path;
        public long date;
        public int type;            // 1 text, 3 image, 4 video
        public int mode;            // 1 received, 2 sent, 3 system message
        public int status;          // 1 delivered, 2 pending, 3 failed
        public int nonReadCnt;
        public long threadId;       // server thread id, -1 for none
        public long clientThreadId; // local thread id

        public Talk() {
        }

        Talk(Parcel in) {
            id = in.readLong();
            serverId = in.readLong();
            strId = in.readString();
            name = in.readString();
            nickname = in.readString();
            body = in.readString();
            path = in.readString();
            date = in.readLong();
            type = in.readInt();
            mode = in.readInt();
            status = in.readInt();
            nonReadCnt = in.readInt();
            threadId = in.readLong();
            clientThreadId = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeLong(id);
            out.writeLong(serverId);
            out.writeString(strId);
            out.writeString(name);
            out.writeString(nickname);
            out.writeString(body);
            out.writeString(path);
            out.writeLong(date);
            out.writeInt(type);
            out.writeInt(mode);
            out.writeInt(status);
            out.writeInt(nonReadCnt);
            out.writeLong(threadId);
            out.writeLong(clientThreadId);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<Talk> CREATOR = new Parcelable.Creator<Talk>() {
            @Override
            public Talk createFromParcel(Parcel in) {
                return new Talk(in);
            }

            @Override
            public Talk[] newArray(int size) {
                return new Talk[size];
            }
        };

        @Override
        public String toString() {
            return "Talk[" + id + ", " + serverId + ", " + strId + ", " + body + "]";
        }
    }

    /** With all false, only the fields that are set (non-null, other than 0). */
    static ContentValues talkValues(Talk t, boolean all) {
        ContentValues v = new ContentValues();
        String[] names = {"str_id", "name", "nickname", "body", "path"};
        String[] texts = {t.strId, t.name, t.nickname, t.body, t.path};
        for (int i = 0; i < names.length; i++) {
            if (texts[i] != null) {
                v.put(names[i], texts[i]);
            }
        }
        String[] numNames = {"server_id", "date", "type", "mode", "status", "non_read_cnt", "thread_id", "client_thread_id"};
        long[] nums = {t.serverId, t.date, t.type, t.mode, t.status, t.nonReadCnt, t.threadId, t.clientThreadId};
        for (int i = 0; i < numNames.length; i++) {
            if (all || nums[i] != 0) {
                v.put(numNames[i], nums[i]);
            }
        }
        return v;
    }

    /** A talk from the current row of a talks cursor (TALK_COLS). */
    public static Talk genTalk(Cursor c) {
        Talk t = new Talk();
        t.id = c.getLong(0);
        t.serverId = c.getLong(1);
        t.strId = c.getString(2);
        t.name = c.getString(3);
        t.nickname = c.getString(4);
        t.body = c.getString(5);
        t.date = c.getLong(6);
        t.path = c.getString(7);
        t.type = c.getInt(8);
        t.mode = c.getInt(9);
        t.nonReadCnt = c.getInt(10);
        t.status = c.getInt(11);
        t.threadId = c.getLong(12);
        t.clientThreadId = c.getLong(13);
        return t;
    }

    /** Returns the new local id, or -1. */
    public long insertTalk(Talk t) {
        return getWritableDatabase().insert(TALKS, null, talkValues(t, true));
    }

    public long insertSystemMsg(String msg, long threadId, long clientThreadId) {
        return insertSystemMsg(msg, threadId, clientThreadId, System.currentTimeMillis());
    }

    /** A system message (mode 3) in the thread, dated date. */
    public long insertSystemMsg(String msg, long threadId, long clientThreadId, long date) {
        Talk t = new Talk();
        t.serverId = -1;
        t.strId = t.name = t.nickname = "";
        t.body = msg;
        t.date = date;
        t.type = 1;
        t.mode = 3;
        t.status = 1;
        t.threadId = threadId;
        t.clientThreadId = clientThreadId;
        return insertTalk(t);
    }

    /** Writes the set fields of t to the talk with local id id. */
    public boolean updateTalk(Talk t, long id) {
        ContentValues v = talkValues(t, false);
        return v.size() > 0 && getWritableDatabase().update(TALKS, v, "_id=?", args(id)) > 0;
    }

    public void updateTalkThreadIdByClientThreadId(long threadId, long clientThreadId) {
        ContentValues v = new ContentValues();
        v.put("thread_id", threadId);
        getWritableDatabase().update(TALKS, v, "client_thread_id=?", args(clientThreadId));
    }

    /** Points the talks whose file lies in the folder from at the same file in the folder to. */
    public void updateTalkPathFolder(String from, String to) {
        getWritableDatabase().execSQL("UPDATE talks SET path=? || substr(path, ?) WHERE substr(path, 1, ?)=?",
                new Object[]{to, from.length() + 1, from.length() + 1, from + "/"});
    }

    public void updateTalkUseridByUserid(String newUserid, String oldUserid) {
        ContentValues v = new ContentValues();
        v.put("str_id", newUserid);
        getWritableDatabase().update(TALKS, v, "str_id=?", args(oldUserid));
    }

    /** The newest limit talks of the thread, oldest first. */
    Cursor queryTalks(String where, long id, long limit) {
        return getWritableDatabase().rawQuery("SELECT * FROM (SELECT " + cols("", TALK_COLS) + " FROM talks WHERE "
                + where + " ORDER BY date DESC, _id DESC LIMIT ?) ORDER BY date, _id", args(id, limit));
    }

    public Cursor queryTalksByThreadId(long threadId, long limit) {
        return queryTalks("thread_id=?", threadId, limit);
    }

    public Cursor queryTalksByClientThreadId(long clientThreadId, long limit) {
        return queryTalks("client_thread_id=?", clientThreadId, limit);
    }

    /** For a chat with no thread yet: a talks cursor without rows. */
    public Cursor queryTalksByLast() {
        return getWritableDatabase().query(TALKS, TALK_COLS, "0", null, null, null, null);
    }

    /** Column 0: the paths of the images of every thread older than date. */
    public Cursor queryImagesAtOlder(long date) {
        return getWritableDatabase().query(TALKS, new String[]{"path"}, "type=3 AND path IS NOT NULL AND date<?",
                args(date), null, null, null);
    }

    Talk queryTalk(String where, String... args) {
        Cursor c = getWritableDatabase().query(TALKS, TALK_COLS, where, args, null, null, "date DESC, _id DESC", "1");
        Talk t = c.moveToFirst() ? genTalk(c) : null;
        c.close();
        return t;
    }

    /** The newest talk of the thread, or null. */
    public Talk queryTalkWhichLastInserted(long threadId) {
        return queryTalk("thread_id=?", args(threadId));
    }

    /** The newest stored talk of the thread with that server id, or null. */
    public Talk queryLastTalkByThreadIdAndServerId(long threadId, long serverId) {
        return queryTalk("thread_id=? AND server_id=?", args(threadId, serverId));
    }

    /** The distinct authors of the thread's talks (system messages have none). */
    public ArrayList<String> queryUseridFromTalk(long threadId, long clientThreadId) {
        ArrayList<String> ret = new ArrayList<String>(), args = new ArrayList<String>();
        String where = threadWhere("", threadId, clientThreadId, args);
        Cursor c = getWritableDatabase().query(true, TALKS, new String[]{"str_id"},
                where + " AND str_id IS NOT NULL AND str_id!=''", args.toArray(new String[0]), null, null, null, null);
        while (c.moveToNext()) {
            ret.add(c.getString(0));
        }
        c.close();
        return ret;
    }

    public void deleteTalkById(long id) {
        getWritableDatabase().delete(TALKS, "_id=?", args(id));
    }

    public void deleteTalksByIds(HashSet<Long> ids) {
        for (Long id : ids) {
            deleteTalkById(id);
        }
    }

    public void deleteTalksByThreadId(long threadId) {
        getWritableDatabase().delete(TALKS, "thread_id=?", args(threadId));
    }

    public void deleteTalksByClientThreadId(long clientThreadId) {
        getWritableDatabase().delete(TALKS, "client_thread_id=?", args(clientThreadId));
    }

    public void deleteTalkByServerIdAndThreadId(long serverId, long threadId) {
        getWritableDatabase().delete(TALKS, "server_id=? AND thread_id=?", args(serverId, threadId));
    }

    //----------------------------------------------------------//
    // Unread counts
    //----------------------------------------------------------//
    /**
     * The number of received talks not yet read, over all threads but the admin thread: reads are
     * never marked there (ThreadsTalkActivity skips it), so it would hold the count up for good.
     */
    public int queryNonReadCnt() {
        return (int) DatabaseUtils.queryNumEntries(getWritableDatabase(), TALKS, "mode=1 AND is_read=0 AND thread_id!=?",
                args(Constant.ADMIN_TALK_THREAD_ID));
    }

    /**
     * The talks with server ids lowId..highId were read by userid: their unread counts drop by one,
     * except for userid's own talks. With mine (userid is oneself), the received talks up to highId
     * are marked read.
     */
    public void decreaseTalkNonReadCnt(long lowId, long highId, long threadId, String userid, boolean mine) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE talks SET non_read_cnt=non_read_cnt-1 WHERE thread_id=? AND server_id BETWEEN ? AND ?"
                + " AND str_id!=? AND non_read_cnt>0", args(threadId, lowId, highId, userid));
        if (mine) {
            ContentValues v = new ContentValues();
            v.put("is_read", 1);
            db.update(TALKS, v, "thread_id=? AND mode=1 AND server_id<=?", args(threadId, highId));
        }
    }

    /** Another member's read receipt; as decreaseTalkNonReadCnt. */
    public void decreaseTalkNonReadCnt_new(long lowId, long highId, long threadId, String userid, boolean mine) {
        decreaseTalkNonReadCnt(lowId, highId, threadId, userid, mine);
    }

    /** A member left: the talks after lowId, which they had not read, count one reader fewer. */
    public void decreaseTalkNonReadCntOverLowId(long lowId, long threadId) {
        getWritableDatabase().execSQL("UPDATE talks SET non_read_cnt=non_read_cnt-1 WHERE thread_id=?"
                + " AND server_id>? AND non_read_cnt>0", args(threadId, lowId));
    }
}

/*
 * Shows one user's profile, passed as the Parcelable "user" extra, and offers actions on it:
 * toggle favorite, start a one-to-one talk, add the user to the local database, rename them, view
 * the full photo. Intent extras decide which controls appear: "addUser" shows only the add button;
 * otherwise chat is hidden for "hideChat", for type 0 or for users with installed 0;
 * "availChangeName" makes the name editable. Changes go through TalkDatabaseHelper, and after add
 * or rename the user is reloaded from the database so later actions use the stored record.
 */
package so1.sp.smartportal13.talk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quariren.lib.ImageLoaderTask;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.BaseActivity;
import so1.sp.smartportal13.Client;
import so1.sp.smartportal13.Constant;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.Utils;

public class DetailUserActivity extends BaseActivity implements View.OnClickListener {


    ImageView btnFavorite;
    TextView btnAddUser;
    TextView btnChat;
    TextView url;
    TalkDatabaseHelper dbHelper;
    TalkDatabaseHelper.User user;
    /**
     * The app user's own userid from settings, used as sender when starting a talk.
     */
    String sender;
    TextView txtName;
    int userType;
    /**
     * Request code for the rename screen, matched in onActivityResult.
     */
    static final int REQ_CHANGE_NAME = 1;

    /**
     * Sends through the default SmsManager with no sent or delivery intents, so no outcome is
     * reported back.
     */
    private void sendSMS(String phoneNumber, String message)
    {
        SmsManager sms = SmsManager.getDefault();

        sms.sendTextMessage(phoneNumber, null, message, null, null);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_detail_user);

        Intent i = getIntent();
        user = i.getParcelableExtra("user");
        boolean addUser = i.getBooleanExtra("addUser", false);
        userType = i.getIntExtra("userType", 0);

        btnAddUser = (TextView)findViewById(R.id.btn_add_user);
        txtName = (TextView)findViewById(R.id.name);
        btnFavorite = (ImageView)findViewById(R.id.btn_favorite);
        btnChat = (TextView)findViewById(R.id.btn_chat);

        if (i.getBooleanExtra("availChangeName", false)) {
            txtName.setOnClickListener(this);
            findViewById(R.id.img_write).setVisibility(View.VISIBLE);
            findViewById(R.id.img_write).setOnClickListener(this);
        }

        btnFavorite.setOnClickListener(this);
        btnChat.setOnClickListener(this);
        if (addUser) {  // 참고 직원 추가
            btnAddUser.setVisibility(View.VISIBLE);
            btnFavorite.setVisibility(View.GONE);
            btnChat.setVisibility(View.GONE);
            btnAddUser.setOnClickListener(this);
        } else {
            if (i.getBooleanExtra("hideChat", false) ||
                    user.type==0 ||
                    user.installed==0) {
                btnChat.setVisibility(View.GONE);
            }

            btnFavorite.setSelected(user.favorite==1);
        }

        dbHelper = TalkDatabaseHelper.getInstance(this);
        sender = AbSetting.getString(this, "userid");

        findViewById(R.id.btn_close).setOnClickListener(this);
        // set profile photo
        String profilePath = TalkActivity.getProfilePhotoPath(this, user.userid);
        ImageView profile = (ImageView)findViewById(R.id.profile_photo);
        // The placeholder is chosen from user.id, so a user without an id keeps the layout's
        // image.
        if (user.id!=null) {
            profile.setImageResource(Constant.noProfileImgs[(int)(user.id%Constant.noProfileImgs.length)]);
        }

        // The stored photo loads over the placeholder, and only then is the photo clickable to
        // open the full view.
        if (Utils.existFile(profilePath)) {
            // 프로필 이미지 상세 화면 보기
            findViewById(R.id.profile_photo).setOnClickListener(this);
            new ImageLoaderTask(profilePath, profile).execute("");
        }

        // set user nick
        String name;
        if (user.customNick==null||user.customNick.isEmpty()) {
            name = user.name;
        } else {
            name = user.customNick;
        }

        // nickname is null-checked here, so users passed in with no nickname still display.
        if (user.nickname!=null&&!user.nickname.isEmpty())
            name += "(" + user.nickname + ")";

        txtName.setText(name);

        // set site url
        url = (TextView)findViewById(R.id.url);
        // Without a siteid the url view keeps its layout text.
        if (user.siteid!=null)
            url.setText("https://" + user.siteid + ".so.vc");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_FIRST_USER from the rename screen counts. The user is then reloaded from the
        // database to pick up the new custom nick, shown with the nickname as in onCreate.
        if (requestCode == REQ_CHANGE_NAME && resultCode == RESULT_FIRST_USER) {
            user = dbHelper.queryUserById(user.id);
            String nickName;
            if (user.customNick==null || user.customNick.isEmpty()) {
                nickName = user.name;
            } else {
                nickName = user.customNick;
            }
            if (user.nickname!=null&&!user.nickname.isEmpty())
                nickName += "(" + user.nickname + ")";
            txtName.setText(nickName);
        }
    }

    @Override
    public void onSubmit(Client.Req req, Client.Res res) {
        super.onSubmit(req, res);

        if (res.err!=Client.ERR_SUCCESS) {
            return;
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_favorite:
                // update favorite
                boolean favorite = user.favorite!=1;
                user.favorite = favorite?1:0;
                btnFavorite.setSelected(favorite);
                dbHelper.setFavoriteById(user.id, favorite);
                Toast.makeText(DetailUserActivity.this,
                        favorite?R.string.reg_favorite_user:R.string.unreg_favorite_user,
                        Toast.LENGTH_SHORT).show();
                break;
            case R.id.btn_chat:     // TalkActivity 실행
                // Opens a one-to-one talk from sender to this user.
                TalkActivity.startOneTalk(this, dbHelper, sender, user.userid);
                break;

            case R.id.btn_add_user:
                // Only an id above 0 counts as inserted. The screen then switches to normal mode
                // with favorite shown, and chat unless normal mode hides it for this user.
                long userId = dbHelper.insertUser(user);
                Log.d("SmartPortal", "DetailUserActivity, add_user:" + userId);
                if (userId > 0) {
                    user = dbHelper.queryUserById(userId);
                    btnAddUser.setVisibility(View.GONE);

                    btnFavorite.setVisibility(View.VISIBLE);
                    btnChat.setVisibility(user.type==0 || user.installed==0 ? View.GONE : View.VISIBLE);
                }
                break;

            //닉네임 변경 클릭 시
            case R.id.img_write:
            case R.id.name:
                // The current user record goes to the rename screen; the outcome comes back
                // through onActivityResult with REQ_CHANGE_NAME.
                Intent i = new Intent(this, ChangeUserNameActivity.class);
                i.putExtra("user", user);
                startActivityForResult(i, REQ_CHANGE_NAME);
                break;

            //프로필 이미지 클릭 시
            case R.id.profile_photo:
                i = new Intent(this, PhotoFrameActivity.class);
                // The path is rebuilt from userid, the same way onCreate found the photo.
                i.putExtra("photoPath", TalkActivity.getProfilePhotoPath(this, user.userid));
                startActivity(i);   // PhotoFrameActivity
                break;
            case R.id.url:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the shown url text as a web address through ACTION_VIEW.
                intent.setData(Uri.parse(url.getText().toString()));
                startActivity(intent);
                break;

            case R.id.btn_close:
                finish();
                break;
        }
    }
}

package so1.sp.smartportal13.talk;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.BaseActivity;
import so1.sp.smartportal13.Client;
import so1.sp.smartportal13.R;

/**
 * The members who have not read one talk yet (extras userid: its author, threadId, talkId: its
 * server id), as the server counts them.
 */
public class NonReadUsersActivity extends BaseActivity implements View.OnClickListener {
    ArrayList<String> names = new ArrayList<String>();
    ArrayAdapter<String> adapter;
    TextView empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nonread_users);

        ((TextView) findViewById(R.id.str_id)).setText(R.string.talk_nonread_users_title);
        findViewById(R.id.btn_close).setOnClickListener(this);
        empty = (TextView) findViewById(R.id.text);

        adapter = new ArrayAdapter<String>(this, R.layout.talk_nonread_users_item, names);
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);

        Client.ReqGetNonReadUsers req = new Client.ReqGetNonReadUsers();
        req.sender = AbSetting.getString(this, "userid");
        req.userid = getIntent().getStringExtra("userid");
        req.threadId = getIntent().getLongExtra("threadId", -1);
        req.talkId = getIntent().getLongExtra("talkId", -1);
        startSubmit(req);
    }

    @Override
    public void onSubmit(Client.Req req, Client.Res res) {
        super.onSubmit(req, res);
        if (!(req instanceof Client.ReqGetNonReadUsers) || res.err != 0) {
            return;
        }
        // users: the comma-separated userids, shown by the name stored for each
        String users = ((Client.ResGetNonReadUsers) res).users;
        TalkDatabaseHelper dbHelper = TalkDatabaseHelper.getInstance(this);
        names.clear();
        if (users != null) {
            for (String userid : users.split(",")) {
                userid = userid.trim();
                if (userid.isEmpty()) {
                    continue;
                }
                TalkDatabaseHelper.User u = dbHelper.queryUserByUserid(userid);
                if (u == null) {
                    names.add(userid);
                } else if (u.customNick != null && !u.customNick.isEmpty()) {
                    names.add(u.customNick);
                } else {
                    names.add(u.name != null ? u.name : userid);
                }
            }
        }
        adapter.notifyDataSetChanged();
        empty.setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_close) {
            finish();
        }
    }
}

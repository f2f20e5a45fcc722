package so1.sp.smartportal13.talk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import so1.sp.smartportal13.R;

/**
 * Renames a user (extra user) as this phone shows them: the name is kept as the user's customNick
 * in the chat store, and an empty one shows the user's own name again. A saved name answers
 * RESULT_FIRST_USER.
 */
public class ChangeUserNameActivity extends Activity implements View.OnClickListener {
    TalkDatabaseHelper.User user;
    EditText inputName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_user_name);

        user = (TalkDatabaseHelper.User) getIntent().getParcelableExtra("user");
        inputName = (EditText) findViewById(R.id.input_name);
        if (user.customNick != null && !user.customNick.isEmpty()) {
            inputName.setText(user.customNick);
        } else {
            inputName.setText(user.name);
        }
        inputName.setSelection(inputName.length());

        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            String name = inputName.getText().toString().trim();
            // the user's own name is no nickname
            user.customNick = name.equals(user.name) ? "" : name;
            TalkDatabaseHelper.getInstance(this).updateUser(user, user.id);
            setResult(RESULT_FIRST_USER);
        }
        finish();
    }
}

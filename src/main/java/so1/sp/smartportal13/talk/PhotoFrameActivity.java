package so1.sp.smartportal13.talk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.quariren.lib.ImageLoaderTask;

import so1.sp.smartportal13.R;

/**
 * A user's profile photo (extra photoPath, a file path) over the whole screen; a tap closes it.
 */
public class PhotoFrameActivity extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_frame);

        ImageView photo = (ImageView) findViewById(R.id.photo);
        photo.setOnClickListener(this);
        new ImageLoaderTask(getIntent().getStringExtra("photoPath"), photo).execute("");
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}

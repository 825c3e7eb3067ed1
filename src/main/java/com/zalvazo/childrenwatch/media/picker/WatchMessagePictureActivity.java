/*
 * Opened through start with a ChatMessage extra. onCreate reads the extra back and gives up with a
 * toast when there is no picture source. Otherwise it lets ImageCacheLoader fill the image view at
 * screen size.
 */
package com.zalvazo.childrenwatch.media.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalvazo.childrenwatch.R;
import com.zalvazo.childrenwatch.bitmapCache.ImageCacheLoader;
import com.zalvazo.childrenwatch.net.ChatMessage;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.utils.StringUtils;

/**
 * A chat picture, full screen: the message's sourceUrl, a local path for the user's own pictures
 * and a URL for the others. A tap closes it.
 */
public class WatchMessagePictureActivity extends AppCompatActivity {

    public static void start(Context context, ChatMessage message) {
        Intent intent = new Intent(context, WatchMessagePictureActivity.class);
        intent.putExtra(AppUtils.CHAT_MESSAGE_KEY, message);
        // Starting an activity from a non-Activity context, such as a service or the application,
        // needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the status bar is hidden from the first layout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_watch_message_picture);
        ChatMessage message = (ChatMessage) getIntent().getSerializableExtra(AppUtils.CHAT_MESSAGE_KEY);
        // Also covers an intent sent without the extra; the activity then closes at once instead
        // of showing an empty view.
        if (message == null || StringUtils.isEmpty(message.getSourceUrl())) {
            // Uses the application context because this activity finishes right away.
            Toast.makeText(getApplicationContext(), R.string.message_picture_missing, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ImageView picture = (ImageView) findViewById(R.id.message_picture_view);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The screen's pixel width and height are passed as the wanted size for the loaded
        // picture.
        ImageCacheLoader.getInstance(getApplicationContext()).loadImage(message.getSourceUrl(), picture, metrics.widthPixels, metrics.heightPixels);
        picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

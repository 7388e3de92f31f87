/*
 * In onCreate, builds a VideoView with a MediaController attached, points it at the path from the
 * intent and starts playback at once.
 */
package hider.calculator.photovault;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the vault video named by the "videoPath" extra, with the standard playback controls.
 */
public class VideoViewNEWActivity extends Activity {
    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);
        videoView = (VideoView) findViewById(R.id.vvVideo);
        MediaController mediaController = new MediaController(this);
        // Anchoring to the video view places the controller's bar over it when the bar appears.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoPath(getIntent().getStringExtra("videoPath"));
        videoView.requestFocus();
        videoView.start();
    }
}

/*
 * Plays one YouTube video named by intent extras and reports the user's tutorial choice as sticky
 * EventBus events. onCreate reads the video id and two flags, starts player initialization with
 * the youtube_app_id key, and, unless instant play is set, shows a choice dialog at once.
 * onInitializationSuccess stores the player that the dialog buttons later use, attaches two
 * logging listeners, and cues or loads the video. The activity finishes when the video ends or
 * when the user picks an option other than watching.
 */
package com.pridara.pra_vender.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.events.TutorialNeverWatchVideoEvent;
import com.pridara.pra_vender.events.TutorialWatchLaterVideoEvent;
import com.pridara.pra_vender.events.TutorialWatchVideoEvent;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import org.greenrobot.eventbus.EventBus;

public class YoutubeVideoActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    /**
     * Request code passed to the library's error dialog for recoverable initialization failures.
     */
    private static final int RQS_ErrorDialog = 1;
    /**
     * Log tag built from the base class's canonical name and shared by both listener classes.
     */
    private static final String TAG = YouTubeBaseActivity.class.getCanonicalName();

    /**
     * Null until onInitializationSuccess runs.
     */
    private YouTubePlayer mYouTubePlayer;
    private YouTubePlayerView mYouTubePlayerView;
    private MyPlayerStateChangeListener myPlayerStateChangeListener;
    private MyPlaybackEventListener myPlaybackEventListener;
    /**
     * Filled in onCreate from intent extras that default to false, so they are non-null once
     * onCreate has run.
     */
    private Boolean mIsTwoOptionMenuDialog;
    private Boolean mVideoInstantPlay;
    /**
     * This activity, used by dialog handlers and the state listener to finish it.
     */
    private Activity mActivity;

    /**
     * Extra keys for the video id string, whether the dialog offers only two options, and whether
     * to play without asking.
     */
    public final static String VIDEO_URL_REQUEST = "video_url_request";
    public final static String VIDEO_TWO_OPTION_DIALOG = "video_two_option_dialog";
    public final static String VIDEO_INSTANT_PLAY = "video_instant_play";

    private String API_KEY;
    private String VIDEO_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube);

        mActivity = this;
        API_KEY = getResources().getString(R.string.youtube_app_id);
        // A missing extra leaves VIDEO_ID null, and it is passed unchanged to cueVideo and
        // loadVideo.
        VIDEO_ID = getIntent().getStringExtra(VIDEO_URL_REQUEST);
        mIsTwoOptionMenuDialog = getIntent().getBooleanExtra(VIDEO_TWO_OPTION_DIALOG, false);
        mVideoInstantPlay = getIntent().getBooleanExtra(VIDEO_INSTANT_PLAY, false);

        mYouTubePlayerView = (YouTubePlayerView) findViewById(R.id.youtube_view);
        // The result comes back through onInitializationSuccess or onInitializationFailure on this
        // activity.
        mYouTubePlayerView.initialize(API_KEY, this);

        //listeners para youtube
        myPlayerStateChangeListener = new MyPlayerStateChangeListener();
        myPlaybackEventListener = new MyPlaybackEventListener();

        // With instant play the dialog is skipped, and onInitializationSuccess starts playback
        // itself.
        if(!mVideoInstantPlay){
            createTutorialDialog();
        }
    }

    //dialog de escolha de acao dentro do video
    private void createTutorialDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        String title = mActivity.getResources().getString(R.string.tutorial_video_title);
        String message;

        // true gives the general message and two buttons; false gives the specific message and
        // adds the never-watch button below.
        if(mIsTwoOptionMenuDialog){
            message = mActivity.getResources().getString(R.string.tutorial_video_content);
        }else{
            message = mActivity.getResources().getString(R.string.tutorial_video_content_especific);
        }

        builder.setTitle(title);
        // The dialog can't be cancelled, so it only closes through a button and the event that
        // button posts.
        builder.setMessage(message)
                .setCancelable(false)
                .setNeutralButton(mActivity.getResources().getString(R.string.tutorial_video_neutral_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        try
                        {
                             // postSticky keeps the latest event of this type in EventBus, so a
                             // subscriber that registers later still receives it after this
                             // activity has closed.
                             EventBus.getDefault().postSticky(new TutorialWatchLaterVideoEvent());
                             mActivity.finish();
                        } catch (Exception e) {
                            // The catch still finishes the activity, so a failed post still closes
                            // the screen.
                            UtilCore.crashlyticsLogException(e);
                            if(mActivity != null){
                                mActivity.finish();
                            }
                        }
                    }
                })
                .setPositiveButton(mActivity.getResources().getString(R.string.tutorial_video_positive_button),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();

                                try
                                {
                                    // If initialization has not finished, mYouTubePlayer is still
                                    // null, so this throws and the catch logs and finishes;
                                    // otherwise playback starts and the activity stays open until
                                    // the video ends.
                                    mYouTubePlayer.loadVideo(VIDEO_ID);
                                    // Posted only if loadVideo returned without throwing.
                                    EventBus.getDefault().postSticky(new TutorialWatchVideoEvent());

                                } catch (Exception e) {
                                    UtilCore.crashlyticsLogException(e);
                                    if(mActivity != null){
                                        mActivity.finish();
                                    }
                                }
                            }
                        });

        // Added only when mIsTwoOptionMenuDialog is false.
        if (!mIsTwoOptionMenuDialog)
        {
            builder.setNegativeButton(mActivity.getResources().getString(R.string.tutorial_video_negative_button),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            try
                            {
                                 // Same post-then-finish pattern as the watch-later button, with
                                 // TutorialNeverWatchVideoEvent.
                                 EventBus.getDefault().postSticky(new TutorialNeverWatchVideoEvent());
                                 mActivity.finish();

                            } catch (Exception e) {
                                UtilCore.crashlyticsLogException(e);
                                if(mActivity != null){
                                    mActivity.finish();
                                }
                            }
                        }
                    });

        }
        try {
            // If the dialog can't be shown, the activity finishes rather than staying open with no
            // choice offered.
            builder.create().show();
        } catch (Exception e) {
            UtilCore.crashlyticsLogException(e);
            mActivity.finish();
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        // Recoverable errors show the library's dialog under RQS_ErrorDialog; others are only
        // logged, and the activity stays open without a player.
        if (result.isUserRecoverableError()) {
            result.getErrorDialog(this, RQS_ErrorDialog).show();
        } else {
            String errorMessage = "YouTubePlayer.onInitializationFailure(): " + result.toString();
            Log.e(TAG, errorMessage);
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {

        mYouTubePlayer = player;
        Log.i(TAG, "YouTubePlayer.onInitializationSuccess()");

        mYouTubePlayer.setPlayerStateChangeListener(myPlayerStateChangeListener);
        mYouTubePlayer.setPlaybackEventListener(myPlaybackEventListener);

        // A restored player is not cued again.
        if (!wasRestored) {
            player.cueVideo(VIDEO_ID);
        }

        // loadVideo starts playback, whereas cueVideo only prepares the video.
        if(mVideoInstantPlay){
            mYouTubePlayer.loadVideo(VIDEO_ID);
        }
    }


    /**
     * Logs each playback event and changes no state.
     */
    private final class MyPlaybackEventListener implements YouTubePlayer.PlaybackEventListener {

        private void updateLog(String prompt) {
            Log.i(TAG, "MyPlaybackEventListener" + "\n" + "-" + prompt + "\n\n=====");
        }
        @Override
        public void onBuffering(boolean isBuffering) {
            updateLog("onBuffering(): " + String.valueOf(isBuffering));
        }
        @Override
        public void onPaused() {
            updateLog("onPaused()");
        }
        @Override
        public void onPlaying() {
            updateLog("onPlaying()");
        }
        @Override
        public void onSeekTo(int newPositionMillis) {
            updateLog("onSeekTo(): " + String.valueOf(newPositionMillis));
        }
        @Override
        public void onStopped() {
            updateLog("onStopped()");
        }
    }

    /**
     * Logs player state changes; onVideoEnded also finishes the activity, which closes it after a
     * full viewing.
     */
    private final class MyPlayerStateChangeListener implements YouTubePlayer.PlayerStateChangeListener {
        private void updateLog(String prompt) {
            Log.i(TAG, "MyPlayerStateChangeListener" + "\n" + prompt + "\n\n=====");
        }
        @Override
        public void onAdStarted() {
            updateLog("onAdStarted()");
        }
        @Override
        public void onError(YouTubePlayer.ErrorReason reason) {
            updateLog("onError(): " + reason.toString());
        }
        @Override
        public void onLoaded(String videoId) {
            updateLog("onLoaded(): " + videoId);
        }
        @Override
        public void onLoading() {
            updateLog("onLoading()");
        }
        @Override
        public void onVideoEnded() {
            updateLog("onVideoEnded()");
            mActivity.finish();
        }
        @Override
        public void onVideoStarted() {
            updateLog("onVideoStarted()");
        }
    }

    @Override
    public void onBackPressed() {
        // Only default back handling runs, so leaving this way posts no tutorial event.
        super.onBackPressed();
    }
}

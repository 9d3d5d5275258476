/*
 * Plays back a host's recorded broadcast full screen and lets the viewer pause, share, exit, open
 * the host's profile and follow the host. onCreate gets the Host, builds the views through
 * initViews, then either reuses a saved playback URL or asks LiveApiClient for the record URL,
 * which loadRecordUrl hands to the video view. The host object is the shared state: the top-bar
 * follow button, the info dialog (built on first use) and HostInfoActivity all read or change its
 * follow flag and fan count, and onActivityResult swaps in the copy HostInfoActivity returns.
 * Every finish call hands the current host back to the caller with RESULT_OK, while onPause,
 * onResume and onDestroy pause, start and stop the player.
 */
package com.ixdelin.mobile.module.live.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.models.ShareContent;
import com.ixdelin.mobile.module.common.utils.CircleTransform;
import com.ixdelin.mobile.module.common.utils.UrlUtils;
import com.ixdelin.mobile.module.common.utils.LogUtil;
import com.ixdelin.mobile.module.common.utils.ShareUtils;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.api.LiveApiClient;
import com.ixdelin.mobile.module.live.models.Attention;
import com.ixdelin.mobile.module.live.models.Host;
import com.ixdelin.mobile.module.live.models.RecordUrl;
import com.ixdelin.mobile.module.live.widgets.PlaybackController;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.squareup.picasso.Picasso;

public class PlayBackActivity extends BaseActivity {

    private PLVideoTextureView videoTextureView;
    /**
     * Wraps the playback seek bar and time label from the layout and is attached to the video
     * view; it is shown once a video path has been set.
     */
    private PlaybackController mediaController;
    private ImageButton playPauseButton, shareButton, exitButton;
    private ImageView iconView;
    private TextView nameView;
    private TextView memberNoView;
    private TextView attentionView;

    /**
     * Null until the first share tap builds it; later taps reuse the same string.
     */
    private String shareUrl;
    private Host host;
    /**
     * Null until the record URL arrives or is restored; onSaveInstanceState stores it, so a
     * recreated activity with a non-null value skips the network request.
     */
    private String playbackUrl;

    private ImageView closeInfoView;
    private ImageView dialogIconView;
    private TextView dialogNameView;
    private TextView dialogAddressView;
    private TextView dialogFansView;
    private TextView dialogAttentionView;
    private TextView dialogDetailView;
    /**
     * Null until the first tap on the icon, name or viewer count builds it; the dialog view fields
     * below are assigned only then, so code outside the dialog checks infoDialog before touching
     * them.
     */
    private Dialog infoDialog;

    private void loadRecordUrl() {
        // Requests the record for host.getRecentRecordId(); on success the download URL is kept in
        // playbackUrl so it survives recreation, set as the video path, and the controller is
        // shown.
        LiveApiClient.getInstance().getRecordUrl(host.getRecentRecordId(), new LiveApiClient.ResultCallback<RecordUrl>() {
            @Override
            public void onSuccess(RecordUrl recordUrl) {
                playbackUrl = recordUrl.getDownloadUrl();
                videoTextureView.setVideoPath(playbackUrl);
                mediaController.show();
            }

            @Override
            public void onError(Throwable e) {
                // The null check keeps contains from being called on a missing message. A message
                // containing the code "40431" shows a message formatted with host.getLevels() and
                // closes the screen; any other failure only shows a toast and leaves the activity
                // open with nothing loaded.
                if (e.getMessage() != null && e.getMessage().contains("40431")){
                    LogUtil.showToast(PlayBackActivity.this, String.format(getString(R.string.mlive_room_privileges_exception), host.getLevels()));
                    finish();
                }else {
                    LogUtil.showToast(PlayBackActivity.this, R.string.mlive_get_record_url_failed);
                }
            }
        });
    }

    private void initViews() {
        videoTextureView = (PLVideoTextureView) findViewById(R.id.PLVideoTextureView);
        videoTextureView.setDisplayAspectRatio(2);
        mediaController = new PlaybackController((SeekBar) findViewById(R.id.mlive_playback_seekbar), (TextView) findViewById(R.id.mlive_playback_time));
        videoTextureView.setMediaController(mediaController);
        // Reaching the end of the recording shows a toast and closes the screen through the
        // overridden finish, so the host is still returned to the caller.
        videoTextureView.setOnCompletionListener(new PLMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(PLMediaPlayer plMediaPlayer) {
                LogUtil.log("=========onCompletion");
                LogUtil.showToast(PlayBackActivity.this,  R.string.mlive_room_exit_exception);
                finish();
            }
        });
        videoTextureView.setOnPreparedListener(new PLMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(PLMediaPlayer plMediaPlayer) {
                LogUtil.log("=========onPrepared");
            }
        });

        // Only logs the info codes; returning false leaves them unhandled.
        videoTextureView.setOnInfoListener(new PLMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(PLMediaPlayer plMediaPlayer, int what, int extra) {
                LogUtil.log("=========setOnInfoListener=====i:" + what + "=====i1" + extra);
                return false;
            }
        });
        videoTextureView.setOnVideoSizeChangedListener(new PLMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(PLMediaPlayer plMediaPlayer, int width, int height, int sarNum, int sarDen) {
                LogUtil.log("=========setOnVideoSizeChangedListener=====i:" + width + "=====i1" + height);
                // Wide video, for example 1280 by 720, switches the screen to landscape; the
                // orientation check avoids requesting it again once landscape is set. Tall or
                // square video leaves the orientation unchanged.
                if (width > height && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        });
        videoTextureView.setOnErrorListener(new PLMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(PLMediaPlayer plMediaPlayer, int errorCode) {
                // Any player error, whatever its code, shows the exit toast and closes the screen,
                // returning the host like every other exit.
                LogUtil.log("=========setOnErrorListener======i:" + errorCode);
                LogUtil.showToast(PlayBackActivity.this,  R.string.mlive_room_exit_exception);
                finish();
                return false;
            }
        });

        playPauseButton = (ImageButton) findViewById(R.id.mlive_playback_comment);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles on the player's current state, and the icon then shows the action the
                // next tap will take: the play icon while paused, the suspend icon while playing.
                if (videoTextureView.isPlaying()) {
                    videoTextureView.pause();
                    playPauseButton.setImageResource(R.drawable.ic_live_play);
                }else {
                    videoTextureView.start();
                    playPauseButton.setImageResource(R.drawable.ic_live_suspend);
                }
            }
        });

        shareButton = (ImageButton) findViewById(R.id.mlive_playback_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (shareUrl == null) {
                    // Built from the ShareUtils base URL plus "/live?id=" and the host's object
                    // id, e.g. base + "/live?id=" + objectId.
                    shareUrl = ShareUtils.getShareBaseUrl(PlayBackActivity.this) + "/live?id=" + host.getObjectId();
                }
                ShareUtils.share(PlayBackActivity.this,
                        new ShareContent.Builder()
                                .title(host.getRoomTitle())
                                .desc(host.getName())
                                .picUrl(host.getCover())
                                .shareUrl(shareUrl)
                                .build());
            }

        });

        exitButton = (ImageButton) findViewById(R.id.mlive_playback_exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        iconView = (ImageView) findViewById(R.id.mlive_playback_icon);
        // Loads the host icon resized to 26 by 26 and cropped to a circle, with ic_user both while
        // loading and on failure.
        Picasso.with(this).load(UrlUtils.getResizedUrl(this,
                host.getIcon(), 26, 26))
                .transform(new CircleTransform())
                .placeholder(R.drawable.ic_user)
                .error(R.drawable.ic_user)
                .into(iconView);

        nameView = (TextView) findViewById(R.id.mlive_playback_name);
        nameView.setText(host.getName());
        memberNoView = (TextView) findViewById(R.id.mlive_playback_member_no);
        // Shows the viewer count of the host's most recent record as a plain number.
        memberNoView.setText(String.valueOf(host.getRecentRecordViewerCount()));

        // One listener serves the icon, name and viewer count views, so all three open the same
        // dialog.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built only on the first tap; later taps reuse the dialog and its views and only
                // refresh the follow label further down.
                if (infoDialog == null){
                    infoDialog = new Dialog(PlayBackActivity.this, R.style.live_room_dialog);
                    infoDialog.setContentView(R.layout.mlive_dialog_live_info);

                    closeInfoView = (ImageView) infoDialog.findViewById(R.id.mlive_dialog_close_info);
                    closeInfoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            infoDialog.dismiss();
                        }
                    });
                    dialogIconView = (ImageView) infoDialog.findViewById(R.id.mlive_dialog_icon);
                    Picasso.with(PlayBackActivity.this).load(UrlUtils.getResizedUrl(PlayBackActivity.this,
                            host.getIcon(), 60, 60))
                            .transform(new CircleTransform())
                            .placeholder(R.drawable.ic_user)
                            .error(R.drawable.ic_user)
                            .into(dialogIconView);
                    dialogNameView = (TextView) infoDialog.findViewById(R.id.mlive_dialog_name);
                    dialogNameView.setText(host.getName());
                    dialogAddressView = (TextView) infoDialog.findViewById(R.id.mlive_dialog_address);
                    dialogAddressView.setText(host.getHometown());
                    dialogFansView = (TextView) infoDialog.findViewById(R.id.mlive_dialog_fans);
                    dialogFansView.setText(String.format(getString(R.string.mlive_room_fans), host.getFanCount()));
                    dialogAttentionView = (TextView) infoDialog.findViewById(R.id.mlive_dialog_attention);
                    dialogAttentionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Sends 0 to unfollow when the host is already followed and 1 to
                            // follow otherwise.
                            LiveApiClient.getInstance().updateAttention(
                                    host.getObjectId(), host.isCare() ? 0 : 1,
                                    new LiveApiClient.ResultCallback<Attention>() {
                                        @Override
                                        public void onSuccess(Attention attention) {

                                            // host.isCare() still holds the state from before the
                                            // request, because it is flipped only after this
                                            // block; true here means the user has just unfollowed,
                                            // so the top follow button reappears and the dialog
                                            // label changes accordingly.
                                            if (host.isCare()){
                                                attentionView.setVisibility(View.VISIBLE);
                                                dialogAttentionView.setText(getString(R.string.mlive_room_attention));
                                            }else {
                                                attentionView.setVisibility(View.GONE);
                                                dialogAttentionView.setText(getString(R.string.mlive_room_no_attention));
                                            }

                                            // The fan count is taken from the response's number
                                            // rather than adjusted locally, then the dialog's fans
                                            // line is redrawn with it.
                                            host.setFanCount(attention.getNumber());
                                            host.setCare(!host.isCare());
                                            dialogFansView.setText(String.format(getString(R.string.mlive_room_fans), host.getFanCount()));
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            LogUtil.showToast(PlayBackActivity.this, getString(R.string.mlive_room_attention_failed));
                                        }
                                    });
                        }
                    });
                    dialogDetailView = (TextView) infoDialog.findViewById(R.id.mlive_dialog_detail);
                    dialogDetailView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(PlayBackActivity.this, HostInfoActivity.class);
                            // Passes the current host under intent_key_host_info; request code 11
                            // is the one onActivityResult checks, and the dialog is dismissed so
                            // it is not showing when the user returns.
                            intent.putExtra("intent_key_host_info", host);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivityForResult(intent, 11);
                            infoDialog.dismiss();
                        }
                    });
                }

                // Reset on every open because the follow state may have changed through the top
                // button or HostInfoActivity since the dialog was last shown: followed shows the
                // no-attention text, otherwise the attention text.
                if (host.isCare()){
                    dialogAttentionView.setText(getString(R.string.mlive_room_no_attention));
                }else {
                    dialogAttentionView.setText(getString(R.string.mlive_room_attention));
                }

                infoDialog.show();
            }
        };

        iconView.setOnClickListener(clickListener);
        nameView.setOnClickListener(clickListener);
        memberNoView.setOnClickListener(clickListener);
        attentionView = (TextView) findViewById(R.id.mlive_playback_attetion);
        // The top follow button is hidden whenever the host is already followed.
        if (host.isCare()) attentionView.setVisibility(View.GONE);
        attentionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button only ever follows (always sends 1); it is hidden on success, so
                // unfollowing is possible only from the dialog.
                LiveApiClient.getInstance().updateAttention(host.getObjectId(), 1,
                        new LiveApiClient.ResultCallback<Attention>() {
                            @Override
                            public void onSuccess(Attention attention) {
                                host.setCare(true);
                                attentionView.setVisibility(View.GONE);
                                host.setFanCount(attention.getNumber());
                                // The dialog's fans line is updated only if the dialog has been
                                // built, since dialogFansView is null until then.
                                if (infoDialog != null)
                                    dialogFansView.setText(String.format(getString(R.string.mlive_room_fans), host.getFanCount()));
                            }

                            @Override
                            public void onError(Throwable e) {
                                LogUtil.showToast(PlayBackActivity.this,  getString(R.string.mlive_room_attention_failed));
                            }
                        });
            }
        });
    }

    @Override
    public void finish() {
        // Every exit path, including playback errors and completion, passes through here, so the
        // caller always gets the current host under intent_key_host_info with RESULT_OK and sees
        // any follow changes.
        setResult(Activity.RESULT_OK, new Intent()
                .putExtra("intent_key_host_info", host));
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 11) {
            // The host returned by HostInfoActivity replaces the local one, so follow changes made
            // there show up here. After a recreation the dialog is built anew from it when opened.
            host = (Host) data.getSerializableExtra("intent_key_host_info");
            // Syncs the screen with the returned follow state: the top button is hidden when
            // followed and shown otherwise, while the dialog label and fans line change only if
            // the dialog has already been built.
            if (host.isCare()) {
                attentionView.setVisibility(View.GONE);
                if (infoDialog != null) dialogAttentionView.setText(getString(R.string.mlive_room_no_attention));
            } else {
                attentionView.setVisibility(View.VISIBLE);
                if (infoDialog != null) dialogAttentionView.setText(getString(R.string.mlive_room_attention));
            }
            if (infoDialog != null) dialogFansView.setText(String.format(getString(R.string.mlive_room_fans), host.getFanCount()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, since Android rejects
        // window features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.mlive_activity_playback);
        // initViews reads host right away for the icon, name and viewer count, so host has to be
        // set before it runs: the saved one on recreation, else the intent's.
        host = (Host) (savedInstanceState != null ? savedInstanceState.getSerializable("mHost")
                : getIntent().getSerializableExtra("intent_key_host"));
        initViews();
        // On recreation the saved URL is used instead of fetching again; it is requested when
        // the activity was saved before loadRecordUrl returned.
        if (savedInstanceState != null && savedInstanceState.getString("mUrl") != null) {
            playbackUrl = savedInstanceState.getString("mUrl");
            videoTextureView.setVideoPath(playbackUrl);
            mediaController.show();
        }else {
            loadRecordUrl();
        }

        // Keeps the screen from turning off while this window is visible during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        // Stops playback before the activity is torn down, and dismisses the dialog so no window
        // stays attached to the destroyed activity.
        videoTextureView.stopPlayback();
        if (infoDialog != null) infoDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the video whenever the activity leaves the foreground.
        videoTextureView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate too, so start is called each time the activity comes to the
        // foreground, not only after a pause.
        videoTextureView.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the host and URL under the keys onCreate reads; a null URL, when the request had
        // not returned yet, makes onCreate fetch it again.
        outState.putSerializable("mHost", host);
        outState.putString("mUrl", playbackUrl);
    }
}

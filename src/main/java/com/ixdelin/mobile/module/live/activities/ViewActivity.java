/*
 * Plays a host's live stream full screen, lets the viewer follow the host or open a host info
 * dialog, and sends viewing analytics. onCreate takes the host from the intent, or fetches it by
 * id. It then calls loadRoomInfo, which enters the room and hands the result to playRoomStream;
 * that method starts the stream address or schedules refreshRunnable to re-enter the room every 30
 * seconds. The player listeners reconnect on some errors within a small retry budget, rotate to
 * landscape for wide video, and start one static background thread that reports the viewer online
 * every 10 seconds until onDestroy stops it. The host object is the shared state: following
 * changes update it, it comes back from HostInfoActivity, and finish returns it as the result.
 */
package com.ixdelin.mobile.module.live.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.maxleap.MLAnalytics2;
import com.ixdelin.mobile.module.common.RetrofitClient;
import com.ixdelin.mobile.module.common.analytics.AnalyticsHelper;
import com.ixdelin.mobile.module.common.utils.CircleTransform;
import com.ixdelin.mobile.module.common.utils.LogUtil;
import com.ixdelin.mobile.module.common.utils.UrlUtils;
import com.ixdelin.mobile.module.common.utils.UserSession;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.api.LiveApiClient;
import com.ixdelin.mobile.module.live.models.Attention;
import com.ixdelin.mobile.module.live.models.Host;
import com.ixdelin.mobile.module.live.models.RoomInfo;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

/**
 * Opened with a serializable host extra, or with an "id" string extra used to fetch the host; with
 * neither, it shows a toast and closes.
 */
public class ViewActivity extends BaseActivity {

    private PLVideoTextureView videoView;

    /**
     * Last video size the player reported, starting at 0. reportViewerSession runs before
     * initPlayer installs the size listener, so its first report sends videoSize as "0*0".
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Replaced when HostInfoActivity returns, changed by follow requests, and sent back to the
     * caller in finish.
     */
    private Host host;
    /**
     * Null until an enterRoom call succeeds; loadRoomInfo skips the request when it is already
     * set.
     */
    private RoomInfo roomInfo;

    private Handler handler;
    /**
     * Read once from UserSession in onCreate and passed to every enterRoom call.
     */
    private String userId, userName, sessionToken;

    private ImageButton exitButton;
    private ImageView hostIconView;
    private TextView hostNameView;
    private TextView attentionCountView;
    private TextView attentionButton;

    /**
     * Built on the first showHostInfoDialog call and reused after that; updateAttentionState
     * checks it for null before touching the dialog views.
     */
    private Dialog hostInfoDialog;
    private ImageView dialogCloseView;
    private ImageView dialogIconView;
    private TextView dialogNameView;
    private TextView dialogAddressView;
    private TextView dialogFansView;
    private TextView dialogAttentionView;
    private TextView dialogDetailView;
    /**
     * One listener shared by the top-bar follow button and the dialog's follow label, so both send
     * the same request.
     */
    private View.OnClickListener attentionClickListener;

    /**
     * Static and volatile because the UI thread writes it in onDestroy and the reporter thread
     * reads it in its loop.
     */
    private static volatile boolean onlineStopped = false;
    /**
     * Static, so at most one reporter runs across instances; the size listener starts a thread
     * only while this is null.
     */
    private static Thread onlineThread;

    private View userInfoArea;

    // Reloads the room info every 30 seconds until a stream address is available
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself for as long as no stream address is known. onDestroy
            // removes it.
            refreshRoomInfo();
            if (roomInfo == null || TextUtils.isEmpty(roomInfo.getRtmp())) {
                handler.postDelayed(this, 30 * 1000);
            }
        }
    };

    /**
     * Sends one ViewerOpenSessionEvent built from host, user and video fields. loadRoomInfo calls
     * it only when it has to request room info.
     */
    private void reportViewerSession() {
        Map<String, Object> params = new HashMap<>();
        params.put("hostId", host.getObjectId());
        params.put("userId", userId);
        params.put("hostName", host.getName());
        params.put("roomTitle", host.getRoomTitle());
        params.put("userName", userName);
        params.put("videoResolution", host.getPlayRate());
        params.put("videoWidth", videoWidth);
        params.put("videoHeight", videoHeight);
        params.put("videoSize", videoWidth + "*" + videoHeight);
        params.put("referer", "App");

        AnalyticsHelper.trackEvent(ViewActivity.this, "ViewerOpenSessionEvent", params);
    }

    /**
     * Counts reconnect attempts since the last successful prepare. Trace: an error at count 0
     * retries and sets it to 1, the next one sets it to 2, and a third reconnectable error closes
     * the activity.
     */
    private int errorRetryCount = 0;

    /**
     * Must run after host and the user fields are set. Both onCreate paths call it before
     * initPlayer.
     */
    private void loadRoomInfo() {
        if (roomInfo != null) {
            playRoomStream();
        } else {
            reportViewerSession();
            LiveApiClient.getInstance().enterRoom(host.getRoomId(), host.getObjectId(), userId, userName, sessionToken, new LiveApiClient.ResultCallback<RoomInfo>() {
                @Override
                public void onSuccess(RoomInfo result) {
                    roomInfo = result;
                    playRoomStream();
                }

                @Override
                public void onError(Throwable e) {
                    // A message containing "40415" is ignored here, so the activity stays open
                    // with nothing playing. "40431" and "46000" show their own toasts and close
                    // the activity; any other error only shows a toast.
                    if (!e.getMessage().contains("40415")) {
                        if (e.getMessage().contains("40431")) {
                            // The privileges message is formatted with the host's levels value.
                            LogUtil.showToast(ViewActivity.this, String.format(ViewActivity.this.getString(R.string.mlive_room_privileges_exception), host.getLevels()));
                            finish();
                        } else if (e.getMessage().contains("46000")) {
                            LogUtil.showToast(ViewActivity.this, ViewActivity.this.getString(R.string.mlive_room_enter_exception));
                            finish();
                        } else
                            LogUtil.showToast(ViewActivity.this, R.string.mlive_room_toast_get_live_info_error);
                    }
                }
            });
        }
    }

    /**
     * Needs roomInfo to be non-null. It is called after enterRoom succeeds, from the info
     * listener, and on each error retry.
     */
    private void playRoomStream() {
        // With an empty RTMP address nothing is played yet: the room is not live, so the room
        // info is reloaded until it is.
        if (!TextUtils.isEmpty(roomInfo.getRtmp())) {
            videoView.setVideoPath(roomInfo.getRtmp());
            videoView.start();
        } else {
            handler.postDelayed(refreshRunnable, 30 * 1000);
        }
    }

    /**
     * Wires the player listeners and the top-bar views. It reads host, so it runs only once host
     * is known.
     */
    private void initPlayer() {
        videoView.setDisplayAspectRatio(2);

        videoView.setOnCompletionListener(new PLMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(PLMediaPlayer plMediaPlayer) {
                LogUtil.log("=========onCompletion");
                MLAnalytics2.logEvent("android_complete");
                // When a prevue is available, the same source is restarted. Otherwise the path is
                // set again to the stream address, or to an empty string when there is none.
                if (host.isPrevueAvailable()) {
                    videoView.start();
                } else {
                    if (TextUtils.isEmpty(roomInfo.getRtmp())) {
                        videoView.setVideoPath("");
                    } else {
                        videoView.setVideoPath(roomInfo.getRtmp());
                    }
                }
            }
        });
        videoView.setOnPreparedListener(new PLMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(PLMediaPlayer plMediaPlayer) {
                LogUtil.log("=========onPrepared");
                // A successful prepare restores the full retry budget, so each new connection gets
                // two reconnects.
                errorRetryCount = 0;
            }
        });
        videoView.setOnInfoListener(new PLMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(PLMediaPlayer plMediaPlayer, int what, int extra) {
                LogUtil.log("=========setOnInfoListener=====i:" + what + "=====i1" + extra);
                // For info codes 702 and 1, the code is logged as an analytics event and
                // playRoomStream runs again, which restarts the address or schedules a refresh.
                if (what == 702 || what == 1) {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("info_code", what);
                    MLAnalytics2.logEvent("android_info", params);
                    playRoomStream();
                }
                // Returns false for every code.
                return false;
            }
        });
        videoView.setOnVideoSizeChangedListener(new PLMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(PLMediaPlayer plMediaPlayer, int width, int height, int sarNum, int sarDen) {
                LogUtil.log("=========setOnVideoSizeChangedListener=====i:" + width + "=====i1" + height);
                // A repeated report of the same size is ignored, so orientation and online
                // reporting react only to real changes.
                if (videoWidth != width || videoHeight != height) {
                    videoWidth = width;
                    videoHeight = height;
                    // Landscape video shown in portrait: switch to landscape
                    if (videoWidth > videoHeight && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        // Online reporting starts only when the room has no prevue URL, and only
                        // on this branch: the video is not wider than high, or the screen is
                        // already not portrait.
                        if (TextUtils.isEmpty(roomInfo.getPrevueUrl())) {
                            final Map<String, Object> params = new HashMap<>();
                            params.put("hostId", host.getObjectId());
                            params.put("userId", userId);
                            params.put("hostName", host.getName());
                            params.put("roomTitle", host.getRoomTitle());
                            params.put("userName", userName);
                            params.put("videoResolution", host.getPlayRate());
                            // scapeType is "1" when width <= height and "0" otherwise; for
                            // example, 720x1280 gives "1" and 1280x720 gives "0".
                            params.put("scapeType", String.valueOf(videoWidth <= videoHeight ? 1 : 0));
                            params.put("videoWidth", videoWidth);
                            params.put("videoHeight", videoHeight);
                            params.put("videoSize", videoWidth + "*" + videoHeight);
                            // The params map is captured once, so every later report repeats the
                            // size from the change that started the thread.
                            if (onlineThread == null) {
                                // Reports the viewer as online every 10 seconds until stopped
                                onlineThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // onDestroy sets the flag and wakes the sleep, so at most
                                        // one more report goes out, right away. It then clears the
                                        // flag itself, so the static flag starts out false for the
                                        // next run.
                                        while (!onlineStopped) {
                                            // Any exception, including the interrupt sent from
                                            // onDestroy, is swallowed, and the loop then checks
                                            // the flag again.
                                            try {
                                                AnalyticsHelper.trackEvent(ViewActivity.this, "ViewerOnlineEvent", params);
                                                Thread.sleep(10000);
                                            } catch (Exception e) {
                                            }
                                        }
                                        onlineStopped = false;
                                    }
                                });
                                onlineThread.start();
                            }
                        }
                    }
                }
            }
        });
        videoView.setOnErrorListener(new PLMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(PLMediaPlayer plMediaPlayer, int errorCode) {
                LogUtil.log("=========setOnErrorListener======i:" + errorCode);
                // The switch only logs and sorts codes. -110, -11, -5, -2001, -2002, -2003 and -1
                // ask for a reconnect; every other code, known or unknown, closes the activity.
                boolean isNeedReconnect = false;
                HashMap<String, Object> params = new HashMap<>();
                params.put("info_code", errorCode);
                MLAnalytics2.logEvent("android_error", params);
                switch (errorCode) {
                    case -2:
                        LogUtil.log("Invalid URL !");
                        break;
                    case -875574520:
                        LogUtil.log("404 resource not found !");
                        break;
                    case -111:
                        LogUtil.log("Connection refused !");
                        break;
                    case -110:
                        LogUtil.log("Connection timeout !");
                        isNeedReconnect = true;
                        break;
                    case -541478725:
                        LogUtil.log("Empty playlist !");
                        break;
                    case -11:
                        LogUtil.log("Stream disconnected !");
                        isNeedReconnect = true;
                        break;
                    case -5:
                        LogUtil.log("Network IO Error !");
                        isNeedReconnect = true;
                        break;
                    case -825242872:
                        LogUtil.log("Unauthorized Error !");
                        break;
                    case -2001:
                        LogUtil.log("Prepare timeout !");
                        isNeedReconnect = true;
                        break;
                    case -2002:
                        LogUtil.log("Read frame timeout !");
                        isNeedReconnect = true;
                        break;
                    case -2003:
                    case -1:
                        isNeedReconnect = true;
                        break;
                    default:
                        LogUtil.log("unknown error !");
                        break;
                }
                if (isNeedReconnect) {
                    // Reconnectable errors retry through playRoomStream while the count is below
                    // 2. After that, a toast is shown and the activity closes.
                    if (errorRetryCount >= 2) {
                        LogUtil.showToast(ViewActivity.this, R.string.mlive_room_exit_exception);
                        finish();
                    } else {
                        errorRetryCount++;
                        playRoomStream();
                    }
                } else {
                    finish();
                }
                // Returns false on every path.
                return false;
            }
        });

        // Exit goes through the overridden finish, so the host is returned as the result.
        exitButton = (ImageButton) findViewById(R.id.mlive_room_exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        hostIconView = (ImageView) findViewById(R.id.mlive_room_icon);
        // The icon is requested resized to 26x26 and cropped to a circle, with ic_user shown while
        // loading and on failure.
        Picasso.with(this).load(UrlUtils.getResizedUrl(this, host.getIcon(), 26, 26))
                .transform(new CircleTransform()).placeholder(R.drawable.ic_user).error(R.drawable.ic_user).into(hostIconView);

        hostNameView = (TextView) findViewById(R.id.mlive_room_name);
        hostNameView.setText(host.getName());

        attentionCountView = (TextView) findViewById(R.id.mlive_room_attention_no);

        // Tapping the icon, the name or the count opens the host info dialog.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHostInfoDialog();
            }
        };
        hostIconView.setOnClickListener(clickListener);
        hostNameView.setOnClickListener(clickListener);
        attentionCountView.setOnClickListener(clickListener);

        attentionButton = (TextView) findViewById(R.id.mlive_room_attetion);
        attentionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends 0 when the viewer already follows the host and 1 when not. On success the
                // local flag flips, the fan count is taken from the response, and both the button
                // and the dialog refresh. On failure only a toast is shown and the state stays as
                // it was.
                LiveApiClient.getInstance().updateAttention(host.getObjectId(), host.isCare() ? 0 : 1, new LiveApiClient.ResultCallback<Attention>() {
                    @Override
                    public void onSuccess(Attention result) {
                        host.setCare(!host.isCare());
                        host.setFanCount(result.getNumber());
                        updateAttentionState();
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.showToast(ViewActivity.this, getString(R.string.mlive_room_attention_failed));
                    }
                });
            }
        };
        attentionButton.setOnClickListener(attentionClickListener);

        // Sets the initial button visibility from host.isCare before the info area is shown.
        updateAttentionState();

        userInfoArea = findViewById(R.id.mlive_room_user_info_area);
        userInfoArea.setVisibility(View.VISIBLE);
    }

    /**
     * Enters the room again for refreshRunnable. Unlike loadRoomInfo, a "40415" error here stops
     * playback instead of being ignored.
     */
    private void refreshRoomInfo() {
        LiveApiClient.getInstance().enterRoom(host.getRoomId(), host.getObjectId(), userId, userName, sessionToken, new LiveApiClient.ResultCallback<RoomInfo>() {
            @Override
            public void onSuccess(RoomInfo result) {
                roomInfo = result;
                // The path is set even when the new address is empty; start is called only if the
                // player is not already playing.
                videoView.setVideoPath(roomInfo.getRtmp());
                if (!videoView.isPlaying()) {
                    videoView.start();
                }
            }

            @Override
            public void onError(Throwable e) {
                if (e.getMessage().contains("40415")) {
                    videoView.stopPlayback();
                } else if (e.getMessage().contains("40431")) {
                    LogUtil.showToast(ViewActivity.this, String.format(ViewActivity.this.getString(R.string.mlive_room_privileges_exception), host.getLevels()));
                    finish();
                } else if (e.getMessage().contains("46000")) {
                    LogUtil.showToast(ViewActivity.this, ViewActivity.this.getString(R.string.mlive_room_enter_exception));
                    finish();
                } else
                    LogUtil.showToast(ViewActivity.this, R.string.mlive_room_toast_get_live_info_error);
            }
        });
    }

    /**
     * Hides the follow button while the viewer follows the host. The dialog's label and fan text
     * change only after the dialog exists.
     */
    private void updateAttentionState() {
        // 更新弹出框状态
        if (hostInfoDialog != null) {
            if (host.isCare()) {
                dialogAttentionView.setText(getString(R.string.mlive_room_no_attention));
            } else {
                dialogAttentionView.setText(getString(R.string.mlive_room_attention));
            }
            dialogFansView.setText(String.format(getString(R.string.mlive_room_fans), host.getFanCount()));
        }

        if (host.isCare()) {
            attentionButton.setVisibility(View.GONE);
        } else {
            attentionButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog is built once. Icon, name, address and fan count are filled in from host at that
     * moment, and only the follow label is set again on each show.
     */
    private void showHostInfoDialog() {
        if (hostInfoDialog == null) {
            hostInfoDialog = new Dialog(this, R.style.live_room_dialog);
            hostInfoDialog.setContentView(R.layout.mlive_dialog_live_info);

            dialogCloseView = (ImageView) hostInfoDialog.findViewById(R.id.mlive_dialog_close_info);
            dialogCloseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hostInfoDialog.dismiss();
                }
            });

            dialogIconView = (ImageView) hostInfoDialog.findViewById(R.id.mlive_dialog_icon);
            Picasso.with(this).load(UrlUtils.getResizedUrl(this, host.getIcon(), 60, 60))
                    .transform(new CircleTransform()).placeholder(R.drawable.ic_user).error(R.drawable.ic_user).into(dialogIconView);

            dialogNameView = (TextView) hostInfoDialog.findViewById(R.id.mlive_dialog_name);
            dialogNameView.setText(host.getName());

            dialogAddressView = (TextView) hostInfoDialog.findViewById(R.id.mlive_dialog_address);
            dialogAddressView.setText(host.getHometown());

            dialogFansView = (TextView) hostInfoDialog.findViewById(R.id.mlive_dialog_fans);
            dialogFansView.setText(String.format(getString(R.string.mlive_room_fans), host.getFanCount()));

            dialogAttentionView = (TextView) hostInfoDialog.findViewById(R.id.mlive_dialog_attention);
            // Reuses the shared listener, so following from the dialog also updates the top-bar
            // button through updateAttentionState.
            dialogAttentionView.setOnClickListener(attentionClickListener);

            dialogDetailView = (TextView) hostInfoDialog.findViewById(R.id.mlive_dialog_detail);
            dialogDetailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ViewActivity.this, HostInfoActivity.class);
                    intent.putExtra("intent_key_host_info", host); // 传递主播信息
                    // Request code 11 is the one onActivityResult checks before taking the
                    // returned host.
                    startActivityForResult(intent, 11);
                    hostInfoDialog.dismiss();
                }
            });

            hostInfoDialog.findViewById(R.id.mlive_dialog_report).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ViewActivity.this, ReportActivity.class);
                    // The report screen gets the host's sys user id, not the object id used
                    // elsewhere.
                    intent.putExtra("host_id", host.getSysUserId());
                    startActivity(intent);
                    hostInfoDialog.dismiss();
                }
            });
        }
        // 更新关注显示
        if (host.isCare()) {
            dialogAttentionView.setText(getString(R.string.mlive_room_no_attention));
        } else {
            dialogAttentionView.setText(getString(R.string.mlive_room_attention));
        }
        hostInfoDialog.show();
    }

    @Override
    public void finish() {
        setResult(RESULT_OK, new Intent().putExtra("intent_key_host_info", host));
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 11 replaces host, and then the follow views are refreshed
        // from it.
        if (resultCode == RESULT_OK && requestCode == 11) {
            host = (Host) data.getSerializableExtra("intent_key_host_info");
            updateAttentionState();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.mlive_activity_view);

        // On a fresh instance host is still null here, so the extra is read.
        if (host == null)
            host = (Host) getIntent().getSerializableExtra("intent_key_host");

        userId = UserSession.getInstance().getUserId(this);
        userName = UserSession.getInstance().getUserName(this);
        sessionToken = UserSession.getInstance().getSessionToken(this);

        videoView = (PLVideoTextureView) findViewById(R.id.PLVideoTextureView);

        // The room request is started before the player listeners are installed, so the size
        // listener cannot have fired by the time reportViewerSession runs.
        if (host != null) {
            loadRoomInfo();
            initPlayer();
        } else {
            // Fallback path: the first result of the id lookup becomes the host. An empty or
            // failed lookup closes the activity with a toast.
            String hostId = getIntent().getStringExtra("id");
            if (!TextUtils.isEmpty(hostId))
                LiveApiClient.getInstance().getHostById(hostId, new LiveApiClient.ResultCallback<MaxResponse<Host>>() {
                    @Override
                    public void onSuccess(MaxResponse<Host> result) {
                        if (result == null || result.getResults() == null || result.getResults().size() <= 0) {
                            LogUtil.showToast(ViewActivity.this, R.string.mlive_room_exit_exception);
                            finish();
                        } else {
                            host = result.getResults().get(0);
                            loadRoomInfo();
                            initPlayer();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.showToast(ViewActivity.this, R.string.mlive_room_exit_exception);
                        finish();
                    }

                });
            else {
                LogUtil.showToast(ViewActivity.this, R.string.mlive_room_exit_exception);
                finish();
            }
        }
        // Keeps the screen on for the whole time the activity is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The online-report thread is flagged to stop and woken, not joined; the next room
        // starts its own.
        videoView.stopPlayback();
        // Also releases the shared RetrofitClient when the activity is destroyed.
        RetrofitClient.getInstance().release();
        if (onlineThread != null) {
            onlineStopped = true;
            onlineThread.interrupt();
            onlineThread = null;
        }
        // Cancels any pending refresh so no enterRoom call is made after destroy.
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the player while the activity is in the background; onResume starts it again.
        videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.start();
    }
}

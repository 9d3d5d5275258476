/*
 * Drives a live-room viewer screen that plays a host's stream or preview, shows room chat, bullet
 * comments and gift notices, and lets the viewer chat, follow, share and send gifts. onCreate gets
 * a Host from saved state, the intent or a lookup by id, then starts several flows in parallel:
 * loadRoomInfo enters the room and calls startPlayback; loginIm logs into MLParrot and joinImRoom
 * registers the message handlers; setupVideoPlayer builds the views, lists and adapters; the
 * remaining init calls set up the shortcut, the chat dialog and the gift list. The roomJoined,
 * roomInfo and enterMessageSent fields let whichever of the IM join and the enterRoom response
 * finishes last send the single enterRoom system message. allScreen decides which comment list,
 * zoom button and panels are shown and whether gift animations run. It is saved across recreation
 * together with host, roomInfo, comments and the seek position. onDestroy sends leaveRoom and
 * calls exitRoom only on a normal exit.
 */
package com.ixdelin.mobile.module.live.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.maxleap.MLAnalytics2;
import com.maxleap.MLInstallation;
import com.maxleap.im.DataHandler;
import com.maxleap.im.IMSocketService;
import com.maxleap.im.MLParrot;
import com.maxleap.im.ParrotException;
import com.maxleap.im.SimpleDataHandler;
import com.maxleap.im.entity.Message;
import com.maxleap.im.entity.MessageBuilder;
import com.ixdelin.mobile.module.common.adapter.GridPagerAdapter;
import com.ixdelin.mobile.module.common.activities.WebViewActivity;
import com.ixdelin.mobile.module.common.api.CommonApi;
import com.ixdelin.mobile.module.common.analytics.AnalyticsHelper;
import com.ixdelin.mobile.module.common.utils.AppLinkUtils;
import com.ixdelin.mobile.module.common.utils.CircleTransform;
import com.ixdelin.mobile.module.common.utils.EmojiUtils;
import com.ixdelin.mobile.module.common.utils.IntegralUtils;
import com.ixdelin.mobile.module.common.utils.NavigationHelper;
import com.ixdelin.mobile.module.common.utils.LogUtil;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.ShareUtils;
import com.ixdelin.mobile.module.common.utils.SharedPreferencesUtils;
import com.ixdelin.mobile.module.common.utils.UrlUtils;
import com.ixdelin.mobile.module.common.models.Gift;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.models.ShareContent;
import com.ixdelin.mobile.module.common.widget.Indicator;
import com.ixdelin.mobile.module.common.widget.ViewUtils;
import com.ixdelin.mobile.module.live.adapter.CommentAdapter;
import com.ixdelin.mobile.module.live.adapter.GiftAdapter;
import com.ixdelin.mobile.module.live.adapter.LivePagerAdapter;
import com.ixdelin.mobile.module.live.adapter.RoomMemberAdapter;
import com.ixdelin.mobile.module.live.utils.GiftImageCache;
import com.ixdelin.mobile.module.live.models.Advert;
import com.ixdelin.mobile.module.live.models.Attention;
import com.ixdelin.mobile.module.live.models.Comment;
import com.ixdelin.mobile.module.live.models.Host;
import com.ixdelin.mobile.module.live.models.JudgeComment;
import com.ixdelin.mobile.module.live.models.RoomInfo;
import com.ixdelin.mobile.module.live.models.RoomMember;
import com.ixdelin.mobile.module.live.models.ShortCut;
import com.ixdelin.mobile.module.live.widgets.ChatInputDialog;
import com.ixdelin.mobile.module.live.widgets.GiftFrameLayout;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.model.android.SpannedCacheStuffer;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.ui.widget.DanmakuView;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import com.ixdelin.mobile.module.live.api.LiveApiClient;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.common.multi_image_selector.utils.DurationFormatter;
import com.ixdelin.mobile.module.common.utils.UserSession;
import com.ixdelin.mobile.module.common.adapter.EmojiGridAdapter;
import com.ixdelin.mobile.module.common.RetrofitClient;

/**
 * The screen is opened with a serialized Host under INTENT_KEY_HOST or with a host id under the
 * "id" extra. Without either it shows a toast and finishes. finish() always hands the current Host
 * back as the result.
 */
public class RoomActivity extends BaseActivity {

    /**
     * Bundle key under which onSaveInstanceState stores the player's position; onCreate reads it
     * back into seekTime, and the preview video seeks to it after a rotation.
     */
    private static final String INTENT_KEY_SEEK_TIME = "seekTime";
    /**
     * Set when the server or a forbidDance system message removes this viewer. onDestroy then
     * skips the leaveRoom message and the exitRoom call.
     */
    private boolean exitForced;
    /**
     * Set when a zoom button requests a new screen orientation, which recreates the activity. The
     * old instance's onDestroy then does not leave the room, because the recreated instance stays
     * in it.
     */
    private boolean orientationChanged;
    /**
     * True while the video fills the screen. Besides layout, it chooses the landscape comment
     * list, the landscape gift dialog layout and whether gift animations are queued at all.
     */
    private boolean allScreen;
    //视频播放
    private PLVideoTextureView videoView;
    private TextView countDownView;
    private DanmakuView danmakuView;
    private DanmakuContext danmakuContext;
    /**
     * The parser yields an empty Danmakus, so the danmaku view starts with nothing scheduled and
     * only shows items added at runtime by showBulletDanmaku.
     */
    private BaseDanmakuParser danmakuParser = new BaseDanmakuParser() {
        @Override
        protected IDanmakus parse() {
            return new Danmakus();
        }
    };
    /**
     * The comment button applies the bottom-aligned, full-width window attributes to the chat
     * dialog only on its first click.
     */
    private boolean inputDialogExpanded;
    private ChatInputDialog inputDialog;
    /**
     * Set by a touch on the chat input so that the next layout pass does not mistake the resulting
     * move of the input area for the keyboard closing. The layout listener clears it again.
     */
    private boolean inputTouched;
    private ImageView emojiButton;
    private ImageView advertImage;
    private LinearLayout emojiPanel;
    //逛商场button
    private View urlView, urlView2;

    private ImageButton commentButton;
    //礼物按钮
    private ImageView giftButton2;
    private ImageButton giftButton;
    private ImageButton shareButton;
    private ImageView shareButton2;
    //退出按钮
    private ImageButton exitButton;
    //全屏放大按钮
    private ImageButton zoomOutButton;
    private ImageButton zoomInButton;
    private CountDownTimer prevueTimer;
    /**
     * Portrait player height in pixels, set in onCreate from 180dp. The framed layout scales
     * portrait video to this height.
     */
    private int playerHeight; //播放器高度
    private View centerArea;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ImageView icon;
    private TextView nameText;
    private TextView memberNo;
    private TextView userName2;
    private TextView memberCount2;
    private TextView attentionButton;
    private TextView attentionButton2;
    private ImageView icon2;
    private ImageView previewImage;
    private ListView memberList;
    private ListView commentList;
    private ListView activeList;
    private View.OnClickListener attentionClickListener;
    private LivePagerAdapter pagerAdapter;
    private CommentAdapter commentAdapter;
    private RoomMemberAdapter memberAdapter;
    private ArrayList<RoomMember> members;
    private ArrayList<Comment> comments;
    /**
     * FIFO queue of "giftmessage:<giftId>" comments waiting for a free gift slot. It is only
     * filled while allScreen is true and is drained from its head by showNextGiftAnimation.
     */
    private ArrayList<Comment> pendingGiftComments = new ArrayList<>(); //待显示的礼物评论列表
    /**
     * Becomes true once addRoomMembers succeeds. If the enterRoom response arrives after that,
     * loadRoomInfo checks this flag to send the enter message itself.
     */
    private boolean roomJoined;
    private boolean allMembersLoaded;
    /**
     * Set by the member list's scroll listener before it calls loadMembers and cleared in both of
     * loadMembers' callbacks, so only one page request runs at a time.
     */
    private boolean loadingMembers;//是否正在加载粉丝列表
    /**
     * Recomputed from members.size() before each page request. Members inserted by enterRoom
     * messages therefore also move the offset forward.
     */
    private int memberOffset = 0;//粉丝列表起始条数（用于分页加载）
    private int pageSize = 10;   //粉丝列表每页条数（用于分页加载）
    /**
     * Total member count shown in both headers. The server value replaces it after each page;
     * enter, leave and forbid messages then adjust it locally.
     */
    private int memberTotal;
    private ShortCut shortCut;
    private String shareUrl;
    private Host host;
    private MLParrot imParrot;
    private SimpleDataHandler<Message> systemMessageHandler;
    private SimpleDataHandler<Message> messageHandler;
    private SimpleDataHandler<Message> selfMessageHandler;
    private RoomInfo roomInfo;
    private String userId;
    private String userName;
    private String token;
    private Handler mainHandler;
    /**
     * Retry loop for a room that is not yet live. Each run issues an asynchronous enterRoom
     * through refreshRoomInfo and re-posts itself after 30 seconds while the roomInfo held at that
     * moment has no RTMP address. The check sees the value from before the request it just issued
     * returns. onDestroy removes pending runs.
     */
    private Runnable retryPlayRunnable = new Runnable() {
        @Override
        public void run() {
            refreshRoomInfo();
            if (roomInfo == null || TextUtils.isEmpty(roomInfo.getRtmp())) {
                mainHandler.postDelayed(this, 30 * 1000);
            }
        }
    };
    /**
     * Counts consecutive retryable playback errors. onPrepared resets it to 0; the error listener
     * allows two restarts before giving up.
     */
    private int playErrorCount = 0;
    /**
     * Saved across recreation. Once true, joinImRoom skips addRoomMembers and loadRoomInfo skips
     * enterRoom, so a rotated activity does not announce the viewer again.
     */
    private boolean enterMessageSent;
    private int videoWidth;
    private int videoHeight;

    private LinearLayout giftContainer;
    /**
     * Counts down the current user's mute and clears the muzzled flag on roomInfo when it ends.
     * startMuzzleTimer cancels the previous timer before starting a new one.
     */
    private CountDownTimer muzzleTimer;
    private LayoutInflater inflater;
    /**
     * Three reusable notice rows for gift animations. They are inflated on the first
     * showNextGiftAnimation call and added to giftContainer only while they show a gift.
     */
    private GiftFrameLayout giftView1, giftView2, giftView3;
    private ArrayList<Gift> gifts = new ArrayList<>();
    private Advert advert;
    private View actionArea;
    private View userInfoArea;

    /**
     * Captured from videoView on the first size change and then changed in place by the size
     * listener and both zoom buttons.
     */
    private RelativeLayout.LayoutParams videoLayoutParams;
    private RelativeLayout.LayoutParams previewLayoutParams;

    private ListView landscapeCommentList;
    /**
     * Chat texts submitted for moderation whose verdict is still unknown. The polling loop keeps
     * running while this list is non-empty, and onDestroy empties it.
     */
    private ArrayList<JudgeComment> pendingJudgeComments = new ArrayList<>();
    /**
     * Position restored from the saved state. A preview video seeks to it on start and on every
     * loop when it is non-zero.
     */
    private long seekTime;

    private EditText chatInput;
    private EditText chatInput2;
    private Switch danmakuSwitch;
    private ImageButton danmakuSettingButton;
    /**
     * Screen y of the chat input area at the last layout pass. The layout listener compares it
     * with the new position to detect the keyboard closing. Dismissing the dialog resets it to 0.
     */
    private int inputTop;
    /**
     * True during the 200 ms between hiding the keyboard and showing the emoji panel. While it is
     * set, the layout listener does not dismiss the dialog.
     */
    private boolean emojiOpening;

    private ViewPager emojiViewPager;
    private Indicator emojiIndicator;
    private List<GridView> emojiPages;
    private GridPagerAdapter emojiPagerAdapter;

    private Dialog giftDialog;
    private Indicator giftIndicator;
    private ViewPager giftViewPager;
    private TextView giftRemainIntegral;
    private TextView giftAddIntegral;
    private TextView giftSendButton;
    private Gift selectedGift;
    private View selectedGiftView;
    private GridPagerAdapter giftPagerAdapter;
    private List<GridView> giftPages;
    /**
     * Lets showGiftDialog build the gift pages once, but only after the gift list has actually
     * loaded.
     */
    private boolean giftPagesBuilt;

    private Dialog infoDialog;
    private ImageView infoIcon;
    private TextView infoName;
    private TextView infoAddress;
    private TextView infoFans;
    private ImageView infoCloseButton;
    private TextView infoAttentionButton;
    private TextView infoDetailButton;

    /**
     * Runs the moderation polling; playback retries go through mainHandler instead.
     */
    Handler handler = new Handler();

    /**
     * Scales by the font density and rounds half up. For example, 14sp at scaledDensity 3.0 gives
     * 14 * 3 + 0.5 = 42.5, cast to 42 px.
     */
    public int spToPx(float spValue) {
        final float fontScale = getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * Initializes the IM client only when it is not yet initialized in this process, with
     * unlimited reconnection, then logs in. Only a successful login reaches joinImRoom, which sets
     * imParrot and registers the handlers. After a failed login, sendRoomMessage returns early and
     * no room messages are received.
     */
    private void loginIm() {
        if (!MLParrot.getInstance().isInited()) {
            String installId = MLInstallation.getCurrentInstallation().getInstallationId();

            IMSocketService.Options options = MLParrot.getInstance().getBaseOptions();
            options.app(getString(R.string.app_id)).key(getString(R.string.rest_api_key)).client(userId).install(installId).enableReconnection(Integer.MAX_VALUE);
            MLParrot.getInstance().initWithCustomOptions(options);
        }

        MLParrot.getInstance().login(new DataHandler<String>() {
            @Override
            public void onSuccess(String loginId) {
                LogUtil.log("IM login() success id: " + loginId);
                joinImRoom();
            }

            @Override
            public void onError(ParrotException e) {
                LogUtil.log("IM login() fail");
                e.printStackTrace();

            }
        });
    }

    /**
     * Adds one right-to-left scrolling bullet comment stamped with the view's current time, so it
     * enters immediately. Emoji codes are turned into spans first, which the SpannedCacheStuffer
     * from initDanmaku can draw. Own messages pass setBorder true and get a green border; incoming
     * ones pass false. Nothing is shown if the factory returns null.
     */
    private void showBulletDanmaku(String content, boolean setBorder) {
        BaseDanmaku danmaku = danmakuContext.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
        if (danmaku != null) {
            EmojiUtils util = EmojiUtils.getInstance(this);
            content = util.parse(content);
            danmaku.text = content;
            danmaku.padding = 5;
            danmaku.textSize = spToPx(14);
            danmaku.textColor = randomDanmakuColor();
            danmaku.setTime(danmakuView.getCurrentTime());

            if (setBorder)
                danmaku.borderColor = Color.GREEN;

            danmakuView.addDanmaku(danmaku);
        }
    }

    /**
     * nextInt(5) yields 0 to 4 and each value has a case, so the result is one of five colours
     * with equal chance. The WHITE initial value is simply overwritten.
     */
    private int randomDanmakuColor() {
        int color = Color.WHITE;
        Random random = new Random();
        int num = random.nextInt(5);
        switch (num) {
            case 0:
                color = 0xffff6633;
                break;
            case 1:
                color = Color.WHITE;
                break;
            case 2:
                color = 0xff45a2ff;
                break;
            case 3:
                color = 0xff43d060;
                break;
            case 4:
                color = 0xff9012fe;
                break;
        }
        return color;
    }

    /**
     * Keeps the shared HTTP connection alive, which onDestroy releases again. It then adds the
     * user to the IM room, unless an enter message was already sent before a recreation, and
     * registers three handlers. Each handler appends to comments and scrolls activeList, so
     * setupVideoPlayer must have created the lists and adapters before messages arrive.
     */
    private void joinImRoom() {
        RetrofitClient.getInstance().keepConnection();

        imParrot = MLParrot.getInstance();

        List<String> clientIds = new ArrayList<>(1);
        clientIds.add(userId);

        // The enter message has the form "enterRoom:<userId>:<imRoomId>". It is sent here only if
        // enterRoom already returned roomInfo; otherwise loadRoomInfo sends it when its response
        // sees roomJoined.
        if (!enterMessageSent) {
            imParrot.addRoomMembers(host.getImRoomId(), clientIds, new DataHandler<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    LogUtil.log("addRoomMembers success");
                    roomJoined = true;
                    if (roomInfo != null) {
                        sendRoomMessage(true, new StringBuffer().append("enterRoom").append(":").append(userId).append(":").append(host.getImRoomId()).toString());
                        enterMessageSent = true;
                    }
                }

                @Override
                public void onError(ParrotException e) {
                    LogUtil.log("addRoomMembers failed");
                }
            });
        }


        // System message bodies are colon-separated, with the command first and this room's IM id
        // last. For example, "muzzledEnable:42:600:room7" mutes user 42 for 600 seconds in room7.
        // message.getRemark() holds the sender's remark, which sendRoomMessage fills with the user
        // name, and it goes into the notice text.
        systemMessageHandler = new SimpleDataHandler<Message>() {
            // 当收到 IM 系统消息时，此回调被执行
            @Override
            public void onSuccess(final Message message) {
                LogUtil.log("onSystemMessage========" + message.getContent().getBody());
                String[] content = message.getContent().getBody().split(":");

                // Drops any system message whose last field is not this room's IM id, so events
                // from other rooms never reach the lists.
                if (content == null || content.length == 0 || !content[content.length - 1].equals(host.getImRoomId())) {
                    return;
                }

                // Commands with at least three fields carry a target user in content[1]. Two-field
                // bodies are only checked for "close".
                if (content != null && content.length >= 3) {
                    // Every viewer sees the mute notice. Only the muted user stores the duration
                    // from content[2] in seconds and starts the timer that lifts the mute locally.
                    if (content[0].equals("muzzledEnable")) {
                        comments.add(new Comment(Comment.MEMBER_TYPE_SYSTEM, getString(R.string.mlive_room_system_message), String.format(getString(R.string.mlive_room_system_message_muzzled_enable), message.getRemark())));
                        if (content[1].equals(userId)) {
                            roomInfo.setMuzzled(true);
                            roomInfo.setTime(Long.valueOf(content[2]));
                            startMuzzleTimer(roomInfo.getTime());
                            LogUtil.showToast(RoomActivity.this, R.string.mlive_room_toast_muzzled);
                        }

                    } else if (content[0].equals("muzzledDisable")) {
                        // Lifts the mute early: the stored time becomes 0 and any running mute
                        // timer is cancelled, but only for the user named in content[1].
                        comments.add(new Comment(Comment.MEMBER_TYPE_SYSTEM, getString(R.string.mlive_room_system_message), String.format(getString(R.string.mlive_room_system_message_muzzled_disable), message.getRemark())));
                        if (content[1].equals(userId)) {
                            roomInfo.setMuzzled(false);
                            roomInfo.setTime(0);
                            cancelMuzzleTimer();
                            LogUtil.showToast(RoomActivity.this, R.string.mlive_room_toast_muzzled_disable);
                        }

                    } else if (content[0].equals("forbidDance")) {
                        // A removed viewer who is the current user leaves with exitForced set, so
                        // no leaveRoom is sent. Anyone else is dropped from the member list,
                        // matched through RoomMember's equals with only the id given.
                        comments.add(new Comment(Comment.MEMBER_TYPE_SYSTEM, getString(R.string.mlive_room_system_message), String.format(getString(R.string.mlive_room_system_message_forbid_dance), message.getRemark())));
                        if (content[1].equals(userId)) {
                            LogUtil.showToast(RoomActivity.this, getString(R.string.mlive_room_toast_forbid_dance));
                            exitForced = true;
                            finish();
                        } else {
                            RoomMember member = new RoomMember(content[1], null, null);
                            if (members.contains(member)) {
                                members.remove(member);
                                // After the removal the count is decremented, or pulled up to the
                                // list size when it was not larger. For example, total 10 with 9
                                // members left gives 9. Total 5 with 7 members left gives 7.
                                if (memberTotal > members.size()) {
                                    memberTotal--;
                                } else {
                                    memberTotal = members.size();
                                }
                                setMemberCount(String.valueOf(memberTotal));
                                memberAdapter.notifyDataSetChanged();
                            }
                        }

                    } else if (content[0].equals("enterRoom")) {
                        // Fields 2 up to the one before the room id are rejoined with colons, so a
                        // nickname that itself contains colons survives. "enterRoom:42:a:b:room7"
                        // gives "a:b". The three-field form sent by this screen gives an empty
                        // nickname.
                        String nickName = "";
                        for (int i = 2; i < content.length - 1; i++) {
                            if (i == 2) {
                                nickName += content[i];
                            } else {
                                nickName += ":" + content[i];
                            }
                        }
                        RoomMember member = new RoomMember(content[1], message.getRemark(), nickName);
                        // A member already in the list is only moved to the front without a notice
                        // or count change. A new member gets a notice, goes to the front and
                        // increments the total.
                        if (members.indexOf(member) != -1) {
                            members.remove(member);
                            members.add(0, member);
                        } else {
                            comments.add(new Comment(Comment.MEMBER_TYPE_SYSTEM, getString(R.string.mlive_room_system_message), String.format(getString(R.string.mlive_room_system_message_enter_room), message.getRemark())));
                            members.add(0, member);
                            memberTotal++;
                        }
                        memberAdapter.notifyDataSetChanged();
                        setMemberCount(String.valueOf(memberTotal));

                    } else if (content[0].equals("leaveRoom")) {
                        // The leave notice is added even for members never loaded. The count falls
                        // back to the list size when it had dropped below it. For example, total 3
                        // with 5 loaded gives 5, while total 12 with 5 loaded gives 11.
                        RoomMember member = new RoomMember(content[1], null, null);
                        comments.add(new Comment(Comment.MEMBER_TYPE_SYSTEM, getString(R.string.mlive_room_system_message), String.format(getString(R.string.mlive_room_system_message_leave_room), message.getRemark())));
                        if (memberTotal < members.size()) {
                            memberTotal = members.size();
                        } else {
                            memberTotal--;
                        }
                        setMemberCount(String.valueOf(memberTotal));
                        if (members.contains(member)) {
                            members.remove(member);
                            memberAdapter.notifyDataSetChanged();
                        }
                    }

                } else if (content != null && content.length >= 2) {
                    // "close" ends the viewing only while an RTMP address is known, so a room
                    // still in preview ignores it.
                    if (content[0].equals("close") && roomInfo != null && !TextUtils.isEmpty(roomInfo.getRtmp())) {
                        LogUtil.showToast(RoomActivity.this, R.string.mlive_room_exit_exception);
                        finish();
                    }
                }

                // Every accepted system message refreshes the adapter and scrolls whichever list
                // updateCommentList made active, including commands that added no comment.
                commentAdapter.notifyDataSetChanged();
                activeList.smoothScrollToPosition(comments.size() - 1);
            }
        };
        imParrot.onSystemMessage(systemMessageHandler);


        // Room messages from others are matched by group id. Bodies starting with
        // "bulletSubtitle:" only scroll across the video and never enter the comment list.
        // Everything else is listed, with the host's messages typed as host.
        messageHandler = new SimpleDataHandler<Message>() {
            // 收到 IM 消息时，此回调被执行
            @Override
            public void onSuccess(final Message message) {
                LogUtil.log("onMessage========" + message.getContent().getBody());

                if (host.getImRoomId().equals(message.getFrom().getGid())) {

                    if (message.getContent().getBody().startsWith("bulletSubtitle:")) {
                        String content = message.getContent().getBody().replace("bulletSubtitle:", "");
                        showBulletDanmaku(content, false);
                    } else {
                        if (host.getObjectId().equals(message.getFrom().getId())) {
                            comments.add(new Comment(Comment.MEMBER_TYPE_HOST, message.getRemark(), message.getContent().getBody()));
                        } else {
                            Comment comment = new Comment(Comment.MEMBER_TYPE_NORMAL, message.getRemark(), message.getContent().getBody());
                            // Gift notices are still listed as comments; queueGiftAnimation adds
                            // the animation only in full screen.
                            if (comment.getContent().startsWith("giftmessage")) {
                                queueGiftAnimation(comment);
                            }
                            comments.add(comment);
                        }
                        commentAdapter.notifyDataSetChanged();
                        activeList.smoothScrollToPosition(comments.size() - 1);
                    }
                }
            }
        };
        imParrot.onMessage(messageHandler);

        // Handles copies of the user's own sends, matched by the room id in the recipient field.
        // Bullet texts become bullet comments; other texts are appended as normal comments under
        // the sender's remark.
        selfMessageHandler = new SimpleDataHandler<Message>() {
            // 收到自己发送的 IM 消息时，此回调被执行
            @Override
            public void onSuccess(final Message message) {
                LogUtil.log("onSelfMessage========" + message.getContent().getBody());

                if (host.getImRoomId().equals(message.getTo().getId())) {
                    if (message.getContent().getBody().startsWith("bulletSubtitle:")) {
                        String content = message.getContent().getBody().replace("bulletSubtitle:", "");
                        showBulletDanmaku(content, false);
                    } else {
                        comments.add(new Comment(Comment.MEMBER_TYPE_NORMAL, message.getRemark(), message.getContent().getBody()));
                        commentAdapter.notifyDataSetChanged();
                        activeList.smoothScrollToPosition(comments.size() - 1);
                    }
                }
            }
        };
        imParrot.onSelfMessage(selfMessageHandler);
    }

    /**
     * System messages go out as room system messages with push disabled and the user name as
     * remark; success and failure are only logged. Chat texts go through moderation when the
     * room's verifyTime is positive. Gift messages always skip moderation.
     */
    private void sendRoomMessage(boolean isSystemMessage, String text) {
        if (imParrot == null)
            return;

        if (isSystemMessage) {

            Message message = MessageBuilder.newBuilder().disablePush().remark(userName).text(text);
            imParrot.sendRoomSystemMessage(host.getImRoomId(), message, new DataHandler<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    LogUtil.log("send system message success");
                }

                @Override
                public void onError(ParrotException e) {
                    LogUtil.log("send system message failed");
                }
            });
        } else {

            if (roomInfo.getVerifyTime() > 0 && !text.startsWith("giftmessage")) {

                verifyChatMessage(text);

            } else {
                sendChatMessage(text);
            }

        }
    }

    /**
     * Submits a text for moderation. Only the first pending item schedules a poll; later ones join
     * the loop that is already running. The delay is verifyTime seconds capped at 3 s, for example
     * 2 gives 2000 ms and 10 gives 3000 ms. A failed submission is dropped silently.
     */
    private void verifyChatMessage(String text) {
        LiveApiClient.getInstance().sendJudgeComment(host.getImRoomId(), text, Integer.valueOf(userId), new LiveApiClient.ResultCallback<JudgeComment>() {
            @Override
            public void onSuccess(JudgeComment judgeComment) {
                if (judgeComment != null) {
                    pendingJudgeComments.add(judgeComment);
                    if (pendingJudgeComments.size() == 1) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pollJudgeComments();
                            }
                        }, roomInfo.getVerifyTime() * 1000 < 3000 ? roomInfo.getVerifyTime() * 1000 : 3000);//间隔不超过3秒
                    }
                }
            }

            @Override
            public void onError(Throwable e) {

            }
        });
    }

    /**
     * Sends the whole pending list and removes each returned verdict still pending, matched
     * through JudgeComment equality. Only status 2 is published; any other status drops the text.
     * It polls again at the same capped interval after both success and error while anything is
     * pending, so clearing the list in onDestroy ends the loop after the next response.
     */
    private void pollJudgeComments() {
        LiveApiClient.getInstance().getJudgeResult(host.getImRoomId(), userId, pendingJudgeComments, new LiveApiClient.ResultCallback<ArrayList<JudgeComment>>() {
            @Override
            public void onSuccess(ArrayList<JudgeComment> result) {
                if (result != null && result.size() > 0) {
                    for (int i = 0; i < result.size(); i++) {
                        if (pendingJudgeComments.contains(result.get(i))) {
                            pendingJudgeComments.remove(result.get(i));
                            // 审核通过的评论才发送
                            if (result.get(i).getStatus() == 2) {
                                sendChatMessage(result.get(i).getContent());
                            }
                        }
                    }
                }
                if (pendingJudgeComments.size() > 0) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pollJudgeComments();
                        }
                    }, roomInfo.getVerifyTime() * 1000 < 3000 ? roomInfo.getVerifyTime() * 1000 : 3000);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (pendingJudgeComments.size() > 0) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pollJudgeComments();
                        }
                    }, roomInfo.getVerifyTime() * 1000 < 3000 ? roomInfo.getVerifyTime() * 1000 : 3000);
                }
            }
        });
    }

    /**
     * Shows the text locally before sending. A gift message is listed and queued for animation.
     * With the bullet switch on, the text scrolls as a bordered bullet, gets the "bulletSubtitle:"
     * prefix and stays out of the comment list. Otherwise it is listed. The message is sent with a
     * null callback, so a failed send is not reported.
     */
    private void sendChatMessage(String text) {

        Comment comment = new Comment(Comment.MEMBER_TYPE_NORMAL, userName, text);

        if (text.startsWith("giftmessage")) {
            queueGiftAnimation(comment);
            comments.add(comment);
            commentAdapter.notifyDataSetChanged();
            activeList.smoothScrollToPosition(comments.size() - 1);
        } else if (danmakuSwitch.isChecked()) {
            //发言弹幕化
            showBulletDanmaku(text, true);
            text = "bulletSubtitle:" + text;
        } else {
            comments.add(comment);
            commentAdapter.notifyDataSetChanged();
            activeList.smoothScrollToPosition(comments.size() - 1);
        }

        Message message = MessageBuilder.newBuilder().disablePush().toRoom(host.getImRoomId()).remark(userName).text(text);
        imParrot.sendMessage(message, null);
        LogUtil.log("send normal message success");
    }

    /**
     * Reports the opening of a viewing session. It runs from loadRoomInfo before any size
     * callback, so on a fresh instance the width and height are still 0 and videoSize reads "0*0".
     */
    private void trackViewerOpenSession() {
        Map<String, Object> event = new HashMap<>();
        event.put("hostId", host.getObjectId());
        event.put("userId", userId);
        event.put("hostName", host.getName());
        event.put("roomTitle", host.getRoomTitle());
        event.put("userName", userName);
        event.put("videoResolution", host.getPlayRate());
        event.put("videoWidth", videoWidth);
        event.put("videoHeight", videoHeight);
        event.put("videoSize", videoWidth + "*" + videoHeight);
        event.put("referer", "App");
        AnalyticsHelper.trackEvent(RoomActivity.this, "ViewerOpenSessionEvent", event);
    }

    /**
     * The Callback starts drawing as soon as prepare finishes. The on-screen limit (default 20)
     * and the visibility switch (default off) come from the "danmaka_file" preferences; onResume
     * reads both again so changes made in DanmakuSettingsActivity take effect.
     */
    private void initDanmaku() {
        danmakuView = (DanmakuView) findViewById(R.id.danmaku_view);
        danmakuView.enableDanmakuDrawingCache(true);
        danmakuView.setCallback(new DrawHandler.Callback() {
            @Override
            public void updateTimer(DanmakuTimer timer) {
            }

            @Override
            public void drawingFinished() {

            }

            @Override
            public void danmakuShown(BaseDanmaku danmaku) {
            }

            @Override
            public void prepared() {
                danmakuView.start();
            }
        });

        danmakuContext = DanmakuContext.create();

        // 设置屏幕内最大显示数量
        int danmakuNum = SharedPreferencesUtils.getInt(getApplicationContext(), "danmaka_file", "danmaka_num", 20);
        danmakuContext.setMaximumVisibleSizeInScreen(danmakuNum);

        danmakuContext.setCacheStuffer(new SpannedCacheStuffer(), null);

        danmakuView.prepare(danmakuParser, danmakuContext);

        boolean isOpen = SharedPreferencesUtils.getBoolean(getApplicationContext(), "danmaka_file", "danmaka_switch", false);
        if (isOpen) {
            danmakuView.show();
        } else {
            danmakuView.hide();
        }
    }

    /**
     * Builds the chat dialog once. The layout listener dismisses it when the input area, still
     * only one row high, jumps from an upper position to a low one, which the code reads as the
     * keyboard closing. The emoji, send and dismiss handlers keep the dialog, panel and inline
     * field in step.
     */
    private void initChatInputDialog() {

        if (inputDialog == null) {

            inputDialog = new ChatInputDialog(this);

            final View inputArea = inputDialog.findViewById(R.id.mlive_room_input);
            inputArea.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {

                    int[] location = new int[2];
                    inputArea.getLocationOnScreen(location);

                    LogUtil.log("=====inputArea.getLocationOnScreen=====" + location[1]);
                    LogUtil.log("=====inputArea.height=====" + inputArea.getHeight());

                    // All conditions must hold: height at most 44dp (emoji panel closed), previous
                    // top between 1 and 999 px, new top below 1500 px, and neither flag set. For
                    // example, a move from y 900 to y 1700 dismisses the dialog; an inputTop of 0
                    // right after a dismissal never does.
                    if (inputArea.getHeight() <= ScreenUtils.dpToPx(RoomActivity.this, 44)
                            && inputTop > 0 && inputTop < 1000
                            && location[1] > 1500
                            && !emojiOpening //点Emoji时，输入框也会隐藏，单独判断
                            && !inputTouched //点击屏幕其它区域时，输入框也会隐藏，单独判断
                            ) {
                        inputDialog.dismiss();
                    }

                    // The touch flag covers only the layout pass it caused, and inputTop always
                    // takes the latest position, whether or not the dialog was dismissed.
                    inputTouched = false;
                    inputTop = location[1];
                }
            });

            chatInput = (EditText) inputDialog.findViewById(R.id.chat_input);
            chatInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            // Returning false leaves the touch to the EditText, so focus and cursor placement
            // still work after the emoji panel is hidden.
            chatInput.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    inputTouched = true;
                    //点击输入框时隐藏表情面板
                    emojiPanel.setVisibility(View.GONE);
                    return false;
                }
            });

            emojiButton = (ImageView) inputDialog.findViewById(R.id.chat_emoji);
            emojiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening the panel hides the keyboard first and shows the panel 200 ms later,
                    // with emojiOpening guarding that gap against the dismiss rule. Tapping again
                    // when the panel is open closes the whole dialog, not just the panel.
                    if (emojiPanel.getVisibility() == View.GONE) {
                        //即将隐藏键盘，记录标志位
                        emojiOpening = true;

                        ViewUtils.hideKeyboard(chatInput);

                        showEmojiPanel();

                        //延迟显示表情面板
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                emojiOpening = false;
                                emojiPanel.setVisibility(View.VISIBLE);
                            }
                        }, 200);

                    } else {
                        emojiPanel.setVisibility(View.GONE);
                        inputDialog.dismiss();
                    }
                }
            });


            TextView sendButton = (TextView) inputDialog.findViewById(R.id.chat_send);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = chatInput.getText().toString().trim();
                    // Without roomInfo the text is discarded. When muted it is kept in the field.
                    // An empty text sends nothing. The dialog closes in all three cases.
                    if (roomInfo == null) {
                        LogUtil.showToast(RoomActivity.this, getString(R.string.mlive_toast_not_start));
                        chatInput.setText("");

                    } else if (roomInfo.isMuzzled()) {
                        LogUtil.showToast(RoomActivity.this, getString(R.string.mlive_room_toast_muzzled));

                    } else if (!TextUtils.isEmpty(text)) {
                        sendRoomMessage(false, text);
                        chatInput.setText("");
                    }
                    inputDialog.dismiss();
                }
            });

            inputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Copies the draft into the inline chatInput2 so it stays visible under the
                    // video. Resetting inputTop to 0 keeps the next opening from meeting the
                    // dismiss rule's inputTop > 0 condition.
                    chatInput2.setText(chatInput.getText());
                    inputTop = 0;
                }
            });

            emojiPanel = (LinearLayout) inputDialog.findViewById(R.id.ly_kvml);

            emojiIndicator = (Indicator) inputDialog.findViewById(R.id.emoji_indicator);
            emojiIndicator.setBackgroundResource(R.drawable.ic_indicator_primary_color);
            emojiViewPager = (ViewPager) inputDialog.findViewById(R.id.emoji_viewpager);

            //弹幕open switch
            danmakuSwitch = (Switch) inputDialog.findViewById(R.id.danmaku_switch);

            // Whether the user's own messages are sent as bullets is kept under
            // "danmaka_switch_send", separate from the "danmaka_switch" key that shows or hides
            // bullets.
            boolean isOpen = SharedPreferencesUtils.getBoolean(this, "danmaka_file", "danmaka_switch_send", false);
            danmakuSwitch.setChecked(isOpen);

            danmakuSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferencesUtils.putBoolean(RoomActivity.this, "danmaka_file", "danmaka_switch_send", isChecked);
                }
            });
        }
    }

    /**
     * Sizes the pager to four fifths of the keyboard height and rebuilds the four 7-column emoji
     * pages only when that height changed, so repeated openings with the same keyboard reuse the
     * pages.
     */
    private void showEmojiPanel() {

        int height = ViewUtils.getKeyboardHeight(this);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) emojiViewPager.getLayoutParams();
        if (params.height != height * 4 / 5) {
            params.height = height * 4 / 5;
            emojiViewPager.setLayoutParams(params);

            emojiPages = new ArrayList<>();
            emojiPagerAdapter = new GridPagerAdapter(emojiPages);
            emojiViewPager.setAdapter(emojiPagerAdapter);

            emojiIndicator.setCount(4);
            emojiIndicator.setCurrentItem(0);
            emojiViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    emojiIndicator.setCurrentItem(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            ArrayList<String> emojiList = EmojiUtils.getInstance(this).getEmojiList();
            for (int i = 0; i < 4; i++) {

                final GridView emojiGrid = new GridView(this);

                final EmojiGridAdapter emojiAdapter = new EmojiGridAdapter(this, emojiList, i);

                emojiGrid.setAdapter(emojiAdapter);
                emojiGrid.setGravity(Gravity.CENTER);
                emojiGrid.setClickable(true);
                emojiGrid.setFocusable(true);
                emojiGrid.setNumColumns(7);
                emojiGrid.setBackgroundColor(getResources().getColor(R.color.white));
                emojiGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                // The vertical room left after three 40dp rows is spread as row spacing and top
                // and bottom padding. For example, a 640 px pager at density 3 leaves 640 - 360 =
                // 280 px, giving 93 px spacing and 46 px padding.
                int innerHeight = params.height - ScreenUtils.dpToPx(this, 40) * 3;
                emojiGrid.setVerticalSpacing(innerHeight / 3);
                emojiGrid.setPadding(0, innerHeight / 6, 0, innerHeight / 6);

                emojiPages.add(emojiGrid);

                emojiGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // A null item in the adapter acts as the delete key and removes the emoji
                        // before the cursor; any other item is inserted as an emoji string.
                        if (emojiAdapter.getItem(position) == null) {
                            EmojiUtils.getInstance(RoomActivity.this);
                            EmojiUtils.deleteEmoji(chatInput);
                        } else {
                            EmojiUtils.getInstance(RoomActivity.this);
                            EmojiUtils.insertEmoji(chatInput, (String) emojiAdapter.getItem(position));
                        }
                    }
                });
            }

            emojiPagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Besides the player listeners, this wires nearly every room view and creates the comment and
     * member lists with their adapters. The IM handlers, loadMembers and the advert callback all
     * write into these later.
     */
    private void setupVideoPlayer() {
        // Mode 1 is used for the framed portrait layout; full screen switches the view to mode 2,
        // and the zoom-in button restores 1.
        videoView.setDisplayAspectRatio(1);
        // A preview video loops, seeking back to a restored position if there is one. A finished
        // live stream is reloaded from the RTMP address, or given an empty path when there is
        // none.
        videoView.setOnCompletionListener(new PLMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(PLMediaPlayer plMediaPlayer) {
                LogUtil.log("=========onCompletion");
                MLAnalytics2.logEvent("android_complete");
                if (host.isPrevueAvailable()) {
                    videoView.start();
                    if (seekTime != 0) {
                        videoView.seekTo(seekTime);
                    }
                } else {
                    if (TextUtils.isEmpty(roomInfo.getRtmp())) {
                        videoView.setVideoPath("");
                    } else {
                        videoView.setVideoPath(roomInfo.getRtmp());
                    }
                }
            }
        });
        // A successful prepare resets the error counter, so every working connection gets a fresh
        // set of two retries.
        videoView.setOnPreparedListener(new PLMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(PLMediaPlayer plMediaPlayer) {
                LogUtil.log("=========onPrepared");
                playErrorCount = 0;
            }
        });

        videoView.setOnInfoListener(new PLMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(PLMediaPlayer plMediaPlayer, int what, int extra) {
                LogUtil.log("=========setOnInfoListener=====i:" + what + "=====i1" + extra);
                // For these two info codes the event is logged and startPlayback runs again, which
                // re-applies the source chosen from host and roomInfo. Returning false lets the
                // player handle the event as well.
                if (what == 702 || what == 1) {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("info_code", what);
                    MLAnalytics2.logEvent("android_info", params);
                    startPlayback();
                }
                return false;
            }
        });

        // The first frame size hides the preview image and clears its layout params, so the zoom
        // buttons stop resizing it. A repeated identical size changes nothing, and the online
        // tracker is started at most once.
        videoView.setOnVideoSizeChangedListener(new PLMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(PLMediaPlayer plMediaPlayer, int width, int height, int sarNum, int sarDen) {
                LogUtil.log("=========setOnVideoSizeChangedListener=====i:" + width + "=====i1" + height);
                previewImage.setVisibility(View.GONE);//视频信息拿到后隐藏预览图
                previewLayoutParams = null;
                if (videoWidth != width || videoHeight != height) {
                    videoWidth = width;
                    videoHeight = height;

                    if (allScreen) {
                        videoView.setDisplayAspectRatio(2);
                        if (videoLayoutParams == null) {
                            videoLayoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
                        }
                        videoLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        videoLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else {
                        if (videoLayoutParams == null) {
                            videoLayoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
                            zoomOutButton.setVisibility(View.VISIBLE);
                        }

                        // In the framed layout, portrait video keeps playerHeight and scales its
                        // width: 720x1280 with a 540 px player gives 303 x 540. Wider video fills
                        // the screen width: 1280x720 on a 1080 px screen gives 1080 x 607.
                        if (width < height) {
                            videoLayoutParams.width = playerHeight * width / height;
                            videoLayoutParams.height = playerHeight;
                        } else {
                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                            videoLayoutParams.width = displayMetrics.widthPixels;
                            videoLayoutParams.height = videoLayoutParams.width * height / width;
                        }
                    }

                    // Online tracking runs only for live rooms without a preview URL. The static
                    // thread sends ViewerOnlineEvent every 10 seconds until viewerStopped is set;
                    // exceptions, including the interrupt from onDestroy, are swallowed before the
                    // loop condition is checked again. On exit the thread clears the flag for the
                    // next room.
                    if (TextUtils.isEmpty(roomInfo.getPrevueUrl())) {
                        final Map<String, Object> event = new HashMap<>();
                        event.put("hostId", host.getObjectId());
                        event.put("userId", userId);
                        event.put("hostName", host.getName());
                        event.put("roomTitle", host.getRoomTitle());
                        event.put("userName", userName);
                        event.put("videoResolution", host.getPlayRate());
                        event.put("scapeType", String.valueOf(videoWidth > videoHeight ? 0 : 1));
                        event.put("videoWidth", videoWidth);
                        event.put("videoHeight", videoHeight);
                        event.put("videoSize", videoWidth + "*" + videoHeight);
                        if (viewerThread == null) {
                            viewerThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    while (!viewerStopped) {
                                        try {
                                            AnalyticsHelper.trackEvent(RoomActivity.this, "ViewerOnlineEvent", event);
                                            Thread.sleep(10 * 1000);
                                        } catch (Exception e) {
                                        }
                                    }
                                    viewerStopped = false;
                                }
                            });
                            viewerThread.start();
                        }
                    }
                }
            }
        });

        // Codes marked retryable restart playback up to twice. With the counter going 0 to 1 to 2,
        // the third retryable error shows a toast and finishes. All other codes, unknown ones
        // included, finish at once without a toast.
        videoView.setOnErrorListener(new PLMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(PLMediaPlayer plMediaPlayer, int errorCode) {
                LogUtil.log("=========setOnErrorListener======i:" + errorCode);
                boolean isNeedReconnect = false;
                HashMap<String, Object> params = new HashMap<>();
                params.put("info_code", errorCode);
                MLAnalytics2.logEvent("android_error", params);
                switch (errorCode) {
                    case -2:
                        //播放地址无效，播放器不会执行重试的操作，可以直接退出
                        LogUtil.log("Invalid URL !");
                        break;
                    case -875574520:
                        //播放资源地址未找到，播放器不会执行重试的操作，可以直接退出
                        LogUtil.log("404 resource not found !");
                        break;
                    case -111:
                        //服务器拒绝连接，播放器不会执行重试的操作，可以直接退出
                        LogUtil.log("Connection refused !");
                        break;
                    case -110:
                        //连接超时，这里设置允许重试
                        isNeedReconnect = true;
                        LogUtil.log("Connection timeout !");
                        break;
                    case -541478725:
                        //播放列表为空，播放器不会执行重试的操作，可以直接退出
                        LogUtil.log("Empty playlist !");
                        break;
                    case -11:
                        //网络异常，这里设置允许重试
                        isNeedReconnect = true;
                        LogUtil.log("Stream disconnected !");
                        break;
                    case -5:
                        //网络异常，这里设置允许重试
                        isNeedReconnect = true;
                        LogUtil.log("Network IO Error !");
                        break;
                    case -825242872:
                        //未授权的访问，播放器不会执行重试的操作，可以直接退出
                        LogUtil.log("Unauthorized Error !");
                        break;
                    case -2001:
                        //播放器预处理超时，这里设置允许重试
                        isNeedReconnect = true;
                        LogUtil.log("Prepare timeout !");
                        break;
                    case -2002:
                        //读取媒体数据超时，这里设置允许重试
                        isNeedReconnect = true;
                        LogUtil.log("Read frame timeout !");
                        break;
                    // These two codes also count as retryable but are not logged.
                    case -2003:
                    case -1:
                        isNeedReconnect = true;
                        break;
                    default:
                        LogUtil.log("unknown error !");
                        break;
                }

                if (isNeedReconnect) {
                    if (playErrorCount >= 2) {
                        LogUtil.showToast(RoomActivity.this, R.string.mlive_room_exit_exception);
                        finish();
                    } else {
                        playErrorCount++;
                        startPlayback();
                    }
                } else {
                    finish();
                }
                return false;
            }
        });

        landscapeCommentList = (ListView) findViewById(R.id.mlive_room_comment_list);
        urlView = findViewById(R.id.mlive_room_url);
        urlView2 = findViewById(R.id.mlive_room_url2);
        commentButton = (ImageButton) findViewById(R.id.mlive_room_comment);
        chatInput2 = (EditText) findViewById(R.id.chat_input2);
        chatInput2.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // Opens the chat dialog with the emoji panel hidden and asks for the keyboard 200 ms after
        // show. Both the comment button and the inline field use this listener, so either one
        // opens the same dialog.
        View.OnClickListener commentClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDialog.show();
                emojiPanel.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        ViewUtils.showKeyboard(chatInput);
                    }
                }, 200);

                if (!inputDialogExpanded) {
                    WindowManager.LayoutParams params = inputDialog.getWindow().getAttributes();
                    inputDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
                    inputDialog.getWindow().setGravity(Gravity.BOTTOM);
                    params.width = WindowManager.LayoutParams.MATCH_PARENT;
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    inputDialog.getWindow().setAttributes(params);
                    inputDialogExpanded = true;
                }
            }
        };
        commentButton.setOnClickListener(commentClickListener);
        chatInput2.setOnClickListener(commentClickListener);

        giftButton = (ImageButton) findViewById(R.id.mlive_room_gift);
        giftButton2 = (ImageView) findViewById(R.id.mlive_room_gift2);
        // The action area stays hidden while the gift dialog is open. The dialog's dismiss
        // listener brings it back only in full screen.
        View.OnClickListener clickGiftListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionArea.setVisibility(View.INVISIBLE);
                showGiftDialog();
            }
        };
        giftButton.setOnClickListener(clickGiftListener);
        giftButton2.setOnClickListener(clickGiftListener);

        shareButton = (ImageButton) findViewById(R.id.mlive_room_share);
        shareButton2 = (ImageView) findViewById(R.id.mlive_room_share2);
        View.OnClickListener clickShareListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The share link is built once from the share base URL plus "/live?id=" and the
                // host id, then reused for later shares.
                if (shareUrl == null) {
                    String url = ShareUtils.getShareBaseUrl(RoomActivity.this);
                    shareUrl = url + "/live" + "?id=" + host.getObjectId();
                }
                ShareUtils.share(
                        RoomActivity.this,
                        new ShareContent.Builder()
                                .title(host.getRoomTitle())
                                .desc(host.getName())
                                .picUrl(host.getCover())
                                .shareUrl(shareUrl).build());
            }
        };
        shareButton.setOnClickListener(clickShareListener);
        shareButton2.setOnClickListener(clickShareListener);

        exitButton = (ImageButton) findViewById(R.id.mlive_room_exit);
        // In full screen the exit button, like the back key, only leaves full screen through the
        // zoom-in button.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (allScreen) {
                    zoomInButton.performClick();
                } else {
                    finish();
                }
            }
        });

        danmakuSettingButton = (ImageButton) findViewById(R.id.mlive_danmaku_setting);
        danmakuSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RoomActivity.this, DanmakuSettingsActivity.class));
            }
        });

        icon = (ImageView) findViewById(R.id.mlive_room_icon);
        // The header icon uses a 26x26 resized URL with a circle crop and falls back to the
        // default user image while loading and on error.
        Picasso.with(this).load(UrlUtils.getResizedUrl(this, host.getIcon(), 26, 26)).transform(new CircleTransform()).placeholder(R.mipmap.ic_user).error(R.mipmap.ic_user).into(icon);

        nameText = (TextView) findViewById(R.id.mlive_room_name);
        nameText.setText(host.getName());

        memberNo = (TextView) findViewById(R.id.mlive_room_member_no);

        View.OnClickListener onClickInfoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHostInfoDialog();
            }
        };
        icon.setOnClickListener(onClickInfoListener);
        nameText.setOnClickListener(onClickInfoListener);
        memberNo.setOnClickListener(onClickInfoListener);

        attentionButton = (TextView) findViewById(R.id.mlive_room_attetion);
        // Shared by both follow buttons and the host info dialog. It sends 0 to unfollow when the
        // host is followed and 1 to follow otherwise. Only on success is the local flag flipped
        // and the fan count taken from the response.
        attentionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LiveApiClient.getInstance().updateAttention(host.getObjectId(), host.isCare() ? 0 : 1, new LiveApiClient.ResultCallback<Attention>() {
                    @Override
                    public void onSuccess(Attention attention) {
                        host.setCare(!host.isCare());
                        host.setFanCount(attention.getNumber());
                        refreshAttentionState();
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.showToast(RoomActivity.this, getString(R.string.mlive_room_attention_failed));
                    }
                });

            }
        };
        attentionButton.setOnClickListener(attentionClickListener);


        View.OnClickListener hostInfoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHostInfoDialog();
            }
        };
        icon2 = (ImageView) findViewById(R.id.mlive_room_icon2);
        Picasso.with(this).load(UrlUtils.getResizedUrl(this, host.getIcon(), 26, 26)).transform(new CircleTransform()).placeholder(R.mipmap.ic_user).error(R.mipmap.ic_user).into(icon2);

        userName2 = (TextView) findViewById(R.id.mlive_room_user_name);
        userName2.setText(host.getName());

        memberCount2 = (TextView) findViewById(R.id.mlive_room_member_no2);

        attentionButton2 = (TextView) findViewById(R.id.mlive_room_attetion2);
        attentionButton2.setOnClickListener(attentionClickListener);
        refreshAttentionState();

        icon2.setOnClickListener(hostInfoListener);
        userName2.setOnClickListener(hostInfoListener);
        memberCount2.setOnClickListener(hostInfoListener);

        // Comments restored from the saved state are kept; a fresh room starts with the admin
        // notice as its first entry.
        if (comments == null) {
            comments = new ArrayList<>();
            comments.add(new Comment(Comment.MEMBER_TYPE_ADMIN, null, getString(R.string.mlive_room_notice)));
        }
        commentAdapter = new CommentAdapter(this, comments);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.container);

        pagerAdapter = new LivePagerAdapter();

        memberList = new ListView(this);

        members = new ArrayList<>();
        memberAdapter = new RoomMemberAdapter(this, members);
        memberList.setAdapter(memberAdapter);

        // The footer, added as not selectable, is the paging trigger. When scrolling stops with
        // the footer visible, no load running and fewer members loaded than the total, the next
        // page is requested.
        final View footerView = LayoutInflater.from(this).inflate(R.layout.mlive_view_footer, null);
        memberList.addFooterView(footerView, null, false);
        memberList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
                        footerView.isShown() && !loadingMembers) {
                    if (members.size() < memberTotal) {
                        loadingMembers = true;
                        loadMembers();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        commentList = new ListView(this);
        commentList.setDivider(null);
        commentList.setDividerHeight(ScreenUtils.dpToPx(this, 2));

        // Chat is the first tab and members the second. updateCommentList then decides whether
        // chat is shown here or in the landscape list.
        pagerAdapter.addPage(commentList, getString(R.string.mlive_room_tab_title_im));
        pagerAdapter.addPage(memberList, getString(R.string.mlive_room_tab_title_mem));
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        updateCommentList();

        View shopView1 = findViewById(R.id.mlive_playback_shop);
        View shopView2 = findViewById(R.id.mlive_playback_shop2);
        // The shop entry exists only when the host has products enabled. It opens a deep link made
        // of the app id and "://module.product.category", passing the host id and a title.
        if (host.isProdSwitch()) {
            shopView1.setVisibility(View.VISIBLE);
            shopView2.setVisibility(View.VISIBLE);
            View.OnClickListener clickShopListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction("ixdelin.action.goto");
                    intent.putExtra("live_id", host.getObjectId());
                    intent.putExtra("title", getResources().getString(R.string.mlive_product_title));
                    intent.setData(Uri.parse(getString(R.string.app_id).concat("://module.product.category")));
                    startActivity(intent);
                }
            };
            shopView1.setOnClickListener(clickShopListener);
            shopView2.setOnClickListener(clickShopListener);
        } else {
            shopView1.setVisibility(View.GONE);
            shopView2.setVisibility(View.GONE);
        }

        centerArea = findViewById(R.id.mlive_activity_room_center_area);

        zoomOutButton = (ImageButton) findViewById(R.id.mlive_room_zoom_out);
        zoomOutButton.setVisibility(View.GONE);
        // Full screen is only allowed once there is something to show: a live room, a preview
        // video, or a loaded preview image. Wide content requests landscape, which recreates the
        // activity with allScreen saved. Tall content is stretched in place and the panels and
        // comment list switch to their full-screen set.
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!host.isPrevueAvailable() || !TextUtils.isEmpty(host.getPrevueAttributes()) || previewImage.getDrawable() != null) {
                    allScreen = true;

                    if (videoWidth > videoHeight || (previewImage.getDrawable() != null && previewImage.getDrawable().getBounds().width() > previewImage.getDrawable().getBounds().height())) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        orientationChanged = true;

                    } else {

                        if (videoLayoutParams != null) {
                            videoLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            videoLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                            videoView.setDisplayAspectRatio(2);
                        }

                        if (previewLayoutParams != null) {
                            previewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            previewLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        }

                        zoomOutButton.setVisibility(View.GONE);
                        centerArea.setVisibility(View.GONE);
                        actionArea.setVisibility(View.VISIBLE);
                        userInfoArea.setVisibility(View.VISIBLE);
                        urlView.setVisibility(View.GONE);
                        updateCommentList();
                    }
                }
            }
        });

        zoomInButton = (ImageButton) findViewById(R.id.mlive_room_zoom_in);
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!host.isPrevueAvailable() || !TextUtils.isEmpty(host.getPrevueAttributes()) || previewImage.getDrawable() != null) {
                    allScreen = false;
                    if (videoWidth > videoHeight || (previewImage.getDrawable() != null && previewImage.getDrawable().getBounds().width() > previewImage.getDrawable().getBounds().height())) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        orientationChanged = true;
                    } else {

                        if (videoLayoutParams != null) {
                            // Restores the framed width from the video aspect. For example,
                            // 720x1280 with a 540 px player gives 540 * 720 / 1280 = 303 px.
                            videoLayoutParams.width = playerHeight * videoWidth / videoHeight;
                            videoLayoutParams.height = playerHeight;
                            videoView.setDisplayAspectRatio(1);
                        }

                        if (previewLayoutParams != null) {
                            previewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            previewLayoutParams.height = playerHeight;
                        }

                        zoomOutButton.setVisibility(View.VISIBLE);
                        centerArea.setVisibility(View.VISIBLE);
                        actionArea.setVisibility(View.GONE);
                        userInfoArea.setVisibility(View.GONE);
                        if (shortCut != null) {
                            urlView.setVisibility(View.VISIBLE);
                        }
                        updateCommentList();
                    }
                }
            }
        });

        // After a recreation, startPlayback may already have shown the preview image during
        // loadRoomInfo. The zoom button that matches the restored mode is shown here, since the
        // size callback that usually shows it never fires for an image.
        if (previewImage.getVisibility() == View.VISIBLE) {
            if (allScreen) {
                zoomInButton.setVisibility(View.VISIBLE);
            } else {
                zoomOutButton.setVisibility(View.VISIBLE);
            }
        }

        /**竖屏和横屏区别**/
        actionArea = findViewById(R.id.mlive_action_area);
        userInfoArea = findViewById(R.id.mlive_room_user_info_area);

        /**礼物**/
        giftContainer = (LinearLayout) findViewById(R.id.mlive_room_send_gift_area);
        // New gift rows slide in from 230dp left of their place. When that ends, the row just
        // added at index 0 plays its own animation. When a row's disappearing animation ends, the
        // next queued gift is tried. The default disappearing animator may be missing, hence the
        // null check.
        final LayoutTransition transition = new LayoutTransition();
        ObjectAnimator animIn = ObjectAnimator.ofFloat(null, "translationX", ScreenUtils.dpToPx(this, -230), 0);
        animIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                LogUtil.log("===anim====layoutTransition end");
                GiftFrameLayout giftView = (GiftFrameLayout) giftContainer.getChildAt(0);
                giftView.playAnimation(giftContainer);
            }
        });

        Animator disappearAnim = transition.getAnimator(LayoutTransition.DISAPPEARING);
        if (disappearAnim != null) {
            disappearAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    showNextGiftAnimation();
                }
            });
        }

        transition.setAnimator(LayoutTransition.APPEARING, animIn);
        giftContainer.setLayoutTransition(transition);

        // Reapplies the full-screen panel layout when the activity is recreated with allScreen
        // restored.
        if (allScreen) {
            zoomOutButton.setVisibility(View.GONE);
            centerArea.setVisibility(View.GONE);
            actionArea.setVisibility(View.VISIBLE);
            userInfoArea.setVisibility(View.VISIBLE);
        }

        //广告
        advertImage = (ImageView) findViewById(R.id.advert_image);
        // The advert stays hidden until loadAdvert receives one with an image.
        advertImage.setVisibility(View.GONE);

        loadAdvert();

        // Routes by advert type: 1 product detail, 2 business detail (also keyed by product id), 3
        // CMS page, 4 a form module that needs a signed-in user, 5 a web page unless AppLinkUtils
        // handles the link in the app. Other types do nothing. Any exception, including a class
        // name that cannot be resolved, is only printed.
        advertImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (advert != null) {
                        Intent intent = new Intent();
                        switch (advert.getType()) {
                            case 1:
                                intent.setAction("ixdelin.action.goto");
                                intent.putExtra("id", String.valueOf(advert.getContent().getProductId()));
                                intent.setData(Uri.parse(context.getString(R.string.app_id).concat("://module.product.detail")));
                                context.startActivity(intent);
                                break;
                            case 2:
                                intent.setAction("ixdelin.action.goto");
                                intent.putExtra("id", String.valueOf(advert.getContent().getProductId()));
                                intent.setData(Uri.parse(context.getString(R.string.app_id).concat("://module.business.detail")));
                                context.startActivity(intent);
                                break;
                            case 3:
                                intent.setAction("ixdelin.action.goto");
                                intent.putExtra("id", advert.getContent().getCmsId());
                                intent.setData(Uri.parse(context.getString(R.string.app_id).concat("://module.cms.detail")));
                                context.startActivity(intent);
                                break;
                            case 4:
                                if (TextUtils.isEmpty(UserSession.getInstance().getUserId(context))) {
                                    NavigationHelper.startSignIn(context);
                                } else {
                                    if (advert.getContent() != null && !TextUtils.isEmpty(advert.getContent().getModule())) {
                                        // The form screen's class is resolved at runtime from a
                                        // string resource name.
                                        Class clazz = Class.forName(getString(R.string.module_formset_full_activity_class_name));
                                        Intent intent2 = new Intent(context, clazz);
                                        intent2.putExtra("module", advert.getContent().getModule());
                                        intent2.putExtra("title", advert.getName());
                                        startActivity(intent2);
                                    }
                                }
                                break;
                            case 5:
                                String targetUrl = advert.getContent().getUrl();
                                if (targetUrl != null && targetUrl.contains("www.appmaker.example") && AppLinkUtils.handleAppLink(context, targetUrl)) {
                                    //如果是本App二维码，则监听到链接之后激活
                                } else {
                                    intent.setClass(context, WebViewActivity.class);
                                    intent.putExtra("intent_key_content", advert.getContent().getHtml());
                                    intent.putExtra("intent_key_url", advert.getContent().getUrl());
                                    intent.putExtra("intent_key_title", advert.getName());
                                    context.startActivity(intent);
                                }
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the advert image only when the response has one; errors leave it hidden.
     */
    private void loadAdvert() {
        /**广告**/
        LiveApiClient.getInstance().getAdvert(host.getObjectId(), new LiveApiClient.ResultCallback<Advert>() {
            @Override
            public void onSuccess(Advert result) {
                if (result != null && result.getImage() != null) {
                    advert = result;
                    advertImage.setVisibility(View.VISIBLE);
                    Glide.with(RoomActivity.this)
                            .load(UrlUtils.getFullUrl(advert.getImage()))
                            .into(advertImage);
                }
            }

            @Override
            public void onError(Throwable e) {

            }
        });
    }

    /**
     * Static so that at most one online-tracking thread exists across instances. A recreated
     * activity finds it still set and does not start another; onDestroy stops it and clears it.
     */
    private static Thread viewerThread;
    private static volatile boolean viewerStopped;

    /**
     * Member loading always starts. A restored roomInfo plays at once without contacting the
     * server. Otherwise enterRoom is called unless an enter message was already sent. The response
     * stores roomInfo, starts playback, shows the zoom button for the current mode and sends the
     * enter message if the IM join is already done.
     */
    private void loadRoomInfo() {
        loadMembers();
        if (roomInfo != null) {
            startPlayback();
        } else if (!enterMessageSent) {
            trackViewerOpenSession();
            LiveApiClient.getInstance().enterRoom(host.getRoomId(), host.getObjectId(), userId, userName, token, new LiveApiClient.ResultCallback<RoomInfo>() {
                @Override
                public void onSuccess(RoomInfo result) {
                    roomInfo = result;
                    startPlayback();
                    if (allScreen) {
                        if (zoomInButton != null) {
                            zoomInButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (zoomOutButton != null) {
                            zoomOutButton.setVisibility(View.VISIBLE);
                        }
                    }

                    if (roomJoined) {
                        sendRoomMessage(true, new StringBuffer().append("enterRoom").append(":").append(userId).append(":").append(host.getImRoomId()).toString());
                        enterMessageSent = true;
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // Errors are told apart by code substrings in the message. 40415 is silent and
                    // leaves the viewer in the room. 40431 shows the required host levels and
                    // forces an exit. 46000 forces an exit with its own message. Anything else
                    // only shows a toast.
                    if (e.getMessage().contains("40415")) {
                        // 40415 不提示
                    } else if (e.getMessage().contains("40431")) {
                        LogUtil.showToast(RoomActivity.this, String.format(getString(R.string.mlive_room_privileges_exception), host.getLevels()));
                        exitForced = true;
                        finish();
                    } else if (e.getMessage().contains("46000")) {
                        LogUtil.showToast(RoomActivity.this, getString(R.string.mlive_room_enter_exception));
                        exitForced = true;
                        finish();
                    } else {
                        LogUtil.showToast(RoomActivity.this, R.string.mlive_room_toast_get_live_info_error);
                    }

                }
            });
        }
    }

    /**
     * A preview room shows either a still image, when no preview attributes are set, or a preview
     * video that seeks to the restored position, and then starts the countdown. A live room with
     * an RTMP address plays it. Otherwise the first room info retry runs after 30 seconds.
     */
    private void startPlayback() {
        if (host.isPrevueAvailable()) {
            if (TextUtils.isEmpty(host.getPrevueAttributes())) {
                previewImage.setVisibility(View.VISIBLE);

                Picasso.with(this).load(roomInfo.getPrevueUrl()).into(previewImage);
                previewLayoutParams = (RelativeLayout.LayoutParams) previewImage.getLayoutParams();
                if (allScreen) {
                    previewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    previewLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }
            } else {
                videoView.setVideoPath(roomInfo.getPrevueUrl());
                if (seekTime != 0) {
                    videoView.seekTo(seekTime);
                }
            }
            startPrevueCountdown();
        } else if (!TextUtils.isEmpty(roomInfo.getRtmp())) {
            // The path is always set before start, so the player restarts from the current RTMP
            // address.
            videoView.setVideoPath(roomInfo.getRtmp());
            videoView.start();
        } else {
            mainHandler.postDelayed(retryPlayRunnable, 30 * 1000);
        }
    }

    private void startPrevueCountdown() {
        long serverTime = System.currentTimeMillis();
        countDownView = (TextView) findViewById(R.id.count_down_view);
        countDownView.setVisibility(View.GONE);
        // The duration is measured against the device clock. An end time already in the past gives
        // a non-positive duration, for which CountDownTimer.start calls onFinish at once. The
        // label stays hidden until the first tick.
        prevueTimer = new CountDownTimer(host.getPrevueEndTime() - serverTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countDownView.setVisibility(View.VISIBLE);
                countDownView.setText(String.format(getString(R.string.mlive_item_count_down), DurationFormatter.format(millisUntilFinished)));
            }

            @Override
            public void onFinish() {
                // When the preview ends, the preview and label are hidden, the source is cleared
                // and the room info retry runs at once to fetch the live address.
                previewImage.setVisibility(View.GONE);
                countDownView.setVisibility(View.GONE);
                videoView.setVideoPath("");
                mainHandler.post(retryPlayRunnable);
            }
        }.start();
    }

    /**
     * Re-enters the room to get a fresh address and sets it as the source. If nothing is playing,
     * the player is started, or, in landscape full screen, the zoom-in button is clicked instead,
     * which returns to portrait. Its errors match loadRoomInfo's, except that 40415 also stops
     * playback.
     */
    private void refreshRoomInfo() {
        LiveApiClient.getInstance().enterRoom(host.getRoomId(), host.getObjectId(), userId, userName, token, new LiveApiClient.ResultCallback<RoomInfo>() {
            @Override
            public void onSuccess(RoomInfo result) {
                roomInfo = result;
                videoView.setVideoPath(roomInfo.getRtmp());
                if (!videoView.isPlaying()) {
                    if (allScreen && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        zoomInButton.performClick();
                    } else {
                        videoView.start();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                if (e.getMessage().contains("40415")) {
                    videoView.stopPlayback();
                } else if (e.getMessage().contains("40431")) {
                    LogUtil.showToast(RoomActivity.this, String.format(getString(R.string.mlive_room_privileges_exception), host.getLevels()));
                    exitForced = true;
                    finish();
                } else if (e.getMessage().contains("46000")) {
                    LogUtil.showToast(RoomActivity.this, getString(R.string.mlive_room_enter_exception));
                    exitForced = true;
                    finish();
                } else {
                    LogUtil.showToast(RoomActivity.this, R.string.mlive_room_toast_get_live_info_error);
                }

            }
        });
    }

    /**
     * The one comment adapter is attached to only one list at a time. Its text colour follows the
     * background, and activeList points at whichever list the message handlers should scroll.
     */
    private void updateCommentList() {
        if (allScreen) {
            activeList = landscapeCommentList;

            landscapeCommentList.setVisibility(View.VISIBLE);
            landscapeCommentList.setAdapter(commentAdapter);
            commentAdapter.setTextColor(R.color.white);

            commentList.setVisibility(View.GONE);
            commentList.setAdapter(null);
        } else {
            activeList = commentList;

            commentList.setVisibility(View.VISIBLE);
            commentList.setAdapter(commentAdapter);
            commentAdapter.setTextColor(R.color.normal_font_color);

            landscapeCommentList.setVisibility(View.GONE);
            landscapeCommentList.setAdapter(null);
        }
    }

    /**
     * The info dialog fields are updated only once the dialog exists. When the host is followed,
     * the header follow button disappears and the second button switches to the muted style;
     * otherwise both offer following.
     */
    private void refreshAttentionState() {
        if (infoDialog != null) {
            if (host.isCare()) {
                infoAttentionButton.setText(getString(R.string.mlive_room_no_attention));
            } else {
                infoAttentionButton.setText(getString(R.string.mlive_room_attention));
            }
            infoFans.setText(String.format(getString(R.string.mlive_room_fans), host.getFanCount()));
        }

        if (host.isCare()) {
            attentionButton.setVisibility(View.GONE);
            attentionButton2.setText(R.string.mlive_room_no_attention2);
            attentionButton2.setBackgroundResource(R.drawable.mlive_bg_no_attention);
            attentionButton2.setTextColor(getResources().getColor(R.color.normal_hint_color));
        } else {
            attentionButton.setVisibility(View.VISIBLE);
            attentionButton2.setText(R.string.mlive_room_attention2);
            attentionButton2.setBackgroundResource(R.drawable.mlive_bg_attention);
            attentionButton2.setTextColor(getResources().getColor(R.color.orange));
        }
    }

    /**
     * The gift button appears only after a non-empty list arrives. The icons are preloaded so the
     * gift rows can show them. An error leaves both the list and the button unchanged.
     */
    private void loadGifts() {

        CommonApi.getInstance().getGifts(new CommonApi.UploadCallback<MaxResponse<Gift>>() {
            @Override
            public void onSuccess(MaxResponse<Gift> result) {
                if (result != null && result.getResults() != null && result.getResults().size() > 0) {
                    gifts.clear();
                    gifts.addAll(result.getResults());
                    GiftImageCache.getInstance(RoomActivity.this).loadGiftIcons(gifts);
                    giftButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(Throwable e) {
            }
        });
    }

    /**
     * The dialog is built on first use with the layout for the orientation at that moment, and it
     * shows the stored point balance. The pages are built on a later call if the gift list was
     * still empty, and each show refreshes the page adapters.
     */
    private void showGiftDialog() {
        if (giftDialog == null) {
            giftDialog = new Dialog(this, R.style.live_room_dialog);
            if (allScreen && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                giftDialog.setContentView(R.layout.mlive_dialog_gift_landscape);
            } else {
                giftDialog.setContentView(R.layout.mlive_dialog_gift);
            }

            giftIndicator = (Indicator) giftDialog.findViewById(R.id.gift_indicator);
            giftIndicator.setBackgroundResource(R.drawable.ic_indicator_gift_color);
            giftViewPager = (ViewPager) giftDialog.findViewById(R.id.gift_viewpager);

            giftRemainIntegral = (TextView) giftDialog.findViewById(R.id.live_remain_integral);
            String integral = UserSession.getInstance().getIntegral(this);
            giftRemainIntegral.setText(String.format(getString(R.string.mlive_send_gift_integral_remain), integral));
            giftAddIntegral = (TextView) giftDialog.findViewById(R.id.live_add_integral);
            giftAddIntegral.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntegralUtils.openIntegralRecharge(RoomActivity.this);
                }
            });

            giftSendButton = (TextView) giftDialog.findViewById(R.id.live_send_gift);
            giftSendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sending needs a selected cell. On success, "giftmessage:<giftId>" goes to
                    // the room without moderation, and the new balance parsed from the response
                    // updates both the label and the session; a failed parse is ignored. An error
                    // whose message contains "801" opens the recharge prompt; others are only
                    // logged.
                    if (selectedGiftView != null && selectedGift != null) {
                        final String giftId = selectedGift.getObjectId();
                        LiveApiClient.getInstance().sendGift(giftId, host.getObjectId(), new LiveApiClient.ResultCallback<ResponseBody>() {
                            @Override
                            public void onSuccess(ResponseBody result) {
                                String messageContent = "giftmessage".concat(":").concat(giftId);
                                sendRoomMessage(false, messageContent);

                                try {
                                    JSONObject jsonObject = new JSONObject(new String(result.bytes()));
                                    String currIntegral = jsonObject.optString("currIntegral");
                                    giftRemainIntegral.setText(String.format(getString(R.string.mlive_send_gift_integral_remain), currIntegral));
                                    UserSession.getInstance().setParam(RoomActivity.this, "integral", jsonObject.optLong("currIntegral"));
                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (e.getMessage().contains("801")) {
                                    IntegralUtils.showIntegralDialog(RoomActivity.this, R.string.mlive_send_gift_integral_error_message, null);
                                } else {
                                    LogUtil.log(getString(R.string.mlive_send_gift_integral_error));
                                }
                            }
                        });

                    }
                }
            });

            // Brings back the action area in full screen and keeps it hidden in the framed layout.
            giftDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    actionArea.setVisibility(allScreen ? View.VISIBLE : View.GONE);

                }
            });
        }

        giftDialog.show();
        // Portrait pages hold 8 gifts in two rows of 4 columns, landscape pages hold 7 in one row,
        // since columns are pageSize / 2 above 7 and pageSize otherwise.
        if (!giftPagesBuilt) {
            int pageSize = 8;
            if (allScreen && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                pageSize = 7;
            }
            WindowManager.LayoutParams params = giftDialog.getWindow().getAttributes();
            giftDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
            giftDialog.getWindow().setGravity(Gravity.BOTTOM);
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            giftDialog.getWindow().setAttributes(params);

            // Built again on the next show while the gift list has not loaded.
            giftPagesBuilt = !gifts.isEmpty();

            // Rounds the page count up. For example, 17 gifts at 8 per page give 17 / 8 = 2 plus
            // one for the remainder of 1, so 3 pages; at 7 per page the remainder 3 also gives 3
            // pages.
            int giftPageCount = gifts.size() % pageSize > 0 ? gifts.size() / pageSize + 1 : gifts.size() / pageSize;
            giftPages = new ArrayList<>();
            giftPagerAdapter = new GridPagerAdapter(giftPages);
            giftViewPager.setAdapter(giftPagerAdapter);

            // With one page or none, the indicator is hidden but keeps its space.
            if (giftPageCount <= 1) {
                giftIndicator.setVisibility(View.INVISIBLE);
            } else {
                giftIndicator.setVisibility(View.VISIBLE);
            }

            giftIndicator.setCount(giftPageCount);
            giftIndicator.setCurrentItem(0);
            giftViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    giftIndicator.setCurrentItem(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            for (int i = 0; i < giftPageCount; i++) {

                final GridView giftGrid = new GridView(this);

                final GiftAdapter giftAdapter = new GiftAdapter(this, gifts, i, pageSize);

                giftGrid.setAdapter(giftAdapter);
                giftGrid.setClickable(true);
                giftGrid.setFocusable(true);
                giftGrid.setNumColumns(pageSize > 7 ? pageSize / 2 : pageSize);
                giftGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

                giftPages.add(giftGrid);

                giftGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // selectedGift and selectedGiftView follow the last tapped cell, and the
                        // send button needs both.
                        selectedGift = (Gift) giftAdapter.getItem(position);

                        if (selectedGiftView == null) {
                            selectedGiftView = view;
                            view.setBackgroundResource(R.drawable.mlive_bg_gift_select);
                        } else {
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    selectedGiftView.setBackground(null);
                                }
                            } catch (Exception e) {
                                selectedGiftView.setBackgroundDrawable(null);
                            }
                            selectedGiftView = view;
                            view.setBackgroundResource(R.drawable.mlive_bg_gift_select);
                        }
                    }
                });
            }

            giftPagerAdapter.notifyDataSetChanged();
        }

        // Runs on every show, so the pages pick up any changes in the shared gift list since the
        // last opening.
        for (GridView pageView : giftPages) {
            ((GiftAdapter) pageView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Builds the host info dialog once and only updates the follow label on later shows. The
     * detail button starts HostInfoActivity with request code 11, whose returned Host replaces the
     * current one in onActivityResult. The report button passes the host's system user id.
     */
    private void showHostInfoDialog() {

        if (infoDialog == null) {
            infoDialog = new Dialog(this, R.style.live_room_dialog);
            infoDialog.setContentView(R.layout.mlive_dialog_live_info);
            infoCloseButton = (ImageView) infoDialog.findViewById(R.id.mlive_dialog_close_info);
            infoCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    infoDialog.dismiss();
                }
            });

            infoIcon = (ImageView) infoDialog.findViewById(R.id.mlive_dialog_icon);
            Picasso.with(this).load(UrlUtils.getResizedUrl(this, host.getIcon(), 60, 60)).transform(new CircleTransform()).placeholder(R.mipmap.ic_user).error(R.mipmap.ic_user).into(infoIcon);
            infoName = (TextView) infoDialog.findViewById(R.id.mlive_dialog_name);
            infoName.setText(host.getName());

            infoAddress = (TextView) infoDialog.findViewById(R.id.mlive_dialog_address);
            infoAddress.setText(host.getHometown());

            infoFans = (TextView) infoDialog.findViewById(R.id.mlive_dialog_fans);
            infoFans.setText(String.format(getString(R.string.mlive_room_fans), host.getFanCount()));

            infoAttentionButton = (TextView) infoDialog.findViewById(R.id.mlive_dialog_attention);
            infoAttentionButton.setOnClickListener(attentionClickListener);

            infoDetailButton = (TextView) infoDialog.findViewById(R.id.mlive_dialog_detail);
            infoDetailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RoomActivity.this, HostInfoActivity.class);
                    intent.putExtra("intent_key_host_info", host);
                    startActivityForResult(intent, 11);
                    infoDialog.dismiss();
                }
            });

            infoDialog.findViewById(R.id.mlive_dialog_report).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RoomActivity.this, ReportActivity.class);
                    intent.putExtra("host_id", host.getSysUserId());
                    startActivity(intent);
                    infoDialog.dismiss();
                }
            });
        }

        if (host.isCare()) {
            infoAttentionButton.setText(getString(R.string.mlive_room_no_attention));
        } else {
            infoAttentionButton.setText(getString(R.string.mlive_room_attention));
        }
        infoDialog.show();
    }

    /**
     * Pages through members with pageSize 10, starting after those already in the list. Each
     * response replaces memberTotal with the server count. A page shorter than pageSize marks the
     * end, so 10 results allow another request and 4 do not.
     */
    private void loadMembers() {

        if (!allMembersLoaded) {
            if (members != null) {
                memberOffset = members.size();
            }
            LiveApiClient.getInstance().getRoomMembers(memberOffset, pageSize, "-updatedAt", host.getObjectId(), new LiveApiClient.ResultCallback<MaxResponse<RoomMember>>() {
                @Override
                public void onSuccess(MaxResponse<RoomMember> result) {
                    if (result != null && result.getResults() != null) {

                        memberTotal = result.getCount();
                        setMemberCount(String.valueOf(memberTotal));

                        if (result.getResults().size() < pageSize) {
                            allMembersLoaded = true;
                        }

                        if (members == null) {
                            members = new ArrayList<>();
                        }

                        members.addAll(result.getResults());
                        memberAdapter.notifyDataSetChanged();
                    }
                    loadingMembers = false;
                }

                @Override
                public void onError(Throwable e) {
                    loadingMembers = false;
                }
            });
        }
    }

    /**
     * Keeps the framed and full-screen headers showing the same count.
     */
    private void setMemberCount(String count) {
        memberNo.setText(count);
        memberCount2.setText(count);
    }

    /**
     * The time is in seconds; -1 means no end, so no timer runs and the mute lasts until a
     * muzzledDisable arrives. With the tick interval equal to the duration, the only real work
     * happens in onFinish. For example, 600 gives a 600000 ms timer.
     */
    private void startMuzzleTimer(long time) {
        LogUtil.log("time:" + time / 1000);
        if (time != -1) {
            cancelMuzzleTimer();
            muzzleTimer = new CountDownTimer(time * 1000, time * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    LogUtil.log("time:" + millisUntilFinished / 1000);
                }

                @Override
                public void onFinish() {
                    roomInfo.setMuzzled(false);
                    roomInfo.setTime(0);
                }
            }.start();
        }
    }

    private void cancelMuzzleTimer() {
        if (muzzleTimer != null) {
            muzzleTimer.cancel();
        }
    }

    /**
     * Outside full screen gift messages are only listed; there is no backlog to replay after
     * entering full screen.
     */
    private void queueGiftAnimation(Comment comment) {
        // 仅全屏时显示礼物动画
        if (allScreen) {
            pendingGiftComments.add(comment);
            showNextGiftAnimation();
        }
    }

    /**
     * The three rows are inflated on the first call; in landscape the container is first pulled
     * 40dp down. Each call handles only the queue head: gifts not in the loaded list are skipped
     * in turn, and otherwise the head takes the first free row when neither other row is
     * animating, or adds a combo to a showing row with the same gift.
     */
    public void showNextGiftAnimation() {
        if (inflater == null) {
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                ((RelativeLayout.LayoutParams) giftContainer.getLayoutParams()).setMargins(0, 0, 0, ScreenUtils.dpToPx(this, -40));
            }
            inflater = LayoutInflater.from(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            giftView1 = (GiftFrameLayout) inflater.inflate(R.layout.mlive_item_send_gift, null);
            giftView1.setLayoutParams(params);
            giftView2 = (GiftFrameLayout) inflater.inflate(R.layout.mlive_item_send_gift, null);
            giftView2.setLayoutParams(params);
            giftView3 = (GiftFrameLayout) inflater.inflate(R.layout.mlive_item_send_gift, null);
            giftView3.setLayoutParams(params);
        }

        if (pendingGiftComments.size() > 0) {
            Comment comment = pendingGiftComments.get(0);
            // The body has the form "giftmessage:<giftId>", so the id is field 1. A Gift carrying
            // only that id is looked up in the loaded list with indexOf.
            String[] contents = comment.getContent().split(":");
            Gift gift = new Gift();
            gift.setObjectId(contents[1]);
            // A gift missing from the loaded list (or sent before it loaded) has no notice.
            if (gifts.indexOf(gift) == -1) {
                pendingGiftComments.remove(comment);
                showNextGiftAnimation();
                return;
            }

            // If the head can be placed nowhere, it stays queued; the next disappearing animation
            // end calls this method again.
            if (!giftView1.isShowing() && giftContainer.indexOfChild(giftView1) == -1) {
                if (!giftView2.isAnimating() && !giftView3.isAnimating()) {
                    giftView1.setGift(comment, contents, gifts.get(gifts.indexOf(gift)));
                    pendingGiftComments.remove(comment);
                    giftContainer.addView(giftView1, 0);
                }
            } else if (giftView1.isShowing() && giftContainer.indexOfChild(giftView1) > -1 && giftView1.isSameGift(comment)) {
                giftView1.addCombo();
                pendingGiftComments.remove(comment);
            } else if (!giftView2.isShowing() && giftContainer.indexOfChild(giftView2) == -1) {
                if (!giftView1.isAnimating() && !giftView3.isAnimating()) {
                    giftView2.setGift(comment, contents, gifts.get(gifts.indexOf(gift)));
                    pendingGiftComments.remove(comment);
                    giftContainer.addView(giftView2, 0);
                }
            } else if (giftView2.isShowing() && giftContainer.indexOfChild(giftView2) > -1 && giftView2.isSameGift(comment)) {
                giftView2.addCombo();
                pendingGiftComments.remove(comment);
            } else if (!giftView3.isShowing() && giftContainer.indexOfChild(giftView3) == -1) {
                if (!giftView1.isAnimating() && !giftView2.isAnimating()) {
                    giftView3.setGift(comment, contents, gifts.get(gifts.indexOf(gift)));
                    pendingGiftComments.remove(comment);
                    giftContainer.addView(giftView3, 0);
                }
            } else if (giftView3.isShowing() && giftContainer.indexOfChild(giftView3) > -1 && giftView3.isSameGift(comment)) {
                giftView3.addCombo();
                pendingGiftComments.remove(comment);
            }
        }
    }

    /**
     * Every exit path returns the current Host, with its follow state and fan count, to the
     * caller.
     */
    @Override
    public void finish() {
        Intent intent = new Intent().putExtra("intent_key_host_info", host);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 11 comes from the info dialog's detail button; the returned Host replaces
        // the current one and the follow buttons are refreshed.
        if (resultCode == RESULT_OK && requestCode == 11) {
            host = (Host) data.getSerializableExtra("intent_key_host_info");
            refreshAttentionState();
        }
    }

    /**
     * Back in full screen restores the framed layout through the zoom-in button instead of
     * leaving.
     */
    @Override
    public void onBackPressed() {
        if (allScreen) {
            zoomInButton.performClick();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The window feature must be requested before setContentView. A Host restored from the saved
     * state comes first, then the intent extra, then a lookup by the "id" extra; if none is found
     * the screen shows a toast and closes. Both Host paths run the same init sequence.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        context = this;
        mainHandler = new Handler();

        // For example, at density 3 the player is 180 * 3 = 540 px high.
        playerHeight = ScreenUtils.dpToPx(this, 180);

        if (savedInstanceState != null) {
            allScreen = savedInstanceState.getBoolean("isAllScreen");
            host = (Host) savedInstanceState.getSerializable("mHost");
            roomInfo = (RoomInfo) savedInstanceState.getSerializable("mRoomInfo");
            comments = (ArrayList<Comment>) savedInstanceState.getSerializable("comments");
            shortCut = (ShortCut) savedInstanceState.getSerializable("mShortCut");
            enterMessageSent = savedInstanceState.getBoolean("hasSendEnterMessage");
            seekTime = savedInstanceState.getLong(INTENT_KEY_SEEK_TIME);
        }

        // 取消 Activity 标题
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.mlive_activity_room);

        if (host == null) {
            host = (Host) getIntent().getSerializableExtra(RoomActivity.INTENT_KEY_HOST);
        }

        userId = UserSession.getInstance().getUserId(this);
        userName = UserSession.getInstance().getUserName(this);
        token = UserSession.getInstance().getSessionToken(this);

        videoView = (PLVideoTextureView) findViewById(R.id.PLVideoTextureView);
        previewImage = (ImageView) findViewById(R.id.preview_image_view);

        //首先初始化弹幕
        initDanmaku();

        // loadRoomInfo runs before setupVideoPlayer. With a restored roomInfo, startPlayback
        // therefore runs at once and only needs videoView, previewImage and mainHandler, which are
        // already set.
        if (host != null) {
            loadRoomInfo();
            loginIm();
            setupVideoPlayer();
            initShortCut();
            initChatInputDialog();
            loadGifts();
        } else {
            String id = getIntent().getStringExtra("id");
            if (!TextUtils.isEmpty(id)) {
                LiveApiClient.getInstance().getHostById(id, new LiveApiClient.ResultCallback<MaxResponse<Host>>() {
                    @Override
                    public void onSuccess(MaxResponse<Host> result) {
                        if (result != null && result.getResults() != null && result.getResults().size() > 0) {
                            host = result.getResults().get(0);

                            loadRoomInfo();
                            loginIm();
                            setupVideoPlayer();
                            initShortCut();
                            initChatInputDialog();
                            loadGifts();
                        } else {
                            LogUtil.showToast(RoomActivity.this, R.string.mlive_room_exit_exception);
                            finish();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.showToast(RoomActivity.this, R.string.mlive_room_exit_exception);
                        finish();
                    }
                });
            } else {
                LogUtil.showToast(this, R.string.mlive_room_exit_exception);
                finish();
            }
        }

        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /**
     * The leave message and exitRoom are sent only on a normal exit: not after a forced removal,
     * and not when the activity is being recreated for rotation. Afterwards it removes the IM
     * handlers, releases the connection kept by joinImRoom, stops the tracking thread and the
     * pending retry, cancels the preview timer and releases the danmaku view.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        pendingJudgeComments.clear();
        videoView.stopPlayback();

        if (!exitForced && !orientationChanged && host != null) {
            sendRoomMessage(true, "leaveRoom" + ":" + userId + ":" + host.getImRoomId());

            LiveApiClient.getInstance().exitRoom(host.getRoomId(), host.getObjectId(), userId, new LiveApiClient.ResultCallback<ResponseBody>() {
                @Override
                public void onSuccess(ResponseBody result) {
                    LogUtil.log("==========exitRoom:success");
                }

                @Override
                public void onError(Throwable e) {
                    LogUtil.log("==========exitRoom:failed");
                }
            });

        }

        if (imParrot != null) {
            imParrot.offMessage(messageHandler);
            imParrot.offSystemMessage(systemMessageHandler);
            imParrot.offSelfMessage(selfMessageHandler);
        }

        RetrofitClient.getInstance().releaseConnection();
        if (viewerThread != null) {
            viewerStopped = true;
            viewerThread.interrupt();
            viewerThread = null;
        }

        mainHandler.removeCallbacks(retryPlayRunnable);
        if (prevueTimer != null) {
            prevueTimer.cancel();
        }

        if (danmakuView != null) {
            danmakuView.release();
            danmakuView = null;
        }
    }

    /**
     * Pauses the video, and the bullet comments once prepared, while the screen is hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();

        videoView.pause();

        if (danmakuView != null && danmakuView.isPrepared()) {
            danmakuView.pause();
        }
    }

    /**
     * After returning, playback restarts and a paused danmaku view resumes with the limit and
     * visibility read again from preferences. The IM handlers are removed before being added, so
     * each stays registered once, including after onSaveInstanceState removed them.
     */
    @Override
    protected void onResume() {
        super.onResume();

        videoView.start();
        if (danmakuView != null && danmakuView.isPrepared() && danmakuView.isPaused()) {
            danmakuView.resume();

            int danmakuNum = SharedPreferencesUtils.getInt(getApplicationContext(), "danmaka_file", "danmaka_num", 20);
            danmakuContext.setMaximumVisibleSizeInScreen(danmakuNum);

            boolean isOpen = SharedPreferencesUtils.getBoolean(getApplicationContext(), "danmaka_file", "danmaka_switch", false);
            if (isOpen) {
                danmakuView.show();
            } else {
                danmakuView.hide();
            }
        }

        if (imParrot != null && messageHandler != null) {
            imParrot.offMessage(messageHandler);
            imParrot.offSystemMessage(systemMessageHandler);
            imParrot.offSelfMessage(selfMessageHandler);

            imParrot.onMessage(messageHandler);
            imParrot.onSystemMessage(systemMessageHandler);
            imParrot.onSelfMessage(selfMessageHandler);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Removes the handlers while the state is saved; onResume adds them again if this instance
        // comes back.
        if (imParrot != null) {
            imParrot.offMessage(messageHandler);
            imParrot.offSystemMessage(systemMessageHandler);
            imParrot.offSelfMessage(selfMessageHandler);
        }

        outState.putBoolean("isAllScreen", allScreen);
        outState.putSerializable("comments", comments);
        outState.putSerializable("mRoomInfo", roomInfo);
        outState.putSerializable("mHost", host);
        outState.putSerializable("mShortCut", shortCut);
        outState.putBoolean("hasSendEnterMessage", enterMessageSent);
        // Stores the current playback position as the seek time for the recreated instance.
        outState.putLong(INTENT_KEY_SEEK_TIME, videoView.getCurrentPosition());
    }

    /**
     * A shortcut restored from the saved state is shown without a request; otherwise the first one
     * from the server is used, and errors leave both views hidden. The framed view is shown only
     * outside full screen, the full-screen view always. Both open the shortcut's URL through
     * AppLinkUtils.
     */
    private void initShortCut() {
        final View.OnClickListener onClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLinkUtils.openUrl(RoomActivity.this, shortCut.getUrl(), shortCut.getName());
            }
        };
        if (shortCut != null) {
            if (!allScreen) {
                urlView.setVisibility(View.VISIBLE);
            }
            urlView2.setVisibility(View.VISIBLE);
            Picasso.with(RoomActivity.this).load(UrlUtils.getFullUrl(shortCut.getIcon())).transform(new CircleTransform()).error(R.mipmap.ic_live_quickactions).into((ImageView) urlView);
            Picasso.with(RoomActivity.this).load(UrlUtils.getFullUrl(shortCut.getIcon())).transform(new CircleTransform()).error(R.mipmap.ic_live_quickactions).into((ImageView) urlView2);
            urlView.setOnClickListener(onClickListener);
            urlView2.setOnClickListener(onClickListener);
        } else {
            LiveApiClient.getInstance().getShortCut(host.getObjectId(), new LiveApiClient.ResultCallback<MaxResponse<ShortCut>>() {
                @Override
                public void onSuccess(MaxResponse<ShortCut> result) {
                    if (result != null && result.getResults() != null && result.getResults().size() > 0) {
                        shortCut = result.getResults().get(0);
                        if (!allScreen) {
                            urlView.setVisibility(View.VISIBLE);
                        }
                        urlView2.setVisibility(View.VISIBLE);
                        Picasso.with(RoomActivity.this).load(UrlUtils.getFullUrl(shortCut.getIcon())).transform(new CircleTransform()).error(R.mipmap.ic_live_quickactions).into((ImageView) urlView);
                        Picasso.with(RoomActivity.this).load(UrlUtils.getFullUrl(shortCut.getIcon())).transform(new CircleTransform()).error(R.mipmap.ic_live_quickactions).into((ImageView) urlView2);
                        urlView.setOnClickListener(onClickListener);
                        urlView2.setOnClickListener(onClickListener);

                    }
                }

                @Override
                public void onError(Throwable e) {

                }
            });
        }
    }
    /**
     * Extra key under which a caller passes the serialized Host to open.
     */
    private static final String INTENT_KEY_HOST = "intent_key_host";
    /**
     * Set to the activity in onCreate; the advert click handler uses it for intents and string
     * lookups.
     */
    private Context context;
}

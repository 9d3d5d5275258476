package com.ixdelin.mobile.module.live.api;

import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.live.models.Advert;
import com.ixdelin.mobile.module.live.models.Attention;
import com.ixdelin.mobile.module.live.models.Host;
import com.ixdelin.mobile.module.live.models.JudgeComment;
import com.ixdelin.mobile.module.live.models.PlayBackModel;
import com.ixdelin.mobile.module.live.models.RecordUrl;
import com.ixdelin.mobile.module.live.models.Report;
import com.ixdelin.mobile.module.live.models.RoomInfo;
import com.ixdelin.mobile.module.live.models.RoomMember;
import com.ixdelin.mobile.module.live.models.ShortCut;

import java.util.ArrayList;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The live module's REST endpoints, relative to RetrofitClient's base URL. List queries take
 * skip / limit / order (comma list, '-' for descending) and a where clause as JSON that
 * LiveApiClient has already percent-encoded; count asks the server to include the total.
 */
public interface LiveApi {

    /** Hosts the signed-in user follows. */
    @GET("hosts/followed")
    Call<MaxResponse<Host>> getAttentionHostList(@Query("skip") int skip, @Query("limit") int limit,
                                                 @Query("order") String order, @Query("count") boolean count,
                                                 @Query(value = "where", encoded = true) String where);

    /** All hosts matching the where clause. */
    @GET("hosts")
    Call<MaxResponse<Host>> searchHostList(@Query("skip") int skip, @Query("limit") int limit,
                                           @Query("order") String order, @Query("count") boolean count,
                                           @Query(value = "where", encoded = true) String where);

    /** Same collection as searchHostList, with the server's default page. */
    @GET("hosts")
    Call<MaxResponse<Host>> getHostById(@Query("count") boolean count,
                                        @Query(value = "where", encoded = true) String where);

    /** Viewers in rooms, filtered by the where clause (hostId). */
    @GET("members")
    Call<MaxResponse<RoomMember>> getRoomMember(@Query("skip") int skip, @Query("limit") int limit,
                                                @Query("order") String order,
                                                @Query(value = "where", encoded = true) String where);

    /**
     * The answer is kept as a raw ResponseBody and not parsed. It must be closed once read.
     */
    @POST("reports")
    Call<ResponseBody> sendReport(@Body Report report);

    /** Body {"hostId", "status": 1 follow / 0 unfollow}. */
    @POST("follows")
    Call<Attention> attentionAction(@Body RequestBody body);

    /** Body {"content", "talkerId", "imRoomId"}; answers the stored, pending comment. */
    @POST("judgeComments")
    Call<JudgeComment> sendJudgeComment(@Body RequestBody body);

    /** Body {"objectIdList": [...]}; answers those comments of the room and talker with their status. */
    @POST("judgeComments/results/{imRoomId}/{talkerId}")
    Call<ArrayList<JudgeComment>> getJudgeResult(@Path("imRoomId") String imRoomId, @Path("talkerId") String talkerId,
                                                 @Body RequestBody body);

    /** Body {"hostId", "giftId", "number"}; answers {"currIntegral": n}. */
    @POST("gifts/send")
    Call<ResponseBody> sendGift(@Body RequestBody body);

    @POST("rooms/{roomId}/exit")
    Call<ResponseBody> exitRoom(@Path("roomId") String roomId, @Body RequestBody body);

    /**
     * Same room path as exitRoom. The answer is parsed into RoomInfo.
     */
    @POST("rooms/{roomId}/enter")
    Call<RoomInfo> enterRoom(@Path("roomId") String roomId, @Body RequestBody body);

    /** Playback records, filtered by the where clause (hostId). */
    @GET("playbacks")
    Call<MaxResponse<PlayBackModel>> getPlayBackList(@Query("skip") int skip, @Query("limit") int limit,
                                                     @Query("order") String order,
                                                     @Query(value = "where", encoded = true) String where);

    /**
     * recordId is a playback record's id. The answer carries the address in RecordUrl.downloadUrl.
     */
    @GET("playbacks/{recordId}/url")
    Call<RecordUrl> getRecordUrl(@Path("recordId") String recordId);

    /**
     * Returned in the same MaxResponse wrapper as the lists, but without skip or limit, so only
     * the server's default page comes back.
     */
    @GET("hosts/{hostId}/shortcuts")
    Call<MaxResponse<ShortCut>> getShortCut(@Path("hostId") String hostId);

    /**
     * One Advert per host, not a list.
     */
    @GET("hosts/{hostId}/advert")
    Call<Advert> getAdvert(@Path("hostId") String hostId);
}

/*
 * Turns app requests about live hosts, rooms, viewers, gifts, reports, judge comments, playback
 * records, shortcuts and adverts into asynchronous calls on one Retrofit service. Each reply comes
 * back through a single callback type. Query methods build a JSON filter object, URL-encode it and
 * pass it as the where argument, along with paging and sort strings. Most write methods send a
 * JSON object as an application/json request body. Every call is enqueued, and both of its
 * outcomes go through one shared pair of helpers, so each request ends in exactly one onSuccess or
 * onError.
 */
package com.ixdelin.mobile.module.live.api;

import android.net.Uri;

import com.ixdelin.mobile.module.common.RetrofitClient;
import com.ixdelin.mobile.module.common.utils.LogUtil;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.live.models.Advert;
import com.ixdelin.mobile.module.live.models.Attention;
import com.ixdelin.mobile.module.live.models.Host;
import com.ixdelin.mobile.module.live.models.JudgeComment;
import com.ixdelin.mobile.module.live.models.PlayBackModel;
import com.ixdelin.mobile.module.live.models.RecordUrl;
import com.ixdelin.mobile.module.live.models.RoomInfo;
import com.ixdelin.mobile.module.live.models.RoomMember;
import com.ixdelin.mobile.module.live.models.ShortCut;

import java.util.ArrayList;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LiveApiClient {
    /**
     * Retrofit-generated proxy for LiveApi, built once in the constructor and never reassigned, so
     * every request shares the configuration of RetrofitClient's instance.
     */
    private LiveApi api;
    private static LiveApiClient instance;

    private LiveApiClient() {
        api = RetrofitClient.getInstance().create(LiveApi.class);
    }

    /**
     * Creates the client on the first call and returns the same object afterwards; nothing resets
     * it, so the service proxy lives as long as the class.
     */
    public static LiveApiClient getInstance() {
        if (instance == null) {
            instance = new LiveApiClient();
        }
        return instance;
    }

    /**
     * Transport-level failures from onFailure land here, such as no connection, a timeout or a
     * reply that could not be converted; the message is logged and the original Throwable is
     * handed to the caller unchanged.
     */
    private <T> void handleFailure(Throwable t, ResultCallback<T> callback) {
        LogUtil.log("response failure : " + t.getMessage());
        callback.onError(t);
    }

    private <T> void handleResponse(Response<T> response, ResultCallback<T> callback) {
        // Success needs both a 2xx status and a non-null body, so a 2xx reply with no body, such
        // as 204, is reported through onError rather than onSuccess.
        if (response.isSuccessful() && response.body() != null) {
            LogUtil.log("response body : " + response.body());
            callback.onSuccess(response.body());
        } else {

            String error = null;

            // For a 404 whose error body is "not found" the message reads " error code : 404 error
            // body : not found response body : null". If reading the error body throws, or the
            // error body is null, the exception is printed, error stays null, and the caller
            // receives a Throwable with a null message.
            try {
                error = " error code : " + response.code() + " error body : " + response.errorBody().string() + " response body : " + response.body();
            } catch (Exception e) {
                e.printStackTrace();
            }

            LogUtil.log(error);
            // HTTP errors are wrapped in a plain Throwable so they reach the same onError as
            // transport failures; callers can tell the two apart only by the message text.
            callback.onError(new Throwable(error));

        }
    }

    /**
     * Fetches one page of hosts, with skip as the offset and limit as the page size, filtering out
     * disabled hosts, and delivers the MaxResponse page.
     */
    public void getAttentionHostList(int skip, int limit, final ResultCallback<MaxResponse<Host>> callback) {
        JSONObject whereCondition = new JSONObject();
        try {
            whereCondition.put("disabled", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Uri.encode escapes every character except letters, digits, the unreserved marks and the
        // ':' passed as allowed, so {"disabled":0} becomes %7B%22disabled%22:0%7D before it is
        // sent as the where argument.
        String where = Uri.encode(whereCondition.toString(), ":");
        // Sorts by status, then viewer count, both descending, and passes true for the boolean
        // flag that asks for the total count.
        api.getAttentionHostList(skip, limit, "-status,-viewerCount", true, where).enqueue(new Callback<MaxResponse<Host>>() {
            @Override
            public void onResponse(Call<MaxResponse<Host>> call, Response<MaxResponse<Host>> response) {
                handleResponse(response, callback);
            }

            @Override
            public void onFailure(Call<MaxResponse<Host>> call, Throwable t) {
                handleFailure(t, callback);
            }
        });
    }

    /**
     * Searches non-disabled hosts whose name matches the keyword as a regular expression, ordered
     * by viewer count descending, one page at a time.
     */
    public void searchHosts(int skip, int limit, String keyword, final ResultCallback<MaxResponse<Host>> callback) {
        JSONObject whereCondition = new JSONObject();
        // If keyword is null, Pattern.quote throws before either key is put; the empty catch
        // swallows it and the where stays {}, so neither the name filter nor the disabled filter
        // is sent.
        try {
            // The keyword is quoted, so characters like '.', '*' or '(' match themselves; the "i"
            // option ignores case.
            whereCondition.put("name", new JSONObject().put("$regex", Pattern.quote(keyword)).put("$options", "i"));
            whereCondition.put("disabled", 0);

        } catch (Exception ignored) {
        }
        String where = Uri.encode(whereCondition.toString(), ":");
        api.searchHostList(skip, limit, "-viewerCount", true, where).enqueue(new Callback<MaxResponse<Host>>() {
            @Override
            public void onResponse(Call<MaxResponse<Host>> call, Response<MaxResponse<Host>> response) {
                handleResponse(response, callback);
            }

            @Override
            public void onFailure(Call<MaxResponse<Host>> call, Throwable t) {
                handleFailure(t, callback);
            }
        });
    }

    /**
     * Pages through the members of one host's room; order is passed through untouched, so the
     * caller picks the sort string.
     */
    public void getRoomMembers(int skip, int limit, String order, String hostId, final ResultCallback<MaxResponse<RoomMember>> callback) {
        JSONObject whereCondition = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key rather than storing null, so a null
            // hostId yields the where {} and no host filter.
            whereCondition.put("hostId", hostId);
        } catch (Exception ignored) {

        }
        String where = Uri.encode(whereCondition.toString(), ":");
        api.getRoomMember(skip, limit, order, where).enqueue(new Callback<MaxResponse<RoomMember>>() {
            @Override
            public void onResponse(Call<MaxResponse<RoomMember>> call, Response<MaxResponse<RoomMember>> response) {
                handleResponse(response, callback);
            }

            @Override
            public void onFailure(Call<MaxResponse<RoomMember>> call, Throwable t) {
                handleFailure(t, callback);
            }
        });
    }

    /**
     * Hands the Report object to the service as it is, so its serialization is left to the
     * converter configured in RetrofitClient; on success the raw ResponseBody is passed on
     * unparsed.
     */
    public void sendReport(com.ixdelin.mobile.module.live.models.Report report, final ResultCallback<okhttp3.ResponseBody> callback) {
        api.sendReport(report).enqueue(new Callback<okhttp3.ResponseBody>() {
            @Override
            public void onResponse(Call<okhttp3.ResponseBody> call, Response<okhttp3.ResponseBody> response) {
                handleResponse(response, callback);
            }

            @Override
            public void onFailure(Call<okhttp3.ResponseBody> call, Throwable t) {
                handleFailure(t, callback);
            }
        });
    }

    /**
     * Posts hostId and the given status int as JSON, with no check on the status value, and
     * delivers the Attention object parsed from the reply.
     */
    public void updateAttention(String hostId, int status, final ResultCallback<Attention> callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("hostId", hostId);
            body.put("status", status);
        } catch (Exception ignored) {

        }
        // The JSON text goes out as the raw request body with an application/json content type,
        // bypassing the Retrofit converter used for typed bodies such as Report.
        okhttp3.RequestBody requestBody = okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), body.toString());
        api.attentionAction(requestBody).enqueue(new Callback<Attention>() {
            @Override
            public void onResponse(Call<Attention> call, Response<Attention> response) {
                handleResponse(response, callback);
            }

            @Override
            public void onFailure(Call<Attention> call, Throwable t) {
                handleFailure(t, callback);
            }
        });
    }

    /**
     * Looks up one host by objectId and still returns a MaxResponse page, which is empty when the
     * filter below rejects the host.
     */
    public void getHostById(String objectId, final ResultCallback<MaxResponse<Host>> callback) {
        JSONObject where = new JSONObject();
        try {
            where.put("objectId", objectId);
            where.put("disabled", 0);
            // The $or list accepts a host either with status 1 or, through the nested $and, with
            // playback true and a recentRecordId present. Together with objectId and disabled the
            // filter has the shape
            // {"objectId":id,"disabled":0,"$or":[{"status":1},{"$and":[{"playback":true},{"recentRecordId":{"$exists":true}}]}]}.
            JSONArray playBackAnd = new JSONArray();
            playBackAnd.put(new JSONObject().put("playback", true));
            playBackAnd.put(new JSONObject().put("recentRecordId", new JSONObject().put("$exists", true)));
            JSONArray playBackCondition = new JSONArray();
            playBackCondition.put(new JSONObject().put("status", 1));
            playBackCondition.put(new JSONObject().put("$and", playBackAnd));
            where.put("$or", playBackCondition);
        } catch (Exception ignored) {

        }
        String w = Uri.encode(where.toString(), ":");
        api.getHostById(true, w).enqueue(new Callback<MaxResponse<Host>>() {
            @Override
            public void onResponse(Call<MaxResponse<Host>> call, Response<MaxResponse<Host>> response) {
                handleResponse(response, callback);
            }

            @Override
            public void onFailure(Call<MaxResponse<Host>> call, Throwable t) {
                handleFailure(t, callback);
            }
        });

    }

    /**
     * The room id is sent under the key imRoomId and talkerId as a JSON number, while
     * getJudgeResult takes the talker id as a String.
     */
    public void sendJudgeComment(String roomId, String content, int talkerId, final ResultCallback<JudgeComment> callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("content", content);
            body.put("talkerId", talkerId);
            body.put("imRoomId", roomId);
        } catch (JSONException ignored) {

        }
        okhttp3.RequestBody requestBody = okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), body.toString());
        api.sendJudgeComment(requestBody).enqueue(new Callback<JudgeComment>() {
            @Override
            public void onResponse(Call<JudgeComment> call, Response<JudgeComment> response) {
                handleResponse(response, callback);
            }

            @Override
            public void onFailure(Call<JudgeComment> call, Throwable t) {
                handleFailure(t, callback);
            }
        });
    }

    /**
     * 送礼物
     *
     * @param giftId   礼物id
     * @param hostId   直播间id
     * @param callback
     */
    public void sendGift(String giftId, String hostId, final ResultCallback<okhttp3.ResponseBody> callback) {

        // Each call sends a number of 1, since the method has no quantity parameter. The log line
        // prints the URL-encoded form, but the body sent is the unencoded JSON.
        JSONObject body = new JSONObject();
        try {
            body.put("hostId", hostId);
            body.put("giftId", giftId);
            body.put("number", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.log(Uri.encode(body.toString(), ":"));

        okhttp3.RequestBody requestBody = okhttp3.RequestBody.
                create(okhttp3.MediaType.parse("application/json"), body.toString());
        api.sendGift(requestBody).enqueue(new Callback<okhttp3.ResponseBody>() {
            @Override
            public void onResponse(Call<okhttp3.ResponseBody> call, Response<okhttp3.ResponseBody> response) {
                handleResponse(response, callback);
            }

            @Override
            public void onFailure(Call<okhttp3.ResponseBody> call, Throwable t) {
                handleFailure(t, callback);
            }
        });
    }

    /**
     * 离开直播间
     *
     * @param roomId
     * @param hostId
     * @param viewerId
     * @param callback
     */
    public void exitRoom(String roomId, String hostId, String viewerId, final ResultCallback<okhttp3.ResponseBody> callback) {
        // A null hostId or viewerId is dropped from the body by JSONObject.put instead of being
        // sent as null.
        JSONObject body = new JSONObject();
        try {
            body.put("hostId", hostId);
            body.put("viewerId", viewerId);
        } catch (Exception ignored) {

        }
        okhttp3.RequestBody requestBody = okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), body.toString());
        api.exitRoom(roomId, requestBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                handleResponse(response, callback);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handleFailure(t, callback);
            }
        });
    }


    /**
     * 进入直播间
     *
     * @param roomId     直播间id
     * @param hostId
     * @param viewerId
     * @param viewerName
     * @param viewerIcon
     * @param callback
     */
    public void enterRoom(String roomId, String hostId, String viewerId, String viewerName, String viewerIcon, final ResultCallback<RoomInfo> callback) {

        // viewerName and viewerIcon are sent only on entry, not in exitRoom; on success the caller
        // receives the RoomInfo parsed from the reply.
        JSONObject body = new JSONObject();
        try {
            // As in exitRoom, the body carries the hostId, while the roomId goes in the path.
            body.put("hostId", hostId);
            body.put("viewerId", viewerId);
            body.put("viewerName", viewerName);
            body.put("viewerIcon", viewerIcon);

        } catch (Exception ignored) {

        }

        okhttp3.RequestBody requestBody = okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), body.toString());

        api.enterRoom(roomId, requestBody).enqueue(new Callback<RoomInfo>() {
            @Override
            public void onResponse(Call<RoomInfo> call, Response<RoomInfo> response) {
                handleResponse(response, callback);
            }

            @Override
            public void onFailure(Call<RoomInfo> call, Throwable t) {
                handleFailure(t, callback);
            }
        });
    }

    public void getJudgeResult(String imRoomId, String talkerId, ArrayList<JudgeComment> comments, final ResultCallback<ArrayList<JudgeComment>> callback) {
        JSONArray array = new JSONArray();
        // Only each comment's objectId is sent, in list order; an empty list still sends
        // {"objectIdList":[]}.
        for (int i = 0; i < comments.size(); i++) {
            JudgeComment comment = comments.get(i);
            array.put(comment.getObjectId());
        }
        JSONObject body = new JSONObject();
        try {
            body.put("objectIdList", array);
        } catch (Exception ignored) {

        }
        okhttp3.RequestBody requestBody = okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), body.toString());
        // The reply is parsed as a plain list rather than a MaxResponse page, so no paging data
        // comes back.
        api.getJudgeResult(imRoomId, talkerId, requestBody).enqueue(new Callback<ArrayList<JudgeComment>>() {
            @Override
            public void onResponse(Call<ArrayList<JudgeComment>> call, Response<ArrayList<JudgeComment>> response) {
                handleResponse(response, callback);
            }

            @Override
            public void onFailure(Call<ArrayList<JudgeComment>> call, Throwable t) {
                handleFailure(t, callback);
            }
        });
    }

    /**
     * Lists all non-disabled hosts through the same search endpoint as searchHosts but without a
     * name filter, sorting by status, then isPrevue, then viewer count, each descending.
     */
    public void searchPrevueHostList(int skip, int limit, final ResultCallback<MaxResponse<Host>> callback) {
        JSONObject whereCondition = new JSONObject();
        try {
            whereCondition.put("disabled", 0);

        } catch (Exception e) {
            e.printStackTrace();
        }
        String where = Uri.encode(whereCondition.toString(), ":");
        api.searchHostList(skip, limit, "-status,-isPrevue,-viewerCount", true, where).enqueue(new Callback<MaxResponse<Host>>() {
            @Override
            public void onResponse(Call<MaxResponse<Host>> call, Response<MaxResponse<Host>> response) {
                handleResponse(response, callback);
            }

            @Override
            public void onFailure(Call<MaxResponse<Host>> call, Throwable t) {
                handleFailure(t, callback);
            }
        });
    }

    /**
     * 获取回放列表
     *
     * @param skip
     * @param limit
     * @param order
     * @param hostId
     * @param callback
     */
    public void getPlayBackList(int skip, int limit, String order, String hostId, final ResultCallback<MaxResponse<PlayBackModel>> callback) {
        JSONObject whereCondition = new JSONObject();
        try {
            whereCondition.put("hostId", hostId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The same filter is encoded twice, once for the log and once for the request, and both
        // calls produce the same string.
        LogUtil.log(Uri.encode(whereCondition.toString(), ":"));

        api.getPlayBackList(skip, limit, order, Uri.encode(whereCondition.toString(), ":"))
                .enqueue(new Callback<MaxResponse<PlayBackModel>>() {
                    @Override
                    public void onResponse(Call<MaxResponse<PlayBackModel>> call, Response<MaxResponse<PlayBackModel>> response) {
                        handleResponse(response, callback);
                    }

                    @Override
                    public void onFailure(Call<MaxResponse<PlayBackModel>> call, Throwable t) {
                        handleFailure(t, callback);
                    }
                });
    }

    /**
     * 获取回放播放url
     *
     * @param recordId
     * @param callback
     */
    public void getRecordUrl(String recordId, final ResultCallback<RecordUrl> callback) {
        // recordId is passed directly with no where filter, and the RecordUrl model is delivered
        // as parsed.
        api.getRecordUrl(recordId).enqueue(new Callback<RecordUrl>() {
            @Override
            public void onResponse(Call<RecordUrl> call, Response<RecordUrl> response) {
                handleResponse(response, callback);
            }

            @Override
            public void onFailure(Call<RecordUrl> call, Throwable t) {
                handleFailure(t, callback);
            }
        });
    }
    /**
     * Unlike the list calls, hostId goes straight to the service with no JSON filter, no paging
     * and no sort string.
     */
    public void getShortCut(String hostId, final ResultCallback<MaxResponse<ShortCut>> callback) {
        api.getShortCut(hostId).enqueue(new Callback<MaxResponse<ShortCut>>() {
            @Override
            public void onResponse(Call<MaxResponse<ShortCut>> call, Response<MaxResponse<ShortCut>> response) {
                handleResponse(response, callback);
            }

            @Override
            public void onFailure(Call<MaxResponse<ShortCut>> call, Throwable t) {
                handleFailure(t, callback);
            }
        });
    }

    /**
     * Follows the same plain-id pattern as getShortCut, but the reply is a single Advert rather
     * than a page.
     */
    public void getAdvert(String hostId, final ResultCallback<Advert> callback) {
        api.getAdvert(hostId).enqueue(new Callback<Advert>() {
            @Override
            public void onResponse(Call<Advert> call, Response<Advert> response) {
                handleResponse(response, callback);
            }

            @Override
            public void onFailure(Call<Advert> call, Throwable t) {
                handleFailure(t, callback);
            }
        });
    }

    /**
     * Receiver used by every method here; each request ends in exactly one of its two calls, on
     * whichever thread Retrofit delivers its callbacks.
     */
    public interface ResultCallback<T> {

        void onSuccess(T response);

        /**
         * t is either the transport Throwable from onFailure or, for an HTTP error or empty body,
         * a new Throwable whose message carries the status code and error body.
         */
        void onError(Throwable t);
    }
}

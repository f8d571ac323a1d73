/*
 * Declares the server's endpoints as Retrofit methods, each returning a cold RxJava Flowable that
 * sends its request only when subscribed. Paths without a leading slash resolve against the base
 * url set in HttpManage, while @Url methods take their address from the caller. Form posts send
 * each @Field as a url-encoded pair, and Retrofit leaves out any field whose value is null. The
 * data type is chosen per method, with JsonObject wherever the caller parses the data itself.
 */
package cc.raldebex.raldebex.net;

import cc.raldebex.raldebex.model.Advertisement;
import cc.raldebex.raldebex.model.ArticleInfo;
import cc.raldebex.raldebex.model.BookingMatch;
import cc.raldebex.raldebex.model.Comment;
import cc.raldebex.raldebex.model.Label;
import cc.raldebex.raldebex.model.LeagueMatchInfo;
import cc.raldebex.raldebex.model.MatchDetails;
import cc.raldebex.raldebex.model.MatchInfo;
import cc.raldebex.raldebex.model.MatchScore;
import cc.raldebex.raldebex.model.NetHomeModel;
import cc.raldebex.raldebex.model.ResultData;
import cc.raldebex.raldebex.model.TVModel;
import cc.raldebex.raldebex.model.TabData;
import cc.raldebex.raldebex.model.TeamDetais;
import cc.raldebex.raldebex.model.TeamInfo;
import cc.raldebex.raldebex.model.UserInfo;
import cc.raldebex.raldebex.model.Version;
import cc.raldebex.raldebex.model.Videotape;

import com.google.gson.JsonObject;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

/**
 * The server's API, built by HttpManage.createApi(). Fields that the callers pass through
 * RsaUtil.encrypt travel encrypted; every answer is the {errcode, errmsg, data} envelope.
 */
public interface HttpApi {

    // start-up and configuration
    @GET("V1_5/Index/load_page")
    Flowable<ResultData<Map<String, String>>> getLoadPage();

    /**
     * data is a plain string-to-string map, so the caller reads its keys by name.
     */
    @GET("V1_5/Index/get_url")
    Flowable<ResultData<Map<String, String>>> getUrl();

    /**
     * Sends no parameters; data maps onto a Version.
     */
    @GET("V1_5/Index/version")
    Flowable<ResultData<Version>> getVersion();

    @GET
    Flowable<ResultData<List<Label>>> getTab(@Url String url);

    /**
     * Also takes a caller-built address, and declares an ArrayList so the result can be changed or
     * passed where an ArrayList is required.
     */
    @GET
    Flowable<ResultData<ArrayList<MatchScore>>> getMatchScore(@Url String url);

    // home, articles, videos
    @FormUrlEncoded
    @POST("V2_0/Index/index")
    Flowable<ResultData<NetHomeModel>> getIndex(@Field("page") int page, @Field("tag") String tag, @Field("match_type") String matchType);

    /**
     * The detail comes from a caller-built address rather than a form post; data is a single
     * ArticleInfo.
     */
    @GET
    Flowable<ResultData<ArticleInfo>> art_detail(@Url String url);

    /**
     * Sends the article id under the form name art_id and gets a list of ArticleInfo back.
     */
    @FormUrlEncoded
    @POST("V1_5/Brief/art_relevant")
    Flowable<ResultData<List<ArticleInfo>>> art_relevant(@Field("art_id") String id);

    /**
     * Same answer shape as art_relevant, but the id goes out under the form name id.
     */
    @FormUrlEncoded
    @POST("V1_5/Video/relevant")
    Flowable<ResultData<List<ArticleInfo>>> video_relevant(@Field("id") String id);

    /**
     * page and tag both go out as form fields; the answer is one page of ArticleInfo.
     */
    @FormUrlEncoded
    @POST("V1_5/Brief/art_list")
    Flowable<ResultData<List<ArticleInfo>>> getArtList(@Field("page") int page, @Field("tag") String tag);

    /**
     * The Java parameter token is sent under the form name user_id; only the wire name reaches the
     * server.
     */
    @FormUrlEncoded
    @POST("V1_5/Video/video_list")
    Flowable<ResultData<List<ArticleInfo>>> getVideoList(@Field("page") int page, @Field("tag") String tag, @Field("device") String device,
                                                         @Field("user_id") String token, @Field("match_type") String matchType);

    // matches and live rooms
    @FormUrlEncoded
    @POST("V2_0/Matchlist/index")
    Flowable<ResultData<List<MatchInfo>>> getMatchList(@Field("page") int page, @Field("type") String type, @Field("follow") String follow,
                                                       @Field("token") String token, @Field("team_id") String teamId);

    /**
     * data wraps the match in MatchDetails.zhibo_info instead of being a MatchInfo itself.
     */
    @GET
    Flowable<ResultData<MatchDetails>> getMatchDetails(@Url String url);

    /**
     * Caller-built address; data carries the advert list and the video advert.
     */
    @GET
    Flowable<ResultData<Advertisement>> getAdvertisement(@Url String url);

    /**
     * data stays a raw JsonObject, so the caller picks out its own fields.
     */
    @FormUrlEncoded
    @POST("V1_5/Zhibo/history")
    Flowable<ResultData<JsonObject>> history(@Field("zhibo_id") String id);

    /**
     * All seven values go out as form pairs, and data is read as a string HashMap.
     */
    @FormUrlEncoded
    @POST("V1_5/Zhibo/comment_im")
    Flowable<ResultData<HashMap<String, String>>> comment_im(@Field("token") String token, @Field("nickname") String nickname, @Field("photo") String photo,
                                                             @Field("type") String type, @Field("user_id") String userId, @Field("room_id") String roomId,
                                                             @Field("content") String content);

    /**
     * Booking takes zhibo_id, while cancelling takes order_id, so the two calls are keyed by
     * different ids.
     */
    @FormUrlEncoded
    @POST("V1_5/Zhibo/booking")
    Flowable<ResultData<JsonObject>> bookingLive(@Field("token") String token, @Field("zhibo_id") String zhiboId);

    /**
     * Whatever string orderIds holds is sent as a single order_id field.
     */
    @FormUrlEncoded
    @POST("V1_5/Zhibo/cancel_booking")
    Flowable<ResultData<JsonObject>> cancelBookingLive(@Field("token") String token, @Field("order_id") String orderIds);

    /**
     * Posts the same path and field as orderList, so both yield the same BookingMatch list.
     */
    @FormUrlEncoded
    @POST("V1_5/Zhibo/order_list")
    Flowable<ResultData<ArrayList<BookingMatch>>> getOrder(@Field("token") String token);

    @FormUrlEncoded
    @POST("V1_5/Zhibo/order_list")
    Flowable<ResultData<ArrayList<BookingMatch>>> orderList(@Field("token") String token);

    /**
     * Takes no parameters; data is the list of TVModel entries.
     */
    @GET("V2_0/Matchlist/tv_list")
    Flowable<ResultData<List<TVModel>>> getTvList();

    /**
     * Uses the model package's TabData, not MatchInfo.TabData, so entries carry tab_name and url.
     */
    @GET("V2_0/Matchlist/data_tab")
    Flowable<ResultData<List<TabData>>> getDataTab();

    // replays
    @FormUrlEncoded
    @POST("V2_0/Luxiang/lx_list")
    Flowable<ResultData<List<Videotape>>> lx_list(@Field("page") int page, @Field("tag") String tag, @Field("keyword") String keyword, @Field("type") String type);

    /**
     * Caller-built address with raw JsonObject data, which the caller has to map into Videotape
     * itself.
     */
    @GET
    Flowable<ResultData<JsonObject>> getVideotapeDetails(@Url String url);

    // comments
    @FormUrlEncoded
    @POST("V1_5/Comment/comm_ls")
    Flowable<ResultData<JsonObject>> comm_ls(@Field("compose_type") String composeType, @Field("compose_id") String composeId,
                                             @Field("page") int page, @Field("order") String order);

    /**
     * Pages the replies under one comment_id; data is raw JSON, like comm_ls.
     */
    @FormUrlEncoded
    @POST("V1_5/Comment/r_ls")
    Flowable<ResultData<JsonObject>> r_ls(@Field("comment_id") String commentId, @Field("page") int page);

    /**
     * One endpoint writes both comments and replies. All nine parameters are declared, and any
     * left null are dropped from the form, so a plain comment can leave the reply fields out.
     */
    @FormUrlEncoded
    @POST("V1_5/Comment/w_comm")
    Flowable<ResultData<Comment>> w_comm(@Field("kind") String kind, @Field("compose_type") String composeType, @Field("compose_id") String composeId,
                                         @Field("content") String content, @Field("token") String token, @Field("comment_id") String commentId,
                                         @Field("reply_type") String replyType, @Field("parent_id") String parentId, @Field("to_userid") String toUserId);

    /**
     * Paged by token and page; data is a mutable ArrayList of Comment.
     */
    @FormUrlEncoded
    @POST("V1_5/Comment/my_comment")
    Flowable<ResultData<ArrayList<Comment>>> my_comment(@Field("token") String token, @Field("page") int page);

    /**
     * Same request shape as my_comment, at its own path.
     */
    @FormUrlEncoded
    @POST("V1_5/Comment/my_comment_reply")
    Flowable<ResultData<ArrayList<Comment>>> my_comment_reply(@Field("token") String token, @Field("page") int page);

    // follows, collections, teams
    @FormUrlEncoded
    @POST("V1_5/Follow/follow")
    Flowable<ResultData<JsonObject>> follow(@Field("token") String token, @Field("type") String type, @Field("is_follow") String action, @Field("id") String id);

    /**
     * data is a bare string, so the caller has to compare the value as text.
     */
    @FormUrlEncoded
    @POST("V1_5/Follow/get_follow")
    Flowable<ResultData<String>> get_follow(@Field("token") String token, @Field("type") String type, @Field("id") String id);

    /**
     * Only the token is sent; data lists TeamInfo.
     */
    @FormUrlEncoded
    @POST("V1_5/Follow/my_follow")
    Flowable<ResultData<List<TeamInfo>>> my_follow(@Field("token") String token);

    /**
     * Teams arrive grouped as LeagueMatchInfo, each with a name and a ch_data list.
     */
    @FormUrlEncoded
    @POST("V1_5/Follow/all_team")
    Flowable<ResultData<List<LeagueMatchInfo>>> all_team(@Field("token") String token);

    /**
     * This method and the next two share a path and fields and differ only in the declared item
     * type. Each caller therefore has to send the type value whose items match the list it asks
     * for.
     */
    @FormUrlEncoded
    @POST("V1_5/Follow/follow_list")
    Flowable<ResultData<List<ArticleInfo>>> getFollowVideoList(@Field("page") int page, @Field("token") String token, @Field("type") String type);

    /**
     * Item type ArticleInfo; the type value passed decides what the server returns.
     */
    @FormUrlEncoded
    @POST("V1_5/Follow/follow_list")
    Flowable<ResultData<List<ArticleInfo>>> getFollowArticleList(@Field("page") int page, @Field("token") String token, @Field("type") String type);

    /**
     * Item type Videotape; the type value passed has to yield replay entries.
     */
    @FormUrlEncoded
    @POST("V1_5/Follow/follow_list")
    Flowable<ResultData<List<Videotape>>> getFollowVideotapeList(@Field("page") int page, @Field("token") String token, @Field("type") String type);

    /**
     * All four team_list methods send the same six fields and differ only in the item type of
     * data. list_type has to agree with the method chosen.
     */
    @FormUrlEncoded
    @POST("V2_0/Team/team_list")
    Flowable<ResultData<TeamDetais<MatchInfo>>> getTeamMatchList(@Field("id") String id, @Field("name") String name, @Field("type") String type,
                                                                 @Field("list_type") String listType, @Field("page") int page, @Field("token") String token);

    /**
     * Items are read as ArticleInfo.
     */
    @FormUrlEncoded
    @POST("V2_0/Team/team_list")
    Flowable<ResultData<TeamDetais<ArticleInfo>>> getTeamVideoList(@Field("id") String id, @Field("name") String name, @Field("type") String type,
                                                                   @Field("list_type") String listType, @Field("page") int page, @Field("token") String token);

    /**
     * Also ArticleInfo items, the same declared shape as getTeamVideoList.
     */
    @FormUrlEncoded
    @POST("V2_0/Team/team_list")
    Flowable<ResultData<TeamDetais<ArticleInfo>>> getTeamArticleList(@Field("id") String id, @Field("name") String name, @Field("type") String type,
                                                                     @Field("list_type") String listType, @Field("page") int page, @Field("token") String token);

    /**
     * Items are read as Videotape.
     */
    @FormUrlEncoded
    @POST("V2_0/Team/team_list")
    Flowable<ResultData<TeamDetais<Videotape>>> getTeamVideotapeList(@Field("id") String id, @Field("name") String name, @Field("type") String type,
                                                                     @Field("list_type") String listType, @Field("page") int page, @Field("token") String token);

    // accounts
    @FormUrlEncoded
    @POST("V1_5/User/sms_send")
    Flowable<ResultData<String>> sms_send(@Field("type") String type, @Field("phone") String phone);

    /**
     * Sends phone and code; data is a plain string.
     */
    @FormUrlEncoded
    @POST("V1_5/User/sms_code_ver")
    Flowable<ResultData<String>> sms_code_ver(@Field("phone") String phone, @Field("code") String code);

    /**
     * Five fields serve every type value, and any left null are omitted from the form.
     */
    @FormUrlEncoded
    @POST("V1_5/User/user_login")
    Flowable<ResultData<JsonObject>> user_login(@Field("type") String type, @Field("phone") String phone, @Field("password") String password,
                                                @Field("sms") String sms, @Field("invitee") String invitee);

    /**
     * The Java name differs from the third_login path; data is a raw JsonObject.
     */
    @FormUrlEncoded
    @POST("V1_5/User/third_login")
    Flowable<ResultData<JsonObject>> user_thirdLogin(@Field("user_type") String userType, @Field("openid") String openid, @Field("name") String name,
                                                     @Field("photo") String photo);

    /**
     * pwd and confirm_pwd are both sent as given; this method does not compare them.
     */
    @FormUrlEncoded
    @POST("V1_5/User/register")
    Flowable<ResultData<JsonObject>> register(@Field("phone") String phone, @Field("pwd") String pwd, @Field("confirm_pwd") String confirmPwd,
                                              @Field("code") String code);

    /**
     * Same four fields as register, but data is a string.
     */
    @FormUrlEncoded
    @POST("V1_5/User/forget_pwd")
    Flowable<ResultData<String>> forget_pwd(@Field("phone") String phone, @Field("pwd") String pwd, @Field("confirm_pwd") String confirmPwd,
                                            @Field("code") String code);

    /**
     * Needs the token plus old_pwd, while set_pwd takes no old password.
     */
    @FormUrlEncoded
    @POST("V1_5/User/up_pwd")
    Flowable<ResultData<String>> up_pwd(@Field("pwd") String pwd, @Field("confirm_pwd") String confirmPwd, @Field("token") String token,
                                        @Field("old_pwd") String oldPwd);

    /**
     * Sends the new password twice with the token; data is a string.
     */
    @FormUrlEncoded
    @POST("V1_5/User/set_pwd")
    Flowable<ResultData<String>> set_pwd(@Field("pwd") String pwd, @Field("confirm_pwd") String confirmPwd, @Field("token") String token);

    /**
     * Sends phone, code and token; data is a string.
     */
    @FormUrlEncoded
    @POST("V1_5/User/up_phone")
    Flowable<ResultData<String>> up_phone(@Field("phone") String phone, @Field("code") String code, @Field("token") String token);

    /**
     * Sends type and bind_type along with the openid and name pair; data is raw JSON.
     */
    @FormUrlEncoded
    @POST("V1_5/User/bind_acc")
    Flowable<ResultData<JsonObject>> bind_acc(@Field("type") String type, @Field("bind_type") String bindType, @Field("token") String token,
                                              @Field("openid") String openid, @Field("name") String name);

    /**
     * Only the token is sent; data maps straight onto UserInfo.
     */
    @FormUrlEncoded
    @POST("V1_5/User/user_info")
    Flowable<ResultData<UserInfo>> getUserInfo(@Field("token") String token);

    /**
     * Sends seven profile fields, and a null value leaves that field out of the form.
     */
    @FormUrlEncoded
    @POST("V1_5/User/save_user_info")
    Flowable<ResultData<JsonObject>> saveUserInfo(@Field("token") String token, @Field("nickname") String nickname, @Field("photo") String photo,
                                                  @Field("sex") String sex, @Field("birthday") String birthday, @Field("province") String province,
                                                  @Field("city") String city);

    /**
     * status travels as a string; data is a string map.
     */
    @FormUrlEncoded
    @POST("V1_5/User/push_setting")
    Flowable<ResultData<Map<String, String>>> pushSetting(@Field("token") String token, @Field("status") String status);

    /**
     * image travels as a plain string field, not as a file part.
     */
    @FormUrlEncoded
    @POST("V1_5/User/feedback")
    Flowable<ResultData<JsonObject>> feedback(@Field("token") String token, @Field("type") String type, @Field("content") String content,
                                              @Field("image") String image, @Field("phone") String phone);

    // the image upload behind HttpManage.net_uploadImage: data is the uploaded image's address
    @Multipart
    @POST("V1_5/Upload/image")
    Flowable<ResultData<String>> uploadImage(@Part MultipartBody.Part file, @Part("ext") RequestBody ext);
}

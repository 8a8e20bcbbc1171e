/*
 * Declares Retrofit endpoints for meeting data. Fixed paths read meeting details and chairman
 * settings, or update them through form fields. The methods without a path take their whole target
 * from an @Url argument. Several return the response as an untyped Map, so callers read fields by
 * key. Each call is an RxJava Observable.
 */
package net.dalralia;

import info.emm.weiyicloud.model.ChaimanVersionUpdateResponse;
import info.emm.weiyicloud.model.ChairmanVersionResponse;
import info.emm.weiyicloud.model.WyMeetingResponse;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface MeetingApi {
    @FormUrlEncoded
    @POST("getStreamResolution")
    Observable<Map<String, Object>> getStreamResolution(@Field("streamName") String streamName, @Field("serial") String serial, @Field("userId") String userId);

    @FormUrlEncoded
    @POST("updateMeetingChairmanVersion")
    Observable<ChaimanVersionUpdateResponse> updateChairmanVersion(@Field("chairmanVersion") String chairmanVersion, @Field("serial") String serial, @Field("autoAudio") int autoAudio, @Field("autoSpeaker") int autoSpeaker, @Field("autoRaiseHand") int autoRaiseHand, @Field("globalSynchronize") int globalSynchronize, @Field("manualSynchronize") int manualSynchronize, @Field("autoRecord") int autoRecord, @Field("userid") String userid);

    @GET("checkMeetingSig")
    Observable<WyMeetingResponse> checkMeetingSig(@Query("serial") String serial, @Query("pwd") String pwd, @Query("sig") String sig);

    @GET("getmeeting")
    Observable<WyMeetingResponse> getMeeting(@Query("serial") String serial);

    @POST
    Observable<Map<String, Object>> postUrlWithData(@Url String url, @Body Map<String, Object> body);

    @POST
    Observable<Map<String, Object>> postUrlWithParams(@Url String url, @Body Map<String, Object> body);

    @POST
    Observable<Map<String, Object>> postUrlWithBody(@Url String url, @Body Map<String, Object> body);

    @FormUrlEncoded
    @POST
    Observable<Map<String, Object>> postUsbProductParam(@Url String url, @Field("usbProductId") String usbProductId, @Field("param") String param, @Field("type") String type);

    @POST
    Observable<Map<String, Object>> postUrlWithPayload(@Url String url, @Body Map<String, Object> body);

    @GET
    Observable<Map<String, Object>> fetchUrl(@Url String url);

    @GET("getMeetingChairmanVersion")
    Observable<ChairmanVersionResponse> getChairmanVersion(@Query("chairmanPwd") String chairmanpwd, @Query("serial") String serial);
}

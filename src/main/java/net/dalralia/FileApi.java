/*
 * Declares Retrofit endpoints for the files of a meeting identified by its serial: listing them,
 * deleting one by id, and uploading. Each call is returned as an RxJava Observable.
 */
package net.dalralia;

import info.emm.weiyicloud.model.BaseBean;
import info.emm.weiyicloud.model.FileResponse;
import info.emm.weiyicloud.model.UploadRespouse;

import io.reactivex.Observable;

import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface FileApi {
    @GET("getmeetingfile")
    Observable<FileResponse> getMeetingFiles(@Query("serial") String serial);

    @FormUrlEncoded
    @POST("delmeetingfile")
    Observable<BaseBean> deleteMeetingFile(@Field("fileid") String fileid, @Field("serial") String serial);

    /**
     * The list's parts are sent as built by the caller, so each part must already carry its own
     * form name and body.
     */
    @Multipart
    @POST("uploadDocument")
    Observable<UploadRespouse> uploadDocument(@Part List<MultipartBody.Part> parts);
}

/*
 * Declares the Retrofit endpoints the driver client calls across an order's lifecycle: accept,
 * cancel, passenger boarding, order lookup, payment notice and finish. Each method returns an
 * RxJava Observable of the raw response body, so parsing is left to the caller. Most calls are
 * GETs with query parameters; only the payment notice is a form-encoded POST.
 */
package com.evdevik.android.taxi.driver.service;

import io.reactivex.Observable;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface IDriverApi {
    @GET
    Observable<ResponseBody> getPoint(@Url String url);

    /**
     * 司机接单
     */
    @GET("driverAcceptOrder.faces?")
    Observable<ResponseBody> getAcceptOrder(@QueryMap HashMap<String,Object> params);

    /**
     * Both IDs go out as int query parameters.
     */
    @GET("cancelOrder.faces?")
    Observable<ResponseBody> getCancelOrder(@Query("driverId") int driverId, @Query("orderId") int orderId);

    /**
     * 乘客上车
     */
    @GET("getOn.faces?")
    Observable<ResponseBody> getGetOn(@QueryMap HashMap<String,Object> params);

    /**
     * 获取订单信息
     */
    @GET("getOrderInfo.faces?")
    Observable<ResponseBody> getOrderInfo(@Query("driverId") int driverId,@Query("orderId") String orderId);

    /**
     * 通知乘客支付
     */
    @FormUrlEncoded
    @POST("noticePassengerPay.faces")
    Observable<ResponseBody> getPayOrder(@FieldMap HashMap<String,Object> params);

    /**
     * 结束订单
     */
    @GET("finishOrder.faces?")
    Observable<ResponseBody> getFinishOrder(@Query("driverId") int driverId, @Query("orderId") int orderId);
}

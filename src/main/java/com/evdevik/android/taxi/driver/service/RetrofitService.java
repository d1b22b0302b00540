/*
 * Wraps a Retrofit-built IDriverApi in static calls, each returning an Observable scheduled by
 * ioToMain. init must run before any call: api stays null until then, and every method
 * dereferences it.
 */
package com.evdevik.android.taxi.driver.service;

import java.util.HashMap;

import com.evdevik.android.taxi.driver.BuildConfig;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * The driver API: each call runs on an I/O thread and answers on the main thread.
 */
public class RetrofitService {
    private static IDriverApi api;

    public static void init() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://" + BuildConfig.HTTP_URL + "/taxi_driver/")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        api = retrofit.create(IDriverApi.class);
    }

    private static Observable<ResponseBody> ioToMain(Observable<ResponseBody> observable) {
        // subscribeOn runs the request on the io pool and observeOn delivers items and errors on
        // the main thread. Nothing is sent until a caller subscribes.
        return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<ResponseBody> getPoint(String url) {
        return ioToMain(api.getPoint(url));
    }

    public static Observable<ResponseBody> getAcceptOrder(HashMap<String, Object> params) {
        return ioToMain(api.getAcceptOrder(params));
    }

    public static Observable<ResponseBody> getCancelOrder(int driverId, int orderId) {
        return ioToMain(api.getCancelOrder(driverId, orderId));
    }

    public static Observable<ResponseBody> getGetOn(HashMap<String, Object> params) {
        return ioToMain(api.getGetOn(params));
    }

    public static Observable<ResponseBody> getOrderInfo(int driverId, String orderId) {
        return ioToMain(api.getOrderInfo(driverId, orderId));
    }

    public static Observable<ResponseBody> getPayOrder(HashMap<String, Object> params) {
        return ioToMain(api.getPayOrder(params));
    }

    public static Observable<ResponseBody> getFinishOrder(int driverId, int orderId) {
        return ioToMain(api.getFinishOrder(driverId, orderId));
    }
}

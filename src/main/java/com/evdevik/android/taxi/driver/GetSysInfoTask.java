/*
 * Fetches system settings from the server with a blocking HTTP GET and stores the customer-service
 * passenger from the JSON reply in DriverApp. The constructor takes the application from an
 * Activity, and run should be given to a background thread because the request blocks. Network and
 * JSON errors are only printed, so the stored passenger keeps its previous value when the request
 * fails.
 */
package com.evdevik.android.taxi.driver;

import android.app.Activity;
import android.content.Context;

import com.evdevik.android.entity.Passenger;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class GetSysInfoTask implements Runnable {

    Context mContext;
    DriverApp myApp;

    public GetSysInfoTask(Context context) {
        mContext = context;
        // The context must be an Activity, or this cast throws ClassCastException.
        myApp = (DriverApp) ((Activity) mContext).getApplication();
    }

    @Override
    public void run() {
        // Interruption is checked only once, before the request; an interrupt after this point
        // does not cancel the request.
        if (!Thread.currentThread().isInterrupted()) {
            HttpClient httpclient = new DefaultHttpClient();

            String url = "https://erp.driver-service.example/taxi_driver/getSysInfo.faces";

            HttpGet request;
            try {

                request = new HttpGet(url);

                // Execute HTTP GET request

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler returns the body only for status codes below 300; for other
                // codes it throws an HttpResponseException, which the ClientProtocolException
                // clause below catches.
                String responseText = httpclient.execute(request, responseHandler);

                if (responseText == null) {
                    return;
                }

                responseText = responseText.trim();
                System.out.println(url + " result:" + responseText);


                try {
                    // Text that is not a JSON object throws here, and the inner catch leaves the
                    // service passenger unchanged.
                    JSONObject result = new JSONObject(responseText);
                    // the customer-service account the driver chats with (Contacts, ActivityFormClient)
                    if (result.has("servicePassenger")) {
                        myApp.setServicePassenger(new Passenger(result.getJSONObject("servicePassenger")));
                    }
                    if (result.has("driverWithdrawWeek")) {

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } 
        }
    }

}

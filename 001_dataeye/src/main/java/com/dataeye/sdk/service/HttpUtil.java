/*
 * Sends a blocking POST with an empty URL-encoded form and reports the outcome to an optional
 * callback. Success needs both HTTP status 200 and a JSON body whose statusCode field is 200. A
 * new client is created for each call and shut down afterwards.
 */
package com.dataeye.sdk.service;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpUtil {

    public static void postForm(String url, HttpCallback callback) {
        DebugLog.error("url:" + url);
        HttpPost request = new HttpPost(url);
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        HttpClient httpClient = new DefaultHttpClient();
        try {
            // The form body is empty; nothing is ever added to paramList.
            request.setEntity(new UrlEncodedFormEntity(paramList,
                    HTTP.UTF_8));
            HttpResponse response = httpClient.execute(request);
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                String returnValue = EntityUtils.toString(entity);
                // 检查返回结果
                if (!TextUtils.isEmpty(returnValue)) {
                    // A body that is not JSON, or that lacks statusCode, throws here and is
                    // reported through onFailure with the exception message.
                    JSONObject jObj = new JSONObject(returnValue);
                    int status = jObj.getInt("statusCode");
                    if (status == 200) {
                        if (callback != null)
                            callback.onSuccess(returnValue);
                    } else {
                        callback.onFailure("http response error , "
                                + jObj.getString("msg"));
                    }
                }

            } else {
                if (callback != null)
                    callback.onFailure("http response error , status code:"
                            + response.getStatusLine().getStatusCode());
            }

        } catch (Exception e) {
            if (callback != null)
                callback.onFailure("http request exception , exception:"
                        + e.getMessage());
        } finally {
            // Runs on every path, releasing the client's connections even after an exception.
            httpClient.getConnectionManager().shutdown();
        }
    }

    public static void post(String url) {
        // Fire-and-forget: the result is discarded.
        postForm(url, null);
    }
}

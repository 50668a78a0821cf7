/*
 * Performs a blocking GET or POST with Apache HttpClient and turns the outcome into one Message
 * for an Android Handler. performPost and performGet build the request and pass it to execute,
 * which makes a fresh client, adds credentials and headers and runs it with the ResponseHandler
 * given to the constructor; any exception ends in sendError. When that handler comes from
 * getResponseHandlerInstance, its delivered flag is cleared at the start of execute, so sendError
 * posts a null reply only if the handler has not already posted one.
 */
package com.pridara.pra_vender.procedures;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pridara.pra_vender.Application.AppData;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs one blocking HTTP request (call it off the UI thread) and hands the reply to a
 * ResponseHandler. The handler from getResponseHandlerInstance posts a Message whose data holds
 * "RESPONSE" = the body; on a failure "RESPONSE" is null (the reason is logged).
 */
public class HTTPRequestHelper {

    public static final String RESPONSE = "RESPONSE";
    private static final String BODY_PARAM = "body";
    private static final String CHARSET = "UTF-8";

    /**
     * Shared by every request this helper runs; the instanceof checks in execute and sendError
     * limit the delivered logic to handlers made by getResponseHandlerInstance, so any other
     * handler gets no message on failure.
     */
    private final ResponseHandler<String> responseHandler;

    public HTTPRequestHelper(ResponseHandler<String> responseHandler) {
        this.responseHandler = responseHandler;
    }

    /**
     * POST to url. A "body" parameter is sent as the raw request body with contentType; other
     * parameters are sent form-encoded. user and pass, when both given, go as Basic credentials.
     */
    public void performPost(String contentType, String url, String user, String pass,
                            Map<String, String> additionalHeaders, Map<String, String> params) {
        try {
            HttpPost post = new HttpPost(url);
            // A "body" key wins over everything else: the remaining parameters are not sent at
            // all, and a null body is sent as an empty entity.
            if (params != null && params.containsKey(BODY_PARAM)) {
                String body = params.get(BODY_PARAM);
                StringEntity entity = new StringEntity(body == null ? "" : body, CHARSET);
                if (contentType != null) {
                    // With contentType "application/json" the header becomes
                    // "application/json;charset=UTF-8"; a null contentType leaves StringEntity's
                    // own default.
                    entity.setContentType(contentType + ";charset=" + CHARSET);
                }
                post.setEntity(entity);
            } else if (params != null && !params.isEmpty()) {
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(toPairs(params), CHARSET);
                post.setEntity(entity);
            }
            execute(post, user, pass, additionalHeaders);
        } catch (Exception e) {
            sendError(e);
        }
    }

    /**
     * GET url with params appended as the query string.
     */
    public void performGet(String url, String user, String pass, Map<String, String> params) {
        try {
            String fullUrl = url;
            if (params != null && !params.isEmpty()) {
                fullUrl = url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(toPairs(params), CHARSET);
            }
            execute(new HttpGet(fullUrl), user, pass, null);
        } catch (Exception e) {
            sendError(e);
        }
    }

    private void execute(HttpRequestBase request, String user, String pass,
                         Map<String, String> additionalHeaders) throws IOException {
        // Cleared before the request so a flag left true by an earlier call cannot hide this
        // call's failure from sendError.
        if (responseHandler instanceof HandlerResponseHandler) {
            ((HandlerResponseHandler) responseHandler).delivered = false;
        }
        // A new client per call, shut down in finally so its connections close even when the
        // request throws.
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            if (user != null && pass != null) {
                client.getCredentialsProvider().setCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(user, pass));
            }
            if (additionalHeaders != null) {
                for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
                    request.addHeader(header.getKey(), header.getValue());
                }
            }
            // Blocks until the handler has read the reply; an IOException from the connection or
            // from the handler goes up to the caller's catch.
            client.execute(request, responseHandler);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    private static List<NameValuePair> toPairs(Map<String, String> params) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
        }
        return pairs;
    }

    private void sendError(Exception e) {
        Log.i(AppData.TAG_APP_NAME, "HTTPRequestHelper: request failed: " + e.getMessage());
        // Only when the reply was not handed over yet (closing the connection may fail after).
        if (responseHandler instanceof HandlerResponseHandler
                && !((HandlerResponseHandler) responseHandler).delivered) {
            ((HandlerResponseHandler) responseHandler).deliver(null);
        }
    }

    public static ResponseHandler<String> getResponseHandlerInstance(final Handler handler) {
        return new HandlerResponseHandler(handler);
    }

    /**
     * Reads the body (for a status below 300) and posts it to the Handler.
     */
    private static class HandlerResponseHandler implements ResponseHandler<String> {
        private final Handler handler;
        volatile boolean delivered = false;

        HandlerResponseHandler(Handler handler) {
            this.handler = handler;
        }

        @Override
        public String handleResponse(HttpResponse response) throws IOException {
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // The body is read before the status check, so the entity is consumed in every case;
            // for a 404 it is read and then discarded.
            String body = (entity == null) ? null : EntityUtils.toString(entity, CHARSET);
            if (status >= 300) {
                Log.i(AppData.TAG_APP_NAME, "HTTPRequestHelper: HTTP " + status);
                body = null;
            }
            // A status of 300 or more is still delivered, as null, so the Handler gets one message
            // whether the request failed by status or by exception.
            deliver(body);
            return body;
        }

        void deliver(String body) {
            delivered = true;
            // delivered is set first so that, with no Handler, sendError still treats the reply as
            // handed over and posts nothing.
            if (handler == null) {
                return;
            }
            Message message = handler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putString(RESPONSE, body);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }
}

/*
 * Sends HTTP requests in two ways: synchronously on an AsyncTask worker, where only POST is
 * implemented, or on a new thread through HTTPRequestHelper, whose reply comes back as a Message
 * to the inner Handler. That Handler passes the reply text to a reflected Method kept in a shared
 * field. Each callback-style call therefore replaces the callback used for later replies on the
 * same instance. The contentType field affects only the helper-based POST.
 */
package com.pridara.pra_vender.services;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.procedures.HTTPRequestHelper;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class HttpLayer extends AsyncTask<String, Void, String> {

    private String answer;
    /**
     * Used only by sendPostCallBack; sendPost always sends a JSON content type whatever this
     * holds.
     */
    private String contentType = "text/plain";

    public enum TypeMethod {
        GET,
        PUT,
        POST,
    }
    /**
     * Must be set before execute; doInBackground posts only when this is POST and returns an empty
     * string for GET and PUT.
     */
    private TypeMethod typeMethod = TypeMethod.POST;

    /**
     * Invoked with a null receiver, so it must name a static method that takes one String.
     */
    private Method callBack;


    @Override
    protected String doInBackground(String... params) {
        String retorno = "" ;
        switch(typeMethod) {
            case GET:
                break;

            case PUT:
                break;

            case POST:
                retorno = sendPost(params[0],params[1]);
                break;
        }

        return retorno;
    }

    public void setContentType(String ct) {
        contentType = ct;
    }

    public void setMethod(TypeMethod tm) {
        typeMethod = tm;
    }

    /**
     * Blocks until the server answers, so it belongs off the main thread, as in doInBackground.
     * Every failure is only logged and leaves result null, so callers get null rather than an
     * exception.
     */
    public String sendPost(String url,String body) {
        String result = null;
        try {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost httppostreq = new HttpPost(url);


            try {
                StringEntity se = new StringEntity(body);

                se.setContentType("application/json;charset=UTF-8");
                se.setContentEncoding(new BasicHeader("Content-Type",
                        "application/json;charset=UTF-8"));
                httppostreq.setEntity(se);

                HttpResponse httpresponse = httpclient.execute(httppostreq);
                try {
                    result = EntityUtils.toString(httpresponse.getEntity());
                } catch (ParseException e1) {
                    Log.i(AppData.TAG_APP_NAME, "POST request exception(1): " + e1.getMessage());
                }
                catch (Exception e1) {
                    Log.i(AppData.TAG_APP_NAME, "POST request exception(2): " + e1.getMessage());
                }
            } catch (Exception e2) {
                Log.i(AppData.TAG_APP_NAME, "POST request exception(3):" + e2.getMessage());
            }
        } catch (Exception e3) {
            Log.i(AppData.TAG_APP_NAME, "POST request exception(4):" + e3.getMessage());
        }
        return result;
    }


    public void sendPostCallBack(String url,String body) {
        sendPostCallBack(url,body,callBack);
    }

    public void sendPostCallBack(String url,String body, Method callBack) {
        final String message = body;
        // The Handler is built here, on the calling thread, so that thread needs a Looper (such as
        // the main thread); replies are delivered to that thread, not to the worker below.
        final ResponseHandler<String> responseHandler = HTTPRequestHelper
                .getResponseHandlerInstance(new incomingCallback());

        Log.i(AppData.TAG_APP_NAME, "HTTPLayer: Sending data = [ " + message + " ]");
        // Stored before the thread starts so the reply handler sees it; if a second call on the
        // same instance comes before the first reply, both replies go to the second callback.
        this.callBack = callBack;

        new Thread() {
            public void run() {
                HTTPRequestHelper helper = new HTTPRequestHelper(responseHandler);
                HashMap<String, String> requestParams = new HashMap<String, String>();
                requestParams.put("body", message);
                // The body travels as the "body" entry of the parameter map, and the nulls are
                // passed through to HTTPRequestHelper unchanged.
                helper.performPost(contentType, url,
                        null, null, null, requestParams);

            }
        }.start();
    }

    public void sendGet(String url, String body) {
        sendGet(url,body,callBack);
    }

    public void sendGet(String url,String body, Method callBack) {
        final String message = body;
        final ResponseHandler<String> responseHandler = HTTPRequestHelper
                .getResponseHandlerInstance(new incomingCallback());


        Log.i(AppData.TAG_APP_NAME, "HTTPLayer: Sending data = [ " + message + " ]");
        this.callBack = callBack;

        new Thread() {
            public void run() {
                HTTPRequestHelper helper = new HTTPRequestHelper(responseHandler);
                HashMap<String, String> requestParams = new HashMap<String, String>();
                requestParams.put("body", message);
                // Unlike the POST path, no content type is passed; the body is again sent as the
                // "body" parameter.
                helper.performGet(url, null, null, requestParams);
            }
        }.start();

    }


    class incomingCallback extends Handler {
        public void handleMessage(Message message) {

            try {
                if (callBack != null) {
                    // Any failure, including one thrown inside the callback or from a non-static
                    // method, is caught and only logged.
                    callBack.invoke(null, message.getData().getString("RESPONSE"));
                }
            } catch (Exception e) {
                Log.i(AppData.TAG_APP_NAME, "HTTPLayer: Exception = [ " + e.getMessage() + " ]");
            }

            Log.i(AppData.TAG_APP_NAME, "HTTPLayer: Data has arrieved = [ " + answer + " ]");

        }
    }
}

/*
 * Builds requests for a remote service and sends them over HttpURLConnection. The transport
 * methods open a connection, optionally write a body (JSON, form-encoded pairs, a SOAP envelope,
 * or nothing), and read the whole response into one string with line breaks dropped. They always
 * disconnect in a finally block. Most URL builders start from initServiceParams (user code, hashed
 * password, fresh sequence id), add endpoint fields and append them as a query to the configured
 * API URL under "api/<command>". The *Parms methods instead wrap an escaped XML request in a
 * single "userCommand" entry. Async variants hand a transport call to HttpTaskService, and the
 * upload methods combine a URL builder with HttpFileUploader.
 */
package com.taldetia.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.taldetia.models.HttpResult;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 远程访问辅助类
 */
public class RemoteHelper {

    /**
     * Tag for error logs; response codes are logged under the separate "TEST" tag.
     */
    private static final String TAG = "RemoteHelper";

    /**
     * Sends a request with HttpURLConnection's default method (GET) and parses the full body as a
     * JSONObject. Any failure returns null after logging: a bad URL, an I/O error, a JSON parse
     * error, or an error status. For example, a 404 makes getInputStream throw before parsing
     * starts.
     */
    public static JSONObject getJsonObject(String uri) {
        HttpURLConnection con = null;
        try {
            URL url = new URL(uri);
            con = (HttpURLConnection) url.openConnection();
            // getResponseCode performs the request and reads the status line, and the later
            // getInputStream reads the body of that same response.
            Log.i("TEST", "Response Code: " + con.getResponseCode());

            BufferedReader br = null;
            StringBuilder sb = new StringBuilder();
            String line;

            br = new BufferedReader(new InputStreamReader(con.getInputStream()));

            // readLine strips line terminators, so the body "{\n\"a\":1\n}" is appended as
            // "{\"a\":1}". That is harmless for JSON whitespace between tokens.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            return new JSONObject(sb.toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return null;
    }

    /**
     * Same flow as getJsonObject but parses the body as a JSONArray. A body that is a JSON object
     * fails the parse and yields null.
     */
    public static JSONArray getList(String uri) {
        HttpURLConnection con = null;
        try {
            URL url = new URL(uri);
            con = (HttpURLConnection) url.openConnection();
            Log.i("TEST", "Response Code: " + con.getResponseCode());

            BufferedReader br = null;
            StringBuilder sb = new StringBuilder();
            String line;

            br = new BufferedReader(new InputStreamReader(con.getInputStream()));

            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            return new JSONArray(sb.toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return null;
    }

    /**
     * POSTs the JSON text and reports success only for status 200, 201 or 202. Every other status,
     * including 204, returns false, as does any exception. The response body is never read.
     */
    public static boolean postJson(String uri, JSONObject jsonDoc) {
        HttpURLConnection con = null;
        try {
            URL url = new URL(uri);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestMethod("POST");
            con.setDoOutput(true);

            // No charset is passed, so the writer uses the platform default charset, which on
            // Android is UTF-8 and matches the declared Content-Type.
            OutputStreamWriter streamWriter = new OutputStreamWriter(con.getOutputStream());
            streamWriter.write(jsonDoc.toString());
            // Flushing pushes the buffered JSON onto the connection before getResponseCode
            // completes the request; without it the body could be sent empty or truncated.
            streamWriter.flush();

            int statusCode = con.getResponseCode();
            Log.i("TEST", "Response Code: " + statusCode);

            // HTTP_OK, HTTP_ACCEPTED and HTTP_CREATED are 200, 202 and 201; the grouped cases fall
            // through to a single true.
            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_ACCEPTED:
                case HttpURLConnection.HTTP_CREATED:
                    return true;
                default:
                    return false;
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return false;
    }

    /**
     * Runs the SOAP call through the four-argument httpInvoke and returns only the raw response
     * body when result.isOk() reports success. Otherwise it returns null, which discards the
     * status code and message; callers that need them should use post.
     */
    public static String postBack(String uri, String appCode, Map<String, Object> params) {
        HttpResult result = httpInvoke(uri, "POST", appCode, params);
        if (result.isOk()) {
            return result.getResponseMessage();
        }

        // 处理 result.getExceptionType() 失败情况
        return null;
    }

    /**
     * Same request as postBack, but the whole HttpResult is returned, so callers can inspect
     * status and message themselves.
     */
    public static HttpResult post(String uri, String appCode, Map<String, Object> params) {
        return httpInvoke(uri, "POST", appCode, params);
    }

    /**
     * @param uri
     * @param requestMethod 请求方法，如 POST、GET
     * @return
     */
    public static HttpResult httpInvoke(String uri, String requestMethod) {
        // Sends a request with no body and stores the status and body in a new HttpResult. On
        // failure the message becomes "[status] exception message", where status is whatever was
        // stored before the failure. For example, a 404 stores 404 first and then getInputStream
        // throws FileNotFoundException, giving "[404] ..." with exception type
        // "FileNotFoundException". The result is returned in every case and nothing is rethrown.
        HttpURLConnection con = null;
        HttpResult result = new HttpResult();

        try {
            URL url = new URL(uri);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("Content-type", "text/html");
            con.setRequestProperty("Accept-Charset", "utf-8");
            con.setRequestProperty("contentType", "utf-8");
            // A null method falls back to POST, so httpInvoke(url, null) sends an empty POST.
            if (requestMethod != null)
                con.setRequestMethod(requestMethod);
            else
                con.setRequestMethod("POST");

            // 设置连接超时
            con.setConnectTimeout(10000);
            // getResponseCode starts the request, so the connect timeout set just above applies
            // here. The code is stored before the body is read so that a failing body read can
            // still report it.
            result.setStatusCode(con.getResponseCode());
            Log.i("TEST", "Response Code: " + result.getStatusCode());

            // 接收参数
            InputStreamReader isr = new InputStreamReader(con.getInputStream());
            // The stream is decoded with the platform default charset; the Accept-Charset header
            // does not change how these bytes are read.
            BufferedReader br = new BufferedReader(isr);

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            result.setResponseMessage(sb.toString());
        } catch (SocketTimeoutException se) {
            Log.e(TAG, se.getMessage());
            result.setResponseMessage("[" + result.getStatusCode() + "] " + se.getMessage());
            // Each Name_* constant has the same text as the matching exception's simple class
            // name. The recorded type therefore reads the same as the generic branch would
            // produce; only the stack-trace printing differs between branches.
            result.setExceptionType(Name_TimeOut);
        } catch (ConnectException ce) {
            Log.e(TAG, ce.getMessage());
            result.setResponseMessage("[" + result.getStatusCode() + "] " + ce.getMessage());
            result.setExceptionType(Name_Connect);
        } catch (ProtocolException pe) {
            Log.e(TAG, pe.getMessage());
            result.setResponseMessage("[" + result.getStatusCode() + "] " + pe.getMessage());
            result.setExceptionType(Name_Protocol);
            pe.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            result.setResponseMessage("[" + result.getStatusCode() + "] " + e.getMessage());
            result.setExceptionType(e.getClass().getSimpleName());
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        // 处理异常情况
        return result;
    }

    /**
     * POSTs params as "key=value" pairs joined by "&", with keys and values passed through
     * Uri.encode. Values go through String.valueOf, so {a:"x y", b:null} is sent as
     * "a=x%20y&b=null", in the map's iteration order. With null params no body is written and the
     * POST goes out empty. Failures are reported as in the two-argument httpInvoke, but every
     * exception takes the single generic branch.
     */
    private static HttpResult httpPost(String uri, Map<String, Object> params) {
        HttpURLConnection con = null;
        HttpResult result = new HttpResult();

        try {
            URL url = new URL(uri);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setDoInput(true);
            con.setDoOutput(true);

            // 发送请求参数
            if (params != null) {
                StringBuilder requestParms = new StringBuilder();
                Iterator<String> iterator = params.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String content;

                    // The "&" is only added before the second and later pairs, so the body never
                    // starts with a separator.
                    if (requestParms.length() > 0)
                        requestParms.append("&");
                    content = String.format("%s=%s", Uri.encode(key), Uri.encode(String.valueOf(params.get(key))));
                    requestParms.append(content);
                }

                OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream());
                writer.write(requestParms.toString()); // 存放请求参数
                writer.flush();
            }

            // 接收返回参数
            StringBuilder sb = new StringBuilder();

            // The status is stored before reading the body so that an error status whose body read
            // throws still appears as "[code]" in the message.
            result.setStatusCode(con.getResponseCode());

            InputStreamReader isr = new InputStreamReader(con.getInputStream());
            BufferedReader br = new BufferedReader(isr);

            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            result.setResponseMessage(sb.toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            result.setResponseMessage("[" + result.getStatusCode() + "] " + e.getMessage());
            result.setExceptionType(e.getClass().getSimpleName());
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        // 处理异常情况
        return result;
    }

    /**
     * Runs httpPost in the background through HttpTaskService and hands its HttpResult to
     * postExecuteListener. With a null listener the method returns without sending anything. Each
     * call creates its own HttpTaskService.
     */
    public static void httpPostInvoke(final String uri, final Map<String, Object> params, HttpTaskService.PostExecuteListener postExecuteListener) {
        if (postExecuteListener != null) {
            // The anonymous listener captures the final uri and params and ignores its EventObject
            // argument.
            HttpTaskService.DoInBackgroundListener backgroundListener = new HttpTaskService.DoInBackgroundListener() {
                @Override
                public HttpResult doRunAction(EventObject eventObject) {
                    return httpPost(uri, params);
                }
            };

            HttpTaskService httpTaskService = new HttpTaskService();
            // Both listeners are set on the fresh task before execute is called.
            httpTaskService.setBackgroundListener(backgroundListener);
            httpTaskService.setPostExecuteListener(postExecuteListener);
            // The single null element is the only execute argument; it carries no data, because
            // doRunAction reads only the captured uri and params.
            httpTaskService.execute(new Object[]{null});
        }
    }

    /**
     * Asynchronous counterpart of the two-argument httpInvoke with the same null-listener rule as
     * httpPostInvoke.
     */
    public static void httpInvoke(final String uri, final String requestMethod, HttpTaskService.PostExecuteListener postExecuteListener) {
        if (postExecuteListener != null) {
            HttpTaskService.DoInBackgroundListener backgroundListener = new HttpTaskService.DoInBackgroundListener() {
                @Override
                public HttpResult doRunAction(EventObject eventObject) {
                    // With two arguments this call resolves to the synchronous httpInvoke(String,
                    // String) overload, not to this three-argument method, so it does not recurse.
                    return httpInvoke(uri, requestMethod);
                }
            };

            HttpTaskService httpTaskService = new HttpTaskService();
            httpTaskService.setBackgroundListener(backgroundListener);
            httpTaskService.setPostExecuteListener(postExecuteListener);
            httpTaskService.execute(new Object[]{null});
        }
    }

    /**
     * Exception-type labels used only by the two-argument httpInvoke.
     */
    private static final String Name_TimeOut = "SocketTimeoutException";
    private static final String Name_Connect = "ConnectException";
    private static final String Name_Protocol = "ProtocolException";

    /**
     * Wraps params in a SOAP envelope whose body element is named appCode, with one child element
     * per entry. The key is the tag and the value is formatted with %s, so null becomes "null".
     * Values are inserted as given, which is why the *Parms methods escape their XML before
     * storing it under "userCommand". params must be non-null: the loop runs before the try block,
     * so a null map throws to the caller instead of landing in the result.
     */
    public static HttpResult httpInvoke(String uri, String method, String appCode, Map<String, Object> params) {

        StringBuilder csb = new StringBuilder();
        csb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        csb.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
        csb.append("<soap:Body>");
        // With appCode "GetData" and params {id:5}, the body element becomes <GetData
        // xmlns="..."><id>5</id></GetData>, with entries in the map's iteration order.
        csb.append(String.format("<%s xmlns=\"http://%s/\">", appCode, "webservice.example"));
        for (String key : params.keySet()) {
            csb.append(String.format("<%s>%s</%s>", key, params.get(key), key));
        }
        csb.append(String.format("</%s>", appCode));
        csb.append("</soap:Body>");
        csb.append("</soap:Envelope>");

        HttpResult result = new HttpResult();
        HttpURLConnection con = null;
        try {
            URL url = new URL(uri);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // When method is null the default is kept, and because doOutput is set,
            // HttpURLConnection sends the request as POST once the output stream is requested.
            if (method != null) {
                con.setRequestMethod(method);
            }
            con.setDoInput(true);
            con.setDoOutput(true);

            // 提交xml数据
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(con.getOutputStream());
            outputStreamWriter.write(csb.toString());
            outputStreamWriter.flush();
            // Closing after the flush ends the request body before the status is read.
            outputStreamWriter.close();

            StringBuilder sb = new StringBuilder();
            result.setStatusCode(con.getResponseCode());
            Log.i("TEST", "Response Code: " + result.getStatusCode());

            InputStreamReader isr = new InputStreamReader(con.getInputStream());
            BufferedReader br = new BufferedReader(isr);

            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            result.setResponseMessage(sb.toString());
            // Success returns here. On a ProtocolException only a log line is written, so the
            // result keeps no message, and neither catch branch sets an exception type.
            return result;
        } catch (ProtocolException pe) {
            Log.e(TAG, pe.getMessage());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            result.setResponseMessage("[" + result.getStatusCode() + "] " + e.getMessage());
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return result;
    }

    /**
     * Joins entries as "&"-separated pairs, encoding keys and values with Uri.encode. A null
     * value, or one whose toString is empty, yields the bare key with no "=". For example, {a:"1
     * 2", b:""} gives "a=1%202&b" in the map's iteration order. An empty map gives "".
     */
    private static String hashMapToQueryString(Map<String, Object> hashMap) {
        StringBuilder sb = new StringBuilder();
        for (String key : hashMap.keySet()) {
            if (sb.length() > 0)
                sb.append("&");
            if (hashMap.get(key) == null || TextUtils.isEmpty(hashMap.get(key).toString())) {
                sb.append(String.format("%s", Uri.encode(key)));
            } else {
                sb.append(String.format("%s=%s", Uri.encode(key), Uri.encode(hashMap.get(key).toString())));
            }
        }
        return sb.toString();
    }

    /**
     * 用于单测
     *
     * @return
     */
    public static String testNetConnectionUrl() {
        // Uses a fixed query word with no service params. Like the other formatted URLs, it relies
        // on the configured API URL ending in "/" because "api/" is appended directly.
        return String.format("%sapi/CheckVersion?%s", Config.INSTANCE.getApiUrl(), "unitTest-net-connection");
    }

    /**
     * 版本检查
     */
    static String checkVersionUrl(String versionCode, String device) {
        // Starts from the shared base entries; "version" and "deviceType" are added alongside
        // them.
        HashMap<String, Object> hashMap = initServiceParams();
        hashMap.put("version", versionCode);
        hashMap.put("deviceType", device);

        return String.format("%sapi/CheckVersion?%s",
                Config.INSTANCE.getApiUrl(),
                hashMapToQueryString(hashMap));
    }

    /**
     * Returns a new mutable map for each caller with three base entries. The password entry holds
     * the output of AppHelper.md5Encode, and "sequenceId" is a fresh UUID, so two URLs built for
     * the same call differ. A caller putting one of these keys again overwrites the base value.
     */
    private static HashMap<String, Object> initServiceParams() {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("userCode", "YOUR_USER_CODE");
        hashMap.put("userPassWord", AppHelper.INSTANCE.md5Encode("YOUR_USER_PASSWORD"));
        hashMap.put("sequenceId", newSequenceId());
        return hashMap;
    }

    /**
     * 通用Api地址
     * usage:
     * Uri.Builder builder = getGeneralApiUrl("cmd");
     * builder.appendQueryParameter("ket1","value1");
     * builder.appendQueryParameter("ket1","value1");
     * builder.build().toString()
     *
     * @param command
     * @return
     */
    private static Uri.Builder getGeneralApiUrl(String command) {
        // Unlike the String.format builders, this one uses Uri.Builder. appendPath adds the "api"
        // and command segments with their own encoding and separators, and appendQueryParameter
        // encodes each value. The builder is returned unbuilt so callers can append more
        // parameters.
        Uri uri = Uri.parse(Config.INSTANCE.getApiUrl());
        Uri.Builder builder = uri.buildUpon();
        builder.appendPath("api").appendPath(command)
                .appendQueryParameter("userCode", "YOUR_USER_CODE")
                .appendQueryParameter("userPassWord", AppHelper.INSTANCE.md5Encode("YOUR_USER_PASSWORD"))
                .appendQueryParameter("sequenceId", newSequenceId());
        return builder;
    }

    /**
     * 获取验证码
     *
     * @param phone
     * @return
     */
    public static String receiveCheckNumApiUrl(String phone) {
        HashMap<String, Object> hashMap = initServiceParams();
        hashMap.put("vcmobile", phone);

        // Produces ".../api/getsms?" plus the encoded query; phone is sent as "vcmobile".
        return String.format("%sapi/getsms?%s",
                Config.INSTANCE.getApiUrl(),
                hashMapToQueryString(hashMap));
    }

    /**
     * 注册
     */
    public static String signupApiUrl(String phone, String password, String userKind, String appVersionCode) {
        HashMap<String, Object> hashMap = initServiceParams();
        hashMap.put("vcmobile", phone);
        hashMap.put("vcpassword", password);
        // userKind is HTML-escaped before hashMapToQueryString URL-encodes it, so "A&B" becomes
        // "A&amp;B" and then "A%26amp%3BB" in the query.
        hashMap.put("vcuserkind", TextUtils.htmlEncode(userKind)); // <,>,&
        hashMap.put("appvercode", appVersionCode);

        // Like the other builders here, the password travels in the query string as given, with
        // only URL encoding applied.
        return String.format("%sapi/usersignup?%s",
                Config.INSTANCE.getApiUrl(),
                hashMapToQueryString(hashMap));
    }

    /**
     * 登录
     */
    public static String loginParmsApiUrl(String phone, String password, String appVersionCode) {
        HashMap<String, Object> hashMap = initServiceParams();
        hashMap.put("vcmobile", phone);
        hashMap.put("vcpassword", password);
        hashMap.put("appvercode", appVersionCode);

        return String.format("%sapi/userlogin?%s",
                Config.INSTANCE.getApiUrl(),
                hashMapToQueryString(hashMap));
    }

    /**
     * 忘记密码实现
     *
     * @param phone
     * @param password
     * @param appVersionCode
     * @return
     */
    public static String findPasswordApiUrl(String phone, String password, String appVersionCode) {
        HashMap<String, Object> hashMap = initServiceParams();
        hashMap.put("vcmobile", phone);
        hashMap.put("vcnewpassword", password);
        hashMap.put("appvercode", appVersionCode);

        // The new password is sent under "vcnewpassword", matching findPasswordParms.
        return String.format("%sapi/findpwd?%s",
                Config.INSTANCE.getApiUrl(),
                hashMapToQueryString(hashMap));
    }

    /**
     * 修改用户信息
     *
     * @param phone
     * @param userName
     * @param userKind
     * @param userNo
     * @param sessionId
     * @return
     */
    public static String changeUserInfoApiUrl(String phone, String userName, String userKind, String userNo, String sessionId) {
        HashMap<String, Object> hashMap = initServiceParams();
        hashMap.put("vcmobile", phone);
        hashMap.put("vcusername", userName);
        hashMap.put("vcuserno", userNo);
        // Same double encoding of userKind as in signupApiUrl.
        hashMap.put("vcuserkind", TextUtils.htmlEncode(userKind));
        hashMap.put("vcsession", sessionId);

        return String.format("%sapi/userupdate?%s",
                Config.INSTANCE.getApiUrl(),
                hashMapToQueryString(hashMap));
    }

    /**
     * 扫码
     *
     * @param phone
     * @param orderNo
     * @param scanMode
     * @param x
     * @param y
     * @param sessionId
     * @return
     */
    public static String scanOrderApiUrl(String phone, String orderNo, int scanMode, double x, double y, String sessionId) {
        HashMap<String, Object> hashMap = initServiceParams();
        hashMap.put("vcmobile", phone);
        hashMap.put("vcorderNo", orderNo);
        // Coordinates are turned into text with Double.toString, so 120.5 becomes "120.5". The int
        // scanMode is boxed and converted by toString when the query is built.
        hashMap.put("vcy", Double.toString(y));
        hashMap.put("vcx", Double.toString(x));
        hashMap.put("bscantag", scanMode);
        hashMap.put("vcsession", sessionId);

        return String.format("%sapi/OrderScan?%s",
                Config.INSTANCE.getApiUrl(),
                hashMapToQueryString(hashMap));
    }

    /**
     * 业务单据详情
     *
     * @param phone
     * @param orderNo
     * @param sessionId
     * @return
     */
    public static String queryOrderDetailApiUrl(String phone, String orderNo, String sessionId) {
        HashMap<String, Object> hashMap = initServiceParams();
        hashMap.put("vcmobile", phone);
        hashMap.put("vcorderNo", orderNo);
        hashMap.put("vcsession", sessionId);

        return String.format("%sapi/OrderqueryDetail?%s",
                Config.INSTANCE.getApiUrl(),
                hashMapToQueryString(hashMap));
    }

    /**
     * 业务单据查询
     *
     * @param phone
     * @param orderNo
     * @param transNo
     * @param plinth
     * @param orderState
     * @param pageSize
     * @param pageIndex
     * @param sessionId
     * @return
     */
    public static String queryOrderApiUrl(String phone, String orderNo, String transNo, String plinth, int orderState, int pageSize, int pageIndex, String sessionId) {
        HashMap<String, Object> hashMap = initServiceParams();
        hashMap.put("vcmobile", phone);
        hashMap.put("vcorderno", orderNo);
        hashMap.put("vctransno", transNo);
        hashMap.put("vcplinth", plinth);
        // The int fields are boxed as Integer; 0 becomes "0", which is not empty, so those keys
        // keep their "=value" form.
        hashMap.put("stateFlag", orderState);
        hashMap.put("pagesize", pageSize);
        hashMap.put("pageindex", pageIndex);
        hashMap.put("vcsession", sessionId);

        return String.format("%sapi/OrderQuery?%s",
                Config.INSTANCE.getApiUrl(),
                hashMapToQueryString(hashMap));
    }

    public static String queryPdiUploadApiUrl(String phone, String orderNo, String state, String desc, String sessionId) {
        // Built with getGeneralApiUrl, so base params come first and the endpoint fields follow in
        // the order appended here.
        Uri.Builder builder = getGeneralApiUrl("PdiInfoInsert")
                .appendQueryParameter("vcmobile", phone)
                .appendQueryParameter("vcorderno", orderNo)
                .appendQueryParameter("vccheck", state)
                .appendQueryParameter("vcdescribe", desc)
                .appendQueryParameter("vcsession", sessionId);
        // Uri.Builder.toString builds the Uri and returns its string form.
        return builder.toString();
    }

    /**
     * 推送业务单据查询
     *
     * @param phone
     * @param pageSize
     * @param pageIndex
     * @return
     */
    public static String queryOrderByPushApiUrl(String phone, int pageSize, int pageIndex, String sessionId) {
        HashMap<String, Object> hashMap = initServiceParams();
        hashMap.put("vcmobile", phone);
        hashMap.put("pagesize", pageSize);
        hashMap.put("pageindex", pageIndex);
        hashMap.put("vcsession", sessionId);

        return String.format("%sapi/OrderQueryTs?%s",
                Config.INSTANCE.getApiUrl(),
                hashMapToQueryString(hashMap));
    }

    public static String queryLogisticApiUrl(String phone, String orderNo, String sessionId) {
        HashMap<String, Object> hashMap = initServiceParams();
        hashMap.put("vcmobile", phone);
        hashMap.put("vcorderno", orderNo);
        hashMap.put("vcsession", sessionId);

        return String.format("%sapi/orderquerylogistics?%s",
                Config.INSTANCE.getApiUrl(),
                hashMapToQueryString(hashMap));
    }

    /**
     * 会话验证 Url
     *
     * @param phone
     * @param session
     * @return
     */
    public static String validSessionApiUrl(Context context, String phone, String session) {
        HashMap<String, Object> hashMap = initServiceParams();
        hashMap.put("vcmobile", phone);
        hashMap.put("vcsession", session);
        hashMap.put("deviceType", "android");
        // The device token comes from App.Companion.getXgToken(); a null token leaves a bare
        // "deviceToken" key in the query.
        hashMap.put("deviceToken", App.Companion.getXgToken());

        return String.format("%sapi/checksession?%s",
                Config.INSTANCE.getApiUrl(),
                hashMapToQueryString(hashMap));
    }

    public static String modifyPasswordApiUrl(String phone, String oldPassword, String newPassword, String sessionId) {
        HashMap<String, Object> hashMap = initServiceParams();
        hashMap.put("vcmobile", phone);
        hashMap.put("vcoldpassword", oldPassword);
        hashMap.put("vcnewpassword", newPassword);
        hashMap.put("vcsession", sessionId);

        return String.format("%sapi/userchangepassword?%s",
                Config.INSTANCE.getApiUrl(),
                hashMapToQueryString(hashMap));
    }

    public static String queryUserInfoApiUrl(String phone, String sessionId) {
        HashMap<String, Object> hashMap = initServiceParams();
        hashMap.put("vcmobile", phone);
        hashMap.put("vcsession", sessionId);

        return String.format("%sapi/userqry?%s",
                Config.INSTANCE.getApiUrl(),
                hashMapToQueryString(hashMap));
    }

    public static String queryNotifyMessageApiUrl(String phone, String sessionId) {
        HashMap<String, Object> hashMap = initServiceParams();
        hashMap.put("vcmobile", phone);
        hashMap.put("vcsession", sessionId);

        return String.format("%sapi/GetShowMsg?%s",
                Config.INSTANCE.getApiUrl(),
                hashMapToQueryString(hashMap));
    }

    /**
     * Sends the logout synchronously on the calling thread, so on Android it must be called off
     * the main thread. The method does nothing for a null or empty phone. Only vcmobile is sent,
     * without the base service params, and the HttpResult from httpPost is discarded.
     */
    static void logOut(String phone) {
        if (phone == null || TextUtils.isEmpty(phone)) {
            return;
        }
        String uri = String.format("%sapi/UserLogOut?vcmobile=%s",
                Config.INSTANCE.getApiUrl(),
                Uri.encode(phone));

        httpPost(uri, null);
    }

    /**
     * Builds the inner XML request, then HTML-escapes the whole string so that it can travel as
     * plain text inside a SOAP element. The phone is escaped once inside the XML and again by the
     * outer pass, so a "<" in it ends up as "&amp;lt;".
     */
    public static HashMap<String, Object> receiveCheckNum(String phone) {
        HashMap<String, Object> hashMap = initServiceParams();

        StringBuilder sb = new StringBuilder();
        sb.append("<request><command>getsms</command>");
        sb.append(String.format("<vcmobile>%s</vcmobile>", TextUtils.htmlEncode(phone)));
        sb.append("</request>");

        String encodeString = TextUtils.htmlEncode(sb.toString());
        hashMap.put("userCommand", encodeString); // < 会转变成 &lt;

        return hashMap;
    }

    public static HashMap<String, Object> signupParms(String phone, String password, String userKind, String appVersionCode) {
        HashMap<String, Object> hashMap = initServiceParams();

        StringBuilder sb = new StringBuilder();
        sb.append("<request><command>usersignup</command>");
        sb.append(String.format("<vcmobile>%s</vcmobile>", TextUtils.htmlEncode(phone)));
        sb.append(String.format("<vcpassword>%s</vcpassword>", TextUtils.htmlEncode(password)));
        // Unlike phone and password, userKind and appVersionCode are inserted unescaped and only
        // pass through the outer escaping.
        sb.append(String.format("<vcuserkind>%s</vcuserkind>", userKind));
        sb.append(String.format("<appvercode>%s</appvercode>", appVersionCode));
        sb.append("</request>");

        String encodeString = TextUtils.htmlEncode(sb.toString());
        hashMap.put("userCommand", encodeString);

        return hashMap;
    }

    public static HashMap<String, Object> loginParms(String phone, String password, String appVersionCode) {
        HashMap<String, Object> hashMap = initServiceParams();

        StringBuilder sb = new StringBuilder();
        sb.append("<request>");
        sb.append("<command>userlogin</command>");
        sb.append(String.format("<vcmobile>%s</vcmobile>", TextUtils.htmlEncode(phone)));
        sb.append(String.format("<vcpassword>%s</vcpassword>", TextUtils.htmlEncode(password)));
        sb.append(String.format("<appvercode>%s</appvercode>", appVersionCode));
        sb.append("</request>");

        String encodeString = TextUtils.htmlEncode(sb.toString());
        hashMap.put("userCommand", encodeString);

        return hashMap;
    }

    public static HashMap<String, Object> findPasswordParms(String phone, String password, String appVersionCode) {
        HashMap<String, Object> hashMap = initServiceParams();

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("<request><command>findpwd</command>" +
                        "<vcmobile>%s</vcmobile>" +
                        "<vcnewpassword>%s</vcnewpassword>" +
                        "<appvercode>%s</appvercode>" +
                        "</request>",
                TextUtils.htmlEncode(phone),
                TextUtils.htmlEncode(password),
                appVersionCode));

        String encodeString = TextUtils.htmlEncode(sb.toString());
        hashMap.put("userCommand", encodeString);

        return hashMap;
    }

    public static HashMap<String, Object> changeUserInfoParms(String phone, String userName, String userKind,
                                                             String userNo, String sessionId) {
        HashMap<String, Object> hashMap = initServiceParams();

        StringBuilder sb = new StringBuilder();
        sb.append("<request><command>userupdate</command>");
        // None of these fields is escaped inside the XML; the only escaping is the outer
        // htmlEncode pass applied to the whole request.
        sb.append(String.format("<vcmobile>%s</vcmobile>", phone));
        sb.append(String.format("<vcusername>%s</vcusername>", userName));
        sb.append(String.format("<vcuserkind>%s</vcuserkind>", userKind));
        sb.append(String.format("<vcuserno>%s</vcuserno>", userNo));
        sb.append(String.format("<vcsession>%s</vcsession>", sessionId));
        sb.append("</request>");

        String encodeString = TextUtils.htmlEncode(sb.toString());
        hashMap.put("userCommand", encodeString);

        return hashMap;
    }

    public static HashMap<String, Object> scanOrderParms(String phone, String orderNo, int scanMode,
                                                         double x, double y, String sessionId) {
        HashMap<String, Object> hashMap = initServiceParams();

        StringBuilder sb = new StringBuilder();
        // Locale.US keeps the decimal separator as "." on any device locale. %f always prints six
        // decimals, so x = 120.5 is sent as "120.500000". The runs of spaces between tags are part
        // of the string and are sent as written.
        sb.append(String.format(Locale.US, "<request><command>orderscan</command>" +
                        "                       <vcmobile>%s</vcmobile>" +
                        "                       <vcorderno>%s</vcorderno>" +
                        "                       <bscantag>%s</bscantag>" +
                        "                       <vcx>%f</vcx>" +
                        "                       <vcy>%f</vcy>" +
                        "                       <vcsession>%s</vcsession>" +
                        "</request>",
                phone,
                orderNo,
                scanMode,
                x,
                y,
                sessionId));

        String encodeString = TextUtils.htmlEncode(sb.toString());
        hashMap.put("userCommand", encodeString);

        return hashMap;
    }

    public static HashMap<String, Object> queryOrderDetailParms(String phone, String orderNo, String sessionId) {
        HashMap<String, Object> hashMap = initServiceParams();

        StringBuilder sb = new StringBuilder();
        // Fields are formatted with %s, so a null orderNo or sessionId appears as the text "null"
        // in the request.
        sb.append(String.format("<request><command>orderquerydetail</command><vcmobile>%s</vcmobile><vcorderno>%s</vcorderno><vcsession>%s</vcsession></request>",
                phone,
                orderNo,
                sessionId));

        String encodeString = TextUtils.htmlEncode(sb.toString());
        hashMap.put("userCommand", encodeString);

        return hashMap;
    }

    public static HashMap<String, Object> queryOrderParms(String phone, String orderNo, String transNo, String plinth,
                                                          int orderState, int pageSize, int pageIndex, String sessionId) {
        HashMap<String, Object> hashMap = initServiceParams();

        StringBuilder sb = new StringBuilder();
        // The int page values use %d, while orderState goes through %s; both print plain decimal
        // digits.
        sb.append(String.format("<request><command>orderquery</command>" +
                        "<vcmobile>%s</vcmobile>" +
                        "<vcorderno>%s</vcorderno>" +
                        "<vctransno>%s</vctransno>" +
                        "<vcplinth>%s</vcplinth>" +
                        "<stateFlag>%s</stateFlag>" +
                        "<pagesize>%d</pagesize>" +
                        "<pageIndex>%d</pageIndex>" +
                        "<vcsession>%s</vcsession>" +
                        "</request>",
                phone,
                orderNo,
                transNo,
                plinth,
                orderState,
                pageSize,
                pageIndex,
                sessionId));

        String encodeString = TextUtils.htmlEncode(sb.toString());
        hashMap.put("userCommand", encodeString);

        return hashMap;
    }

    public static HashMap<String, Object> queryLogisticParms(String phone, String orderNo, String sessionId) {
        HashMap<String, Object> hashMap = initServiceParams();

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("<request><command>orderquerylogistics</command>" +
                        "<vcmobile>%s</vcmobile>" +
                        "<vcorderno>%s</vcorderno>" +
                        "<vcsession>%s</vcsession>" +
                        "</request>",
                phone,
                orderNo,
                sessionId));

        String encodeString = TextUtils.htmlEncode(sb.toString());
        hashMap.put("userCommand", encodeString);

        return hashMap;
    }

    public static HashMap<String, Object> modifyUserInfoParms(String phone, String userName, String userKind, String userNo, String sessionId) {
        HashMap<String, Object> hashMap = initServiceParams();

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("<request><command>userupdate</command>" +
                        "<vcmobile>%s</vcmobile>" +
                        "<vcusername>%s</vcusername>" +
                        "<vcuserkind>%s</vcuserkind>" +
                        "<vcuserno>%s</vcuserno>" +
                        "<vcsession>%s</vcsession></request>",
                phone,
                userName,
                userKind,
                userNo,
                sessionId));

        String encodeString = TextUtils.htmlEncode(sb.toString());
        hashMap.put("userCommand", encodeString);

        return hashMap;
    }

    public static HashMap<String, Object> validSession(Context context, String phone, String sessionId) {
        HashMap<String, Object> hashMap = initServiceParams();

        StringBuilder sb = new StringBuilder();
        // The device type is fixed in the template; a null token is sent as the text "null".
        sb.append(String.format("<request><command>checksession</command>" +
                        "<vcmobile>%s</vcmobile>" +
                        "<vcsession>%s</vcsession>" +
                        "<deviceToken>%s</deviceToken>" +
                        "<deviceType>android</deviceType></request>",
                phone,
                sessionId,
                App.Companion.getXgToken()));

        String encodeString = TextUtils.htmlEncode(sb.toString());
        hashMap.put("userCommand", encodeString);

        return hashMap;
    }

    public static HashMap<String, Object> modifyPasswordParams(String phone, String oldPassword, String newPassword, String sessionId) {
        HashMap<String, Object> hashMap = initServiceParams();

        StringBuilder sb = new StringBuilder();
        // Only the two passwords are escaped inside the XML; phone and session rely on the outer
        // pass.
        sb.append(String.format("<request><command>userchangepassword</command>" +
                        "<vcmobile>%s</vcmobile>" +
                        "<vcoldpassword>%s</vcoldpassword>" +
                        "<vcnewpassword>%s</vcnewpassword>" +
                        "<vcsession>%s</vcsession></request>",
                phone,
                TextUtils.htmlEncode(oldPassword),
                TextUtils.htmlEncode(newPassword),
                sessionId));

        String encodeString = TextUtils.htmlEncode(sb.toString());
        hashMap.put("userCommand", encodeString);

        return hashMap;
    }

    /**
     * 创建文档 ID 序列
     *
     * @return
     */
    public static String newSequenceId() {
        // Each call returns a new random UUID in its 36-character string form.
        return UUID.randomUUID().toString();
    }

    /**
     * Runs on the calling thread and blocks until HttpFileUploader.finish returns. Each image is
     * scaled through PhotoHelper.getBitmapLimit with 1000 by 1000 limits, compressed to JPEG at
     * quality 60, and added as its own file part. Any exception, including one from a single
     * image, abandons the upload and returns a result carrying "[status] message" and the
     * exception's simple class name. An empty array sends the form with no file parts.
     */
    public static HttpResult uploadPdiFormAsync(Context context, String orderNo, String state, String remarks, Uri[] selectedImages) {
        HttpResult infoResult = new HttpResult();

        try {
            // The PDI fields go in the URL query, built from the phone and session that
            // App.Companion holds.
            String uploadUrl = queryPdiUploadApiUrl(App.Companion.getPhone(), orderNo, state, remarks, App.Companion.getSessionId());
            HttpFileUploader uploader = new HttpFileUploader(uploadUrl, "utf-8");

            uploader.httpConn.setConnectTimeout(180000); // 设置连接超时3分钟

            // Part numbering starts at 1, giving file_1, file_2, and so on, whereas
            // uploadOrderSendFormAsync uses file_0.
            int i = 1;
            for (Uri uri : selectedImages) {
                Bitmap bitmapFile = PhotoHelper.INSTANCE.getBitmapLimit(context, uri, 1000, 1000);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                try {
                    bitmapFile.compress(Bitmap.CompressFormat.JPEG, 60, bos);
                    uploader.addFilePart(String.format("file_%d", i), String.format("file_%d.jpg", i), bos);
                } finally {
                    // The stream is closed and the bitmap recycled even when compress or
                    // addFilePart throws, so one failed image does not leave its pixels held.
                    bos.close();
                    bitmapFile.recycle();
                }

                i++;
            }

            // Replaces the placeholder result with the uploader's own result once every part has
            // been added.
            infoResult = uploader.finish();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            infoResult.setResponseMessage("[" + infoResult.getStatusCode() + "] " + e.getMessage());
            infoResult.setExceptionType(e.getClass().getSimpleName());
            e.printStackTrace();
        }

        return infoResult;
    }

    /**
     * 上传订单送货图片
     *
     * @param context
     * @param phone
     * @param orderNo
     * @param scanMode
     * @param x
     * @param y
     * @param sessionId
     * @param selectedImage
     * @return
     */
    public static HttpResult uploadOrderSendFormAsync(Context context, String phone, String orderNo, int scanMode, double x, double y, String sessionId, Uri selectedImage) {

        // Same flow as uploadPdiFormAsync, but the scan fields go in the query from
        // scanOrderApiUrl and at most one image is attached. A null selectedImage sends the
        // request with no file part.
        HttpResult infoResult = new HttpResult();

        try {
            String uploadUrl = scanOrderApiUrl(phone, orderNo, scanMode, x, y, sessionId);
            HttpFileUploader uploader = new HttpFileUploader(uploadUrl, "utf-8");

            uploader.httpConn.setConnectTimeout(180000); // 设置连接超时3分钟

            if (selectedImage != null) {
                Bitmap bitmapFile = PhotoHelper.INSTANCE.getBitmapLimit(context, selectedImage, 1000, 1000);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                try {
                    bitmapFile.compress(Bitmap.CompressFormat.JPEG, 60, bos);
                    // The single image is sent as part "file_0" with file name "file_0.jpg".
                    uploader.addFilePart(String.format("file_%d", 0), String.format("file_%d.jpg", 0), bos);
                } finally {
                    bos.close();
                    bitmapFile.recycle();
                }
            }

            // The result from finish replaces the empty one, so its status and message come from
            // the server response.
            infoResult = uploader.finish();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            infoResult.setResponseMessage("[" + infoResult.getStatusCode() + "] " + e.getMessage());
            infoResult.setExceptionType(e.getClass().getSimpleName());
            e.printStackTrace();
        }

        return infoResult;
    }
}

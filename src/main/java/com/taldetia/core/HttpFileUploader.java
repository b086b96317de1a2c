package com.taldetia.core;

import com.taldetia.models.HttpResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts files as multipart/form-data. The connection is opened but not connected, so callers can
 * configure httpConn; the body is kept in memory and sent by finish.
 */
public class HttpFileUploader {
    private static final String LINE_END = "\r\n";
    private final String boundary = "----" + System.currentTimeMillis();
    private final String charset;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    public HttpURLConnection httpConn;

    public HttpFileUploader(String requestUrl, String charset) throws IOException {
        this.charset = charset;
        httpConn = (HttpURLConnection) new URL(requestUrl).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    public void addFilePart(String fieldName, String fileName, ByteArrayOutputStream data) throws IOException {
        String head = "--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_END
                + "Content-Type: image/jpeg" + LINE_END + LINE_END;
        body.write(head.getBytes(charset));
        data.writeTo(body);
        body.write(LINE_END.getBytes(charset));
    }

    /**
     * Sends the body and returns the status code with the response text (the error text for a
     * status of 400 or more).
     */
    public HttpResult finish() throws IOException {
        body.write(("--" + boundary + "--" + LINE_END).getBytes(charset));
        HttpResult result = new HttpResult();
        try {
            httpConn.setFixedLengthStreamingMode(body.size());
            OutputStream out = httpConn.getOutputStream();
            body.writeTo(out);
            out.close();
            result.setStatusCode(httpConn.getResponseCode());
            InputStream in = result.getStatusCode() < 400 ? httpConn.getInputStream() : httpConn.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    response.write(buffer, 0, n);
                }
                in.close();
                result.setResponseMessage(response.toString(charset));
            }
        } finally {
            httpConn.disconnect();
        }
        return result;
    }
}

/*
 * Builds and sends one multipart/form-data POST over HttpURLConnection. The constructor opens the
 * connection and its output stream right away, so each addFormField or addFilePart call streams
 * its part into the request body in call order. finish() must come last: it writes the closing
 * boundary, reads the status, and collects the response body line by line.
 */
package com.miradex.mynote.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart/form-data POST: form fields and file parts are written as they are added, finish()
 * sends the request and returns the response lines.
 */
public class MultipartUtility {
    private static final String LINE_FEED = "\r\n";
    private final String boundary;
    private final String charset;
    private final HttpURLConnection httpConn;
    private final OutputStream outputStream;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        // The boundary is the clock's milliseconds between "===" marks. Under the multipart
        // format, no part's content may contain this string.
        boundary = "===" + System.currentTimeMillis() + "===";
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // getOutputStream connects, so every request property must be set before this line.
        outputStream = httpConn.getOutputStream();
    }

    private void write(String text) throws IOException {
        // Headers and field values are all encoded in the caller's charset. An unknown charset
        // name throws UnsupportedEncodingException, which is an IOException.
        outputStream.write(text.getBytes(charset));
    }

    public void addFormField(String name, String value) throws IOException {
        write("--" + boundary + LINE_FEED);
        write("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED);
        // The empty line made by the second CRLF ends the part's headers; the value follows it.
        write("Content-Type: text/plain; charset=" + charset + LINE_FEED + LINE_FEED);
        write(value + LINE_FEED);
    }

    public void addFilePart(String fieldName, String fileName, InputStream inputStream) throws IOException {
        write("--" + boundary + LINE_FEED);
        write("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED);
        write("Content-Type: application/octet-stream" + LINE_FEED + LINE_FEED);
        byte[] buffer = new byte[8192];
        // The file bytes are copied raw, 8 KB at a time, with no charset conversion.
        for (int n; (n = inputStream.read(buffer)) > 0; ) {
            outputStream.write(buffer, 0, n);
        }
        inputStream.close();
        // The CRLF after the data puts the next "--" boundary on a line of its own.
        write(LINE_FEED);
    }

    public List<String> finish() throws IOException {
        // The closing delimiter carries a trailing "--", which tells the server that no parts
        // follow.
        write("--" + boundary + "--" + LINE_FEED);
        outputStream.close();
        // Reading the status sends the body and waits for the server. Only 200 is accepted, so a
        // 201 also throws.
        int status = httpConn.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            httpConn.disconnect();
            throw new IOException("Server returned status " + status);
        }
        List<String> response = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
        // readLine strips line terminators, so the returned lines no longer contain them.
        for (String line; (line = reader.readLine()) != null; ) {
            response.add(line);
        }
        reader.close();
        httpConn.disconnect();
        return response;
    }
}

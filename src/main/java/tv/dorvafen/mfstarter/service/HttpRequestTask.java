/*
 * Performs one HTTP request or file download on whatever thread runs it and reports through
 * ResultCallback. run picks the path: URLs starting with "https" go to sendJsonRequest, which
 * sends params as a JSON body with the headers and method set beforehand. Other URLs are fetched
 * with httpGet when there are no params, form-posted with doPost when there are, or saved with
 * downloadFile when a save path was given. The helpers log I/O failures and report them through
 * their return value (an empty or partial string, false, or null) rather than by throwing.
 */
package tv.dorvafen.mfstarter.service;

import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import tv.dorvafen.mfstarter.utils.Logger;

public class HttpRequestTask implements Runnable {
    private String mUrl = "";
    /**
     * Empty for the request constructor and set only by the download constructor; run uses a
     * non-empty value to choose a download over a request.
     */
    private String savePath = "";
    /**
     * Null means GET on the plain HTTP path; on the https path it becomes the JSON body.
     */
    private HashMap<String, String> params;
    private HashMap<String, String> headers;
    private ResultCallback callback;
    /**
     * Read only on the https path; it must be set through setMethod first, since sendJsonRequest
     * calls equals on it.
     */
    private String method;

    public HttpRequestTask(String url, String savePath, ResultCallback callback) {
        this.mUrl = url;
        this.savePath = savePath;
        this.callback = callback;
    }

    public HttpRequestTask(String url, ResultCallback callback, HashMap<String, String> params) {
        this.mUrl = url;
        this.params = params;
        this.callback = callback;
    }

    /**
     * Connects with a 5 s connect and 30 s read timeout and copies the body to savePath in 1 KB
     * chunks, returning true only when the stream was read to its end. Error statuses make
     * getInputStream throw, and those and any other IOException return false; bytes already
     * written stay in the file.
     */
    public static boolean downloadFile(String url, String savePath) {
        URL mUrl = null;

        try {
            mUrl = new URL(url);
        } catch (MalformedURLException e) {
            Logger.i("MyDownloader", "download file failed with MalformedURLException (" + url + ")");
            return false;
        }

        HttpURLConnection con = null;
        InputStream in = null;
        FileOutputStream fout = null;
        boolean result = false;
        try {
            con = (HttpURLConnection) mUrl.openConnection();

            con.setConnectTimeout(5 * 1000);
            con.setReadTimeout(30 * 1000);
            con.connect();
            in = con.getInputStream();
            File file = new File(savePath);
            fout = new FileOutputStream(file);

            byte buffer[] = new byte[1024];
            int len = 0;
            while ((len = in.read(buffer)) != -1) {
                fout.write(buffer, 0, len);
            }
            result = true;
        } catch (IOException e) {
            result = false;
            Logger.i("MyDownloader", "download file failed with IOException (" + url + ")");
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                }
            }
            if (con != null) {
                con.disconnect();
            }
        }
        return result;
    }

    /**
     * Sends params as a UTF-8 form-encoded body in the map's iteration order, e.g. {a=1, b=x y}
     * becomes a=1&b=x+y. Only a 200 reply's body is returned; any other status or a caught
     * exception gives "".
     */
    public static String doPost(String url, HashMap<String, String> params) {
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 5 * 1000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30 * 1000);

        HttpClient client = new DefaultHttpClient(httpParameters);
        HttpPost httppost = new HttpPost(url);
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        String result = "";


        if (params != null) {
            for (String key : params.keySet()) {
                data.add(new BasicNameValuePair(key, params.get(key)));
            }
        }

        try {
            HttpEntity entity = new UrlEncodedFormEntity(data, HTTP.UTF_8);
            httppost.setEntity(entity);
            HttpResponse response = client.execute(httppost);
            Log.d("MyDownloader", "do post url:" + url);
            Log.d("MyDownloader", "status code:" + response.getStatusLine().getStatusCode());
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                result = readStream(response.getEntity().getContent());
                Log.d("MyDownloader", "result:" + result);
            }
        } catch (UnsupportedEncodingException e) {
            Logger.i("MyDownloader", "do post failed with UnsupportedEncodingException (" + url + ")");
        } catch (ClientProtocolException e) {
            Logger.i("MyDownloader", "do post failed with ClientProtocolException (" + url + ")");
        } catch (IOException e) {
            Logger.i("MyDownloader", "do post failed with IOException (" + url + ")");
        } finally {
            // Shutting the connection manager down releases the client's connections; readStream
            // has already consumed the body by then.
            client.getConnectionManager().shutdown();
        }

        return result;
    }

    /**
     * Reads the whole reply line by line with the default charset and 5 s / 30 s timeouts; line
     * breaks are dropped, so "a\nb" comes back as "ab". A bad URL gives "", and an IOException
     * gives what was read before it.
     */
    public static String httpGet(String url) {
        URL mUrl = null;
        try {
            mUrl = new URL(url);
        } catch (MalformedURLException e) {
            Logger.i("MyDownloader", "download url failed with MalformedURLException (" + url + ")");
            return "";
        }
        HttpURLConnection con = null;
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;
        try {
            con = (HttpURLConnection) mUrl.openConnection();
            con.setConnectTimeout(5 * 1000);
            con.setReadTimeout(30 * 1000);
            reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

            String data = "";
            while ((data = reader.readLine()) != null) {
                buffer.append(data);
            }
        } catch (IOException e) {
            Logger.i("MyDownloader", "download url failed with IOException (" + url + ")");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e2) {
                    Logger.i("MyDownloader", "close buffer failed!");
                }
            }
            if (con != null) {
                con.disconnect();
            }
        }

        return buffer.toString();
    }

    /**
     * Joins all lines without their line breaks and closes the given stream even when reading
     * fails; a read error returns the lines read so far.
     */
    public static String readStream(InputStream is) {
        BufferedReader reader = null;
        StringBuilder result = new StringBuilder();

        reader = new BufferedReader(new InputStreamReader(is));
        try {
            String read;
            while ((read = reader.readLine()) != null) {
                result.append(read);
            }
        } catch (IOException e1) {
            Logger.i("MyDownloader", "read from input stream failed with IOException");
        }
        finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }
        return result.toString();
    }

    /**
     * 网络请求
     * @param url     url
     * @param headers 请求头
     * @param body    请求体
     * @param method  请求方法
     * @return        返回json
     */
    public String sendJsonRequest(String url,
                                  Map<String, String> headers,
                                  Map<String, String> body,
                                  String method) {

        // Method strings other than POST, PUT and GET all become DELETE. Content-Type is set
        // before the caller's headers, so a caller header of the same name replaces it.
        HttpClient httpclient = new DefaultHttpClient();
        // Prepare a request object
        HttpRequestBase httpRequest;
        if (method.equals("POST")) {
            httpRequest = new HttpPost(url);
        }else if (method.equals("PUT")){
            httpRequest = new HttpPut(url);
        }else if (method.equals("GET")){
            httpRequest = new HttpGet(url);
        }else {
            httpRequest = new HttpDelete(url);
        }
        httpRequest.setHeader("Content-Type", "application/json");
        if (headers != null) {
            for (Map.Entry<String, String> entry: headers.entrySet()) {
                httpRequest.setHeader(entry.getKey(), entry.getValue());
            }
        }


        // Execute the request
        HttpResponse httpResponse;

        try {
            // Gson turns the body map into a flat JSON object such as {"id":"5"}. Only POST and
            // PUT requests can carry it; for GET or DELETE the cast throws ClassCastException,
            // which the catch below turns into a null result.
            if (body != null) {
                Gson gson = new Gson();
                StringEntity par = new StringEntity(gson.toJson(body), HTTP.UTF_8);
                ((HttpEntityEnclosingRequestBase) httpRequest).setEntity(par);
            }

            httpResponse = httpclient.execute(httpRequest);
            // Any status but 200 logs the reply body and returns null, the same value callers get
            // when an exception is caught.
            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                Log.e("MyDownloader", EntityUtils.toString(httpResponse.getEntity()));
                return null;
            }
            return EntityUtils.toString(httpResponse.getEntity());
        } catch (Exception e) {
            Log.i("MyDownloader", e.getMessage());
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        return null;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Requests report through onRequestResult and downloads through onDownloadComplete; an empty
     * URL is not fetched and reports "" or a failed download instead.
     */
    @Override
    public void run() {
        String result;
        if (mUrl.startsWith("https")) {
            result = sendJsonRequest(mUrl, headers, params, method);
            callback.onRequestResult(mUrl, result);
        } else {
            if (savePath.isEmpty()) {
                if (mUrl.isEmpty()) {
                    callback.onRequestResult(mUrl, "");
                } else {
                    if (params == null) {
                        result = HttpRequestTask.httpGet(mUrl);
                    } else {
                        result = HttpRequestTask.doPost(mUrl, params);
                    }
                    callback.onRequestResult(mUrl, result);
                }
            } else {
                if (mUrl.isEmpty()) {
                    callback.onDownloadComplete(false, mUrl, savePath);
                } else {
                    boolean downloadResult = HttpRequestTask.downloadFile(mUrl, savePath);
                    callback.onDownloadComplete(downloadResult, mUrl, savePath);
                }
            }
        }
    }

    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * Called on the thread that ran the task; onRequestResult may get null from the https path and
     * an empty string from the plain paths.
     */
    public interface ResultCallback {
        public void onDownloadComplete(boolean result, String url, String savePath);
        public void onRequestResult(String url, String result);
    }
}

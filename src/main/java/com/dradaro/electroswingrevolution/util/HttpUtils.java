/*
 * Fetches a URL's body as a string over one shared OkHttp client, after checking that some network
 * is connected. requestData calls isNetworkAvailable before any request, so a device with no
 * connected network fails at once with NetworkErrorException instead of at the socket.
 */
package com.dradaro.electroswingrevolution.util;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtils {

  /**
   * A single client serves every call, so OkHttp can reuse its connection pool and threads across
   * requests.
   */
  static OkHttpClient client = new OkHttpClient();

  public static String requestData(Context context, String url) throws Exception{
    if (!isNetworkAvailable(context)) {
      throw new NetworkErrorException();
    }
    Response response = null;
    try {
      Request request = new Request.Builder().url(url).build();
      // execute() is synchronous and blocks the calling thread until the response arrives.
      response = client.newCall(request).execute();
      // Any status outside 200 to 299 becomes an exception; a 404, for example, throws IOException
      // with the message "HTTP 404".
      if (!response.isSuccessful()) {
        throw new IOException("HTTP " + response.code());
      }
      return response.body().string();
    } catch (Exception e) {
      throw e;
    } finally {
      // Closing in finally releases the connection whether the body was read or an exception was
      // thrown; response is still null if execute() itself threw.
      if (response != null) {
        response.close();
      }
    }
  }

  @SuppressWarnings("unused")
  private static String convertStreamToString(InputStream is) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    StringBuilder sb = new StringBuilder();
    String line = null;
    try {
      while ((line = reader.readLine()) != null) {
        sb.append(line + "\n");
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        is.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return sb.toString().trim();
  }

  public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connManager == null) {
      return false;
    }
    // Returns true as soon as any listed network reports CONNECTED, so Wi-Fi and mobile count
    // alike; a null array yields false.
    NetworkInfo[] info = connManager.getAllNetworkInfo();
    if (info != null) {
      for (int i = 0; i < info.length; i++) {
        if (info[i].getState() == NetworkInfo.State.CONNECTED) {
          return true;
        }
      }
    }
    return false;
  }

}

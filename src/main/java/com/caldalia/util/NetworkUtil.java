/*
 * Answers two connectivity questions from the ConnectivityManager's active network: whether any
 * network is active, and whether that network is Wi-Fi.
 */
package com.caldalia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil
  {
  
  public static boolean isNetworkAvailable(Context ctx) 
    {
    ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    // Only checks that an active network exists; its connected state is not tested.
    return activeNetworkInfo != null;
    }
  
  public static boolean isNetworkWiFi(Context ctx) 
    {
    ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    return (activeNetworkInfo != null) ? (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) : false;
    }
  
  }

/*
 * Logs, through LogIt at info level, every key in a Bundle under a heading the caller supplies, or
 * a null marker when the Bundle is null; values are not logged.
 */
package com.caldalia.util;

import android.os.Bundle;

import com.caldalia.logging.LogIt;

import java.util.Iterator;
import java.util.Set;

public class BundleUtil
  {
  public static void dumpBundleKeys (String message, Bundle b)
    {
    LogIt.logI ("Dumping Bundle " + message);
    if (b == null)
      {
      LogIt.logI ("... BUNDLE IS NULL");  
      }
    else
      {
      Set<String> keys = b.keySet();
      Iterator<String> i = keys.iterator();
      while (i.hasNext())
        {
        LogIt.logI ("    Key: " + i.next());
        }
      LogIt.logI ("    [END]");
      }
    }
  
  }

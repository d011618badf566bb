package com.caldalia.assets;

import android.content.Context;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public class AssetHelper {
    /**
     * Read an asset file as a string.
     *
     * @return          Contents of assets file, or an empty string if it can't be read.
     */
    public static String readAsset(Context ctx, String assetFile) {
        BufferedReader reader = null;
        try {
            reader =
                    new BufferedReader(
                            new InputStreamReader(ctx.getAssets().open(assetFile)));

            // read until end of file
            StringBuilder sb = new StringBuilder();
            String line = "";
            while ((line = reader.readLine()) != null) {
                // Every line, the last included, gets a trailing '\n'. readLine strips '\r\n'
                // endings, so they come out as '\n'.
                sb.append(line).append('\n');
            }

            return sb.toString();
        } catch (IOException e) {
            // fall through and return an empty string
        } finally {
            closeStream(reader);
        }
        // Reached only when opening or reading fails. Callers cannot tell this from an empty
        // asset.
        return "";
    }

    /**
     * Utility method for closing a stream without try/catching it.
     *
     * @param stream    Stream to close
     */
    private static void closeStream(Closeable stream) {
        // Null when opening the asset failed, so there is nothing to close.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

}

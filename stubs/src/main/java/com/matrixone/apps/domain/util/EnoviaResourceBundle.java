/*
 * Stand-in for the PLM server's message lookup (see README): `<bundle>.properties` on the class
 * path; the key itself when the bundle or the key is missing.
 */
package com.matrixone.apps.domain.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

import matrix.db.Context;

public class EnoviaResourceBundle
{
    /**
     * Locale ignored here, unlike the server's per-language lookup.
     */
    public static String getProperty(Context context, String bundle, Locale locale, String key)
    {
        Properties p = new Properties();
        try (InputStream in = EnoviaResourceBundle.class.getClassLoader().getResourceAsStream(bundle + ".properties")) {
            if (in != null) p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return key;
        }
        return p.getProperty(key, key);
    }
}

/*
 * Stand-in for the outside library com.lib.commonlib (not served by any registry):
 * objectToJson hands the object to Gson.
 */
package com.lib.commonlib.utils;

import com.google.gson.Gson;

public class DataJsonTranslation {

    public static String objectToJson(Object object) {
        return new Gson().toJson(object);
    }
}

/*
 * Keeps a per-app guest id in two places: a private SharedPreferences entry and a one-line file
 * under the external storage xindong folder. setGuestId writes both, and getGuestId prefers the
 * preference. When the preference is empty, getGuestId reads the file and copies its value back
 * into preferences, so the id survives cleared app data while the file remains. cleanGuestId
 * empties the preference and deletes the file. The file name sits in a static field set by the
 * constructor, so every instance uses the appid of the most recently constructed one.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class GuestId {

    private static final String PREFS_NAME = "XDGuestIdPrefsFile";

    private static final String xdPreFilename = "XDGuestIdPrefsFile_";
    
    /**
     * Resolved once at class load, from the external storage root at that time.
     */
    private static final String filepath = Environment.getExternalStorageDirectory().getPath() + "/xindong";

    /**
     * Shared across instances and empty until a constructor runs; for example, appid 123 gives
     * XDGuestIdPrefsFile_123.xd.
     */
    private static String xdfilename = "";

    private Context context = null;

    public GuestId(Context c, String appid){
        context = c;
        setXdfilename(getXdPreFileName() + appid +  ".xd");
    }

    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    private boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Writes only when the file is absent, so a changed id reaches the file only after
     * cleanGuestId has deleted it; failures are logged and swallowed.
     */
    private void setStorageUUID(String uuid) {
        if (isExternalStorageWritable()) {
            File myDir = new File(filepath);
            if (!myDir.exists()) {
                myDir.mkdir();
                Log.v("mkdir---->", "success");
            }
            String filename = myDir + "/" + xdfilename;
            File file = new File(filename);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        fos.write(uuid.getBytes());
                    } finally {
                        fos.close();
                    }
                } catch (IOException e) {
                    Log.v("createNewfile---->", "error");
                }
            }
        } else {
            Log.v("no write right ---->", "error");
        }
    }

    /**
     * Returns the first line of the file, or an empty string when storage is not readable, the
     * file is missing or empty, or reading throws.
     */
    private String getStorageUUID() {
        String str = "";
        if (isExternalStorageReadable()) {
            try {
                File ifp = new File(filepath + "/" + xdfilename);
                if (ifp.isFile() && ifp.exists()) {
                    FileReader fr = new FileReader(ifp);
                    BufferedReader br = new BufferedReader(fr);
                    str = br.readLine();
                    fr.close();
                    // an empty file yields no line
                    if (str == null) {
                        str = "";
                    }
                } else {
                    System.out.println("ไม่พบไฟล์ที่ระบุ");
                }
            } catch (Exception e) {
                System.out.println("เกิดข้อผิดพลาดในการอ่านเนื้อหาไฟล์");
                e.printStackTrace();
            }
        }
        return str;
    }

    private void setSharedPreference(String uuid) {
        // Mode 0 is MODE_PRIVATE, so the value is visible only to this app.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("uuid", uuid);
        editor.commit();
    }

    public void setGuestId(String id){
        setSharedPreference(id);
        setStorageUUID(id);
    }

    public String getGuestId(){

        String uuid;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        String uuidFromSharedPre = settings.getString("uuid", "");

        // An empty stored value, which cleanGuestId also leaves, counts as missing and triggers
        // the file lookup.
        if(uuidFromSharedPre.equals("")){

            uuid = getStorageUUID();

            if(uuid.equals("")){
                uuid = "";
            }else{
                // Restores the preference from the file so later calls skip the disk read.
                setSharedPreference(uuid);
                Log.v("get uuid from file success", uuid);
            }

        }else{
            uuid = uuidFromSharedPre;
            Log.v("get uuid from sharedPreference success", uuid);
        }

        return uuid;
    }

    public void cleanGuestId(){

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        // Stores an empty string rather than removing the key; getGuestId treats both the same.
        editor.putString("uuid", "");
        editor.commit();

        Log.v("clear sharedPreferences uuid success", "success");

        String filename = filepath + "/" + xdfilename;
        File file = new File(filename);
        if( file.exists() && file.isFile()){
           file.delete();
        }
    }

    public static String getXdPreFileName() {
        return xdPreFilename;
    }

    public static void setXdfilename(String xdfilename) {
        GuestId.xdfilename = xdfilename;
    }
}

/*
 * Splits a payment result string like resultStatus=...;memo=...;result=... into three fields.
 * parseResult maps the status code to a message from a static table and appends the raw code;
 * getResult returns only the code.
 */
package com.xd.sdklib.helper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Result {

    /**
     * Filled once in the static block; codes absent here get the generic fallback message in
     * parseResult.
     */
    private static final Map<String, String> sResultStatus = new HashMap<String, String>();

    String resultStatus = null;
    String memo = null;
    String result = null;
    public static boolean isSignOk = false;

    static {
        sResultStatus.put("9000", "การดำเนินการที่ประสบความสำเร็จ");// "9000"代表成功
        sResultStatus.put("4000", "ข้อยกเว้นของระบบ");
        sResultStatus.put("4001", "รูปแบบข้อมูลไม่ถูกต้อง");
        sResultStatus.put("4003", "บัญชี Alipay ที่ผู้ใช้ผูกไว้ถูกระงับหรือไม่อนุญาตให้ชำระเงิน");
        sResultStatus.put("4004", "ยกเลิกการผูกมัดผู้ใช้แล้ว");
        sResultStatus.put("4005", "การผูกมัดล้มเหลวหรือไม่ได้ผูกมัด");
        sResultStatus.put("4006", "การชำระเงินคำสั่งซื้อล้มเหลว");
        sResultStatus.put("4010", "ผูกบัญชีใหม่");
        sResultStatus.put("6000", "บริการชำระเงินอยู่ระหว่างการดำเนินการอัปเกรด");
        sResultStatus.put("6001", "ผู้ใช้ยกเลิกการดำเนินการชำระเงินกลางคัน");
        sResultStatus.put("7001", "การชำระเงินหน้าเว็บล้มเหลวไ");
    }

    public Result(String result) {

        mResult = result;
    }

    private String mResult;

    public String getResult() {

        // Braces are stripped first so a wrapped string parses the same as a bare one.
        String src = mResult.replace("{", "");
        src = src.replace("}", "");
        return getContent(src, "resultStatus=", ";memo");
    }

    public void parseResult() {
        try {

            String src = mResult.replace("{", "");
            src = src.replace("}", "");

            String rs = getContent(src, "resultStatus=", ";memo");

            if (sResultStatus.containsKey(rs)) {
                resultStatus = sResultStatus.get(rs);
            } else {

                resultStatus = "ข้อผิดพลาดอื่นๆ";
            }

            // Example: code 6001 becomes its table message followed by (6001); an unknown code
            // keeps the fallback text with the code appended.
            resultStatus += "(" + rs + ")";//add the return status

            memo = getContent(src, "memo=", ";result");
            result = getContent(src, "result=", null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public JSONObject string2JSON(String src, String split) {
        JSONObject json = new JSONObject();

        try {
            // split takes a regex. Each piece keys on the text before its first =, so a=1&b=x=y
            // gives b:x=y; a piece lacking = throws and ends the loop.
            String[] arr = src.split(split);
            for (int i = 0; i < arr.length; i++) {
                String[] arrKey = arr[i].split("=");
                json.put(arrKey[0], arr[i].substring(arrKey[0].length() + 1));
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        return json;
    }

    private String getContent(String src, String startTag, String endTag) {
        String content = src;
        // Example: in resultStatus=9000;memo=ok;result=x, start is 0+13 and ;memo is at 17, giving
        // 9000; if substring throws, the whole src is returned.
        int start = src.indexOf(startTag);
        start += startTag.length();

        try {
            if (endTag != null) {
                int end = src.indexOf(endTag);
                content = src.substring(start, end);
            } else {
                content = src.substring(start);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return content;
    }

}

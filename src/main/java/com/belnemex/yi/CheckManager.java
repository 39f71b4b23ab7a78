/*
 * Logs the response data under the HttpResponse tag and reports success only when the response
 * status equals 1; a null data argument throws NullPointerException first.
 */
package com.belnemex.yi;

import com.blankj.utilcode.util.LogUtils;
import com.belnemex.yi.http.HttpResponse;

public class CheckManager {

    public static boolean checkHttpData(Object data, HttpResponse httpResponse) {
        String json = data.toString();
        LogUtils.vTag("HttpResponse", json);
        if (httpResponse.getStatus() == 1) {
            return true;
        }
        return false;
    }
}

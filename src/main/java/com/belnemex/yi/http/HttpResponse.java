/*
 * Gson fills these fields; a missing status reads 0, and a missing msg or data reads null.
 */
package com.belnemex.yi.http;

/**
 * The server's envelope: status 1 means success.
 */
public class HttpResponse<T> {

    private int status;
    private String msg;
    private T data;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}

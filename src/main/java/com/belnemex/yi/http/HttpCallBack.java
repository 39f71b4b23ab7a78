package com.belnemex.yi.http;

import com.belnemex.yi.CheckManager;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import retrofit2.HttpException;

/**
 * Each envelope ends in one onSuc or onFail; a thrown error also reaches onFail, and onComplete
 * adds nothing.
 */
public abstract class HttpCallBack<T> implements Observer<HttpResponse<T>> {

    public abstract void onSuc(T data);

    /**
     * failCode: the status, the HTTP code, or -1 for a network or parse error.
     */
    public abstract void onFail(int failCode, String msg);

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(HttpResponse<T> response) {
        T data = response.getData();
        // CheckManager logs the data, so a response without it fails here.
        if (data != null && CheckManager.checkHttpData(data, response)) {
            onSuc(data);
        } else {
            // A null data passes the envelope's status as it is, which may be 1.
            onFail(response.getStatus(), response.getMsg());
        }
    }

    @Override
    public void onError(Throwable e) {
        onFail(e instanceof HttpException ? ((HttpException) e).code() : -1, e.getMessage());
    }

    @Override
    public void onComplete() {

    }
}

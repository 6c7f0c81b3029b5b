// Stands in for xUtils' RequestCallBack (com.lidroid.xutils.http.callback): the callbacks of a request, called on the main thread.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

    /** Before the request is made. */
    public abstract void onStart();

    /** Progress in bytes: of the body sent (isUploading true) or of the response read (false). */
    public abstract void onLoading(long total, long current, boolean isUploading);

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}

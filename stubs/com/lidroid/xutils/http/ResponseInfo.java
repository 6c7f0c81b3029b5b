// Stands in for xUtils' ResponseInfo (com.lidroid.xutils.http): the result of a request.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

    /** The response body (String) for send, the saved file (File) for download. */
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}

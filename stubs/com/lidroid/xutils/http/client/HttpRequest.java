// Stands in for xUtils' HttpRequest (com.lidroid.xutils.http.client): holds the request method.
package com.lidroid.xutils.http.client;

public class HttpRequest {

    public enum HttpMethod {
        POST
    }
}

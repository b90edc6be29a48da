/*
 * Callbacks through which HttpConnection reports each request's outcome to its caller.
 */
package com.elbebex.webapplication.webservices;

public interface HttpConnectionListener {

    void errorMessage(String message);
    void success();
    void success(String response);
    void success(int code,String response);

}

// Stands in for xUtils' RequestParams (com.lidroid.xutils.http): the fields of a multipart/form-data body.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

    private final List<Object[]> bodyParts = new ArrayList<Object[]>();

    /** A text field. */
    public void addBodyParameter(String name, String value) {
        bodyParts.add(new Object[]{name, value});
    }

    /** A file field. */
    public void addBodyParameter(String name, File file) {
        bodyParts.add(new Object[]{name, file});
    }

    /** The fields in the order added, each {name, String or File}; HttpUtils writes them. */
    public List<Object[]> getBodyParts() {
        return bodyParts;
    }
}

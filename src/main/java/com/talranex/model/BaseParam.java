package com.talranex.model;

import com.google.gson.Gson;

/** The JSON envelope of a camera command reply: its payload is in body. */
public class BaseParam<T> {
    public static Gson gson = new Gson();

    public String Cmd;
    public int Channel;
    public T body;
}

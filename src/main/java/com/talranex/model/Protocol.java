package com.talranex.model;

/**
 * The JSON commands of the camera's command channel (NetWorkActivity.cmdR sends them): each is a
 * BaseParam envelope naming the command and the video channel it applies to.
 */
public class Protocol {
    /** 1 = main stream, 2 = sub stream (MoreActivity keeps it in step with its setting). */
    public static int channelID = 1;

    public static String CWJSONGetVideo() {
        BaseParam<Object> param = new BaseParam<>();
        param.Cmd = "GetVideo";
        param.Channel = channelID;
        return BaseParam.gson.toJson(param);
    }

    public static String CWJSONSetVideo(CWJSONSetVideo video) {
        BaseParam<CWJSONSetVideo> param = new BaseParam<>();
        param.Cmd = "SetVideo";
        param.Channel = channelID;
        param.body = video;
        return BaseParam.gson.toJson(param);
    }
}

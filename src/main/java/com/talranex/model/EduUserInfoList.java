package com.talranex.model;

import java.util.ArrayList;
import java.util.List;

/** The app's students (EDU), one of them active. */
public class EduUserInfoList {
    private static final EduUserInfoList shareInstance = new EduUserInfoList();
    private final List<EduUserInfo> users = new ArrayList<>();

    public static EduUserInfoList getShareInstance() {
        return shareInstance;
    }

    public int size() {
        return users.size();
    }

    public EduUserInfo objectAtIndex(int index) {
        return users.get(index);
    }

    /** Makes the user at index the active one, and no other. */
    public void selectItem(int index) {
        for (int i = 0; i < users.size(); i++) {
            users.get(i).isActive = i == index;
        }
    }
}

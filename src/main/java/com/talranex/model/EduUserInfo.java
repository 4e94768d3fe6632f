package com.talranex.model;

/** A student using the app (EDU): what the user list shows, and whether this is the active one. */
public class EduUserInfo {
    public String name;
    public String school;
    public String department;
    public String grade;
    public String number;
    public boolean isActive;
}

package com.IxmeRex.sdk_android.models;

/**
 * A stored notification, kept as JSON by DatabaseHelper.
 */
public class Notify {
    private String title;
    private String body;
}

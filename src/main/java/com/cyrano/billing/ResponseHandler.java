package com.cyrano.billing;

// SKELETON: to be written (issue 4)
public class ResponseHandler {
    public static synchronized void register(PurchaseObserver observer) {}
    public static synchronized void unregister(PurchaseObserver observer) {}
}

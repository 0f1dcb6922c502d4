/*
 * Stand-in for Google Analytics' Tracker, which no registry serves here. It is empty: the app only
 * declares a field of this type and never assigns or calls it.
 */
package com.google.android.gms.analytics;

/**
 * None of the library's methods, such as send, exist here, so any call to them fails to compile.
 */
public class Tracker {
}

/*
 * Application modes; Production is the only constant, and click handling checks for it.
 */
package com.draviza.sdk.model;

public enum DravizaApplicationMode {
    Production
}

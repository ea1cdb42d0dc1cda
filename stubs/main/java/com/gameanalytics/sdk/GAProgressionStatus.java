// Stand-in for the GameAnalytics SDK (served by no registry here).
package com.gameanalytics.sdk;

public enum GAProgressionStatus {
    Start, Complete, Fail
}

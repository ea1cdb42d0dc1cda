// Stand-in for the GameAnalytics SDK (served by no registry here).
package com.gameanalytics.sdk;

public enum GAResourceFlowType {
    Source, Sink
}

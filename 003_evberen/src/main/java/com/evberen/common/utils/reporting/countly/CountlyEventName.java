package com.evberen.common.utils.reporting.countly;

public enum CountlyEventName {
}

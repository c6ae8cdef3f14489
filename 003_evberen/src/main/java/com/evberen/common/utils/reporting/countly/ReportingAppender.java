package com.evberen.common.utils.reporting.countly;

public class ReportingAppender {
}

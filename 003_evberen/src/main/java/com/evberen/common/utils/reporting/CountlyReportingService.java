package com.evberen.common.utils.reporting;

public class CountlyReportingService {
}

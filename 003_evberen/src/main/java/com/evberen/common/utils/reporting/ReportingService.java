package com.evberen.common.utils.reporting;

public interface ReportingService {
}

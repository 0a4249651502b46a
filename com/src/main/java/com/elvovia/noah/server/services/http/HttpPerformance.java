/*
 * Exposes value ranges for HTTP response time and sessions per minute.
 */
package com.elvovia.noah.server.services.http;

import com.elvovia.noah.common.tools.LongValueRange;

public interface HttpPerformance {
  LongValueRange getResponseTime();
  LongValueRange getSessionsPerMin();
}

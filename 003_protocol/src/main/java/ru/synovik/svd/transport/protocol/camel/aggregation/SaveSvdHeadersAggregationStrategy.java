package ru.synovik.svd.transport.protocol.camel.aggregation;

import org.apache.camel.Exchange;
import org.apache.camel.processor.aggregate.AggregationStrategy;

public class SaveSvdHeadersAggregationStrategy implements AggregationStrategy {
  @Override
  public Exchange aggregate(Exchange oldExchange, Exchange newExchange) {
    if (newExchange == null) {
      oldExchange.getIn().setBody(null);
      return oldExchange;
    }
    newExchange.setProperty("File-Name", oldExchange.getProperty("File-Name"));
    newExchange.setProperty("File-Length", oldExchange.getProperty("File-Length"));
    newExchange.setProperty("SvdLogin", oldExchange.getProperty("SvdLogin"));
    newExchange.setProperty("SvdRouteType", oldExchange.getProperty("SvdRouteType"));
    newExchange.setProperty("tmpDir", oldExchange.getProperty("tmpDir"));
    newExchange.setProperty("toQueue", oldExchange.getProperty("toQueue"));
    newExchange.setProperty("Files-Empty", oldExchange.getProperty("Files-Empty"));
    return newExchange;
  }
}

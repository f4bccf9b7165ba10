/*
 * Used as the Camel aggregation strategy to carry route properties across a sub-request: the
 * returned exchange is the new one, with the old exchange's file name, length, login, route type,
 * "tmpDir", "toQueue" and empty-files flag copied onto it.
 */
package ru.synovik.svd.transport.protocol.camel.aggregation;

import org.apache.camel.Exchange;
import org.apache.camel.processor.aggregate.AggregationStrategy;

import ru.synovik.svd.transport.protocol.util.SvdProtocolConstants;

public class SaveSvdHeadersAggregationStrategy implements AggregationStrategy {
  @Override
  public Exchange aggregate(Exchange oldExchange, Exchange newExchange) {
    // When there is no new exchange, the old exchange comes back with its body set to null, and
    // its properties stay as they were.
    if (newExchange == null) {
      oldExchange.getIn().setBody(null);
      return oldExchange;
    }
    // Only these seven properties survive onto the new exchange; any other property set earlier on
    // the route is not copied.
    newExchange.setProperty(SvdProtocolConstants.FILE_NAME, oldExchange.getProperty(SvdProtocolConstants.FILE_NAME));
    newExchange.setProperty(SvdProtocolConstants.FILE_LENGTH, oldExchange.getProperty(SvdProtocolConstants.FILE_LENGTH));
    newExchange.setProperty(SvdProtocolConstants.SVD_LOGIN, oldExchange.getProperty(SvdProtocolConstants.SVD_LOGIN));
    newExchange.setProperty(SvdProtocolConstants.SVD_ROUTE_TYPE, oldExchange.getProperty(SvdProtocolConstants.SVD_ROUTE_TYPE));
    newExchange.setProperty("tmpDir", oldExchange.getProperty("tmpDir"));
    newExchange.setProperty("toQueue", oldExchange.getProperty("toQueue"));
    newExchange.setProperty(SvdProtocolConstants.IS_FILES_EMPTY, oldExchange.getProperty(SvdProtocolConstants.IS_FILES_EMPTY));
    return newExchange;
  }
}

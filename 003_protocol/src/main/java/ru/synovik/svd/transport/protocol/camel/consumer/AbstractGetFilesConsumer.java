/*
 * Holds settings shared by get-files consumer subclasses: target queue, temp directory, HTTP
 * configuration and request parameters, each replaceable through a setter.
 */
package ru.synovik.svd.transport.protocol.camel.consumer;

import ru.synovik.svd.transport.protocol.dto.SvdTransportProtocolGetParams;

public abstract class AbstractGetFilesConsumer {

  /**
   * Defaults to a double-brace placeholder key, not a literal queue name, until setToQueue
   * replaces it.
   */
  protected String toQueue = "{{svd.transport.getFile.toQueue}}";

  public void setToQueue(final String toQueue) {
    this.toQueue = toQueue;
  }

  protected String tmpDir = "{{svd.transport.protocol.temp.dir}}";

  /**
   * Unlike toQueue and tmpDir, these have no default and stay null until their setters run.
   */
  protected String httpConfig;
  protected SvdTransportProtocolGetParams params;

  public void setTmpDir(final String tmpDir) {
    this.tmpDir = tmpDir;
  }


  public void setHttpConfig(final String httpConfig) {
    this.httpConfig = httpConfig;
  }


  public SvdTransportProtocolGetParams getParams() {
    return params;
  }

  public void setParams(SvdTransportProtocolGetParams params) {
    this.params = params;
  }

}

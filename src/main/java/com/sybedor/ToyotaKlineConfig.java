/*
 * Sets modules to use the ISO protocol only, with Toyota_KLINE.xml as their only file.
 */
package com.sybedor;

public final class ToyotaKlineConfig extends ModuleConfig {

   public ToyotaKlineConfig() {
      this.protocols = new ObdProtocolType[] { ObdProtocolType.ISO };
      this.files = new String[] { "Toyota_KLINE.xml" };

   }
}

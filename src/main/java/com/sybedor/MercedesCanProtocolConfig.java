/*
 * Picks the bus protocols a module may be scanned over, based on the app version.
 */
package com.sybedor;

public final class MercedesCanProtocolConfig extends ModuleConfig {

   public MercedesCanProtocolConfig(double appVersion) {
      // From 4.06 upward ISO is listed after CAN, and below that only CAN is listed.
      if (appVersion >= 4.06) {
         this.protocols = new ObdProtocolType[] { ObdProtocolType.CAN,
               ObdProtocolType.ISO };

      } else {
         this.protocols = new ObdProtocolType[] { ObdProtocolType.CAN };

      }
   }
}

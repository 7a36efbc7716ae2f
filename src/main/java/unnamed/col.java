/*
 * Holds client and device parameters and renders them as the semicolon-separated string that
 * ConnectionHandshaker.wrap sends, UTF-8 encoded behind a 2-byte length. The setters can change
 * fields after construction, so the string reflects the values at the time wrap runs; deviceId is
 * set only by the constructor.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class col {
   private String clientId;
   private int version;
   private String deviceId;
   private String platform;
   private String model;
   private String osVersion;
   private String language;
   private boolean enabled;
   private int sdkVersion;
   private String channel;
   private boolean compressed;

   private Map<String, Object> extras;

   public col(String clientId, int version, String deviceId, String platform, String model, String osVersion, String language, boolean enabled, int sdkVersion, String channel, boolean compressed) {
      super();
      this.clientId = clientId;
      this.version = version;
      this.deviceId = deviceId;
      this.platform = platform;
      this.model = model;
      this.osVersion = osVersion;
      this.language = language;
      this.enabled = enabled;
      this.sdkVersion = sdkVersion;
      this.channel = channel;
      this.compressed = compressed;
      extras = new HashMap<String, Object>();

   }

   public void setClientId(String clientId) {
      this.clientId = clientId;
   }

   public void setVersion(int version) {
      this.version = version;
   }

   public void setPlatform(String platform) {
      this.platform = platform;
   }

   public void setModel(String model) {
      this.model = model;
   }

   public void setOsVersion(String osVersion) {
      this.osVersion = osVersion;
   }

   public void setLanguage(String language) {
      this.language = language;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public void setSdkVersion(int sdkVersion) {
      this.sdkVersion = sdkVersion;
   }

   public void setChannel(String channel) {
      this.channel = channel;
   }

   public void setCompressed(boolean compressed) {
      this.compressed = compressed;
   }

   @Override
   public String toString() {
      // The field order is fixed: clientId, version, deviceId, platform, model, osVersion,
      // language, enabled, sdkVersion, then the literal tw. channel is not written, and any null
      // string appears as the text null.
      String data = clientId + ";" + Integer.toString(version) + ";" + deviceId + ";" + platform + ";" + model + ";" + osVersion + ";" + language + ";" + (enabled ? "true" : "false") + ";" + Integer.toString(sdkVersion) + ";" + "tw";

      // When compressed is true, an eleventh field 1 is added; when false, the string has ten
      // fields and no trailing separator.
      if (compressed) {
         data = data + ";" + "1";
      }
      return data;
   }

}

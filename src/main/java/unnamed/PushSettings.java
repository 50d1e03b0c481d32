package unnamed;

public final class PushSettings {
   public boolean enabled;
   public String msisdn;
   public String relayHost;
   public String url;
   public String brandId;
   public byte workingDays;
   public int relayPort;
   public int flags;
   public byte primaryKey[];
   public byte secondaryKey[];
   public byte logLevel;
   public int sequence;
   public CompositeId relayAddress;
   public AttributeSet session;
   public Profile relayEndpoint;
   public OrderedMap knownEndpoints;
   public long timestamp;
   public boolean needsSync;
   public boolean active;
   public boolean autostart;
   public boolean shutdownAfterStart;
   public long lastRunTime;
   public String label;

   public PushSettings() {
      this.enabled = false;
      this.msisdn = "";
      this.relayHost = "";
      this.url = "";
      this.brandId = Strings.get("general.brand_id");
      this.relayPort = 0;
      try {
         // The configured number is bit-inverted and cut to 7 bits, e.g. "62" gives ~62 & 0x7F =
         // 65. A missing or non-numeric value makes parseInt throw NumberFormatException, which
         // leaves the same 65.
         this.workingDays = (byte) (~Integer.parseInt(Strings.get("push.default.working_days")) & 0x7F);
      } catch (NumberFormatException e) {
         this.workingDays = 65;
      }
      this.flags = 0;
      this.primaryKey = null;
      this.secondaryKey = null;
      this.logLevel = 2;
      this.sequence = 0;
      this.relayAddress = new CompositeId();
      this.knownEndpoints = new OrderedMap();
      this.active = false;
      // Only the exact string "1" turns these on; anything else, including null, leaves them
      // false.
      this.autostart = "1".equals(Strings.get("client.j2me.se-jp7.autostart_with_phone"));
      this.shutdownAfterStart = "1".equals(Strings.get("client.j2me.shutdown_after_selfstart"));
      this.label = "";
   }

   /**
    * url and brandId are reset rather than copied. Key arrays are copied so edits on either
    * object do not reach the other. other.relayEndpoint must be non-null.
    */
   public PushSettings(PushSettings other) {
      this.url = "";
      this.brandId = Strings.get("general.brand_id");
      this.logLevel = other.logLevel;
      this.timestamp = other.timestamp;
      this.needsSync = other.needsSync;
      this.active = other.active;
      this.enabled = other.enabled;
      this.msisdn = other.msisdn;
      this.relayHost = other.relayHost;
      this.relayPort = other.relayPort;
      this.flags = other.flags;
      this.workingDays = other.workingDays;
      this.sequence = other.sequence;
      this.relayAddress = new CompositeId(other.relayAddress);
      this.session = new AttributeSet(other.session);
      this.relayEndpoint = new Profile(other.relayEndpoint.serialize());
      this.knownEndpoints = new OrderedMap(other.knownEndpoints);
      this.lastRunTime = other.lastRunTime;
      this.label = other.label;
      if (other.primaryKey != null) {
         this.primaryKey = new byte[other.primaryKey.length];
         System.arraycopy(other.primaryKey, 0, this.primaryKey, 0, other.primaryKey.length);
      }
      if (other.secondaryKey != null) {
         this.secondaryKey = new byte[other.secondaryKey.length];
         System.arraycopy(other.secondaryKey, 0, this.secondaryKey, 0, other.secondaryKey.length);
      }
      this.autostart = other.autostart;
      this.shutdownAfterStart = other.shutdownAfterStart;
   }

   /**
    * Element 1 becomes primaryKey and element 0 becomes secondaryKey.
    */
   public final void loadKeys() {
      Object[] keys = CryptoUtil.generateKeyPair();
      this.primaryKey = (byte[]) keys[1];
      this.secondaryKey = (byte[]) keys[0];
   }

   public final void addFlags(int flags) {
      // OR only sets bits; nothing here clears one.
      this.flags |= flags;
   }
}

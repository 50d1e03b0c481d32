package unnamed;

public final class PushSettings {
   public boolean enabled;
   public String title;
   public String message;
   public String url;
   public String brandId;
   public byte workingDays;
   public int retryCount;
   public int flags;
   public byte primaryKey[];
   public byte secondaryKey[];
   public byte protocolVersion;
   public int sequence;
   public CompositeId schedule;
   public AttributeSet session;
   public Profile identity;
   public OrderedMap payload;
   public long timestamp;
   public boolean needsSync;
   public boolean active;
   public boolean autostart;
   public boolean shutdownAfterStart;
   public long lastRunTime;
   public String label;

   public PushSettings() {
      this.enabled = false;
      this.title = "";
      this.message = "";
      this.url = "";
      this.brandId = Strings.get("general.brand_id");
      this.retryCount = 0;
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
      this.protocolVersion = 2;
      this.sequence = 0;
      this.schedule = new CompositeId();
      this.payload = new OrderedMap();
      this.active = false;
      // Only the exact string "1" turns these on; anything else, including null, leaves them
      // false.
      this.autostart = "1".equals(Strings.get("client.j2me.se-jp7.autostart_with_phone"));
      this.shutdownAfterStart = "1".equals(Strings.get("client.j2me.shutdown_after_selfstart"));
      this.label = "";
   }

   /**
    * url and brandId are reset rather than copied. Key arrays are copied so edits on either
    * object do not reach the other. other.identity must be non-null.
    */
   public PushSettings(PushSettings other) {
      this.url = "";
      this.brandId = Strings.get("general.brand_id");
      this.protocolVersion = other.protocolVersion;
      this.timestamp = other.timestamp;
      this.needsSync = other.needsSync;
      this.active = other.active;
      this.enabled = other.enabled;
      this.title = other.title;
      this.message = other.message;
      this.retryCount = other.retryCount;
      this.flags = other.flags;
      this.workingDays = other.workingDays;
      this.sequence = other.sequence;
      this.schedule = new CompositeId(other.schedule);
      this.session = new AttributeSet(other.session);
      this.identity = new Profile(other.identity.serialize());
      this.payload = new OrderedMap(other.payload);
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

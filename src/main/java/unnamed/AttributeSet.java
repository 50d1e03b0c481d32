package unnamed;

/**
 * A transport profile: the attributes an endpoint tells its peers about itself, such as the
 * client name, the platform and the codecs it accepts. The relay replacement reads the same keys.
 */
public final class AttributeSet extends IntObjectMap {
   static final int CLIENT_NAME = 100;
   static final int BUILD_LABEL = 101;
   /** ObjectList of Short codec ids, e.g. 32 and 64. */
   static final int CAPABILITIES = 102;
   static final int TITLE = 103;
   static final int PROFILE = 104;
   static final int PLATFORM1 = 105;
   static final int PLATFORM2 = 106;
   static final int PLATFORM3 = 107;
   /** Integer SMS port; callers set it again under this number. */
   static final int SMS_PORT = 108;
   // 109 is the trigger type, which callers put themselves.
   static final int HARDWARE_ID = 110;
   static final int VERSION = 111;
   static final int LOCALES = 112;
   static final int EXTRA1 = 113;
   static final int PLATFORM4 = 114;
   static final int EXTRA2 = 115;
   static final int SMS_SCHEME = 116;
   /** Integer profile type; 4 marks a pre-defined service. */
   static final int TYPE = 117;

   /**
    * Copies the entries of map; a null map gives an empty set.
    */
   public AttributeSet(IntObjectMap map) {
      super(map);
   }

   public static AttributeSet create(String clientName, String buildLabel, ObjectList capabilities,
         String title, String profile, String platform1, String platform2, String platform3,
         String hardwareId, String version, String locales, String extra1, String platform4,
         String extra2, int smsPort, String smsScheme) {
      AttributeSet set = new AttributeSet((IntObjectMap) null);
      set.put(CLIENT_NAME, clientName);
      set.put(BUILD_LABEL, buildLabel);
      set.put(CAPABILITIES, capabilities);
      set.put(TITLE, title);
      set.put(PROFILE, profile);
      set.put(PLATFORM1, platform1);
      set.put(PLATFORM2, platform2);
      set.put(PLATFORM3, platform3);
      set.put(HARDWARE_ID, hardwareId);
      set.put(VERSION, version);
      set.put(LOCALES, locales);
      set.put(EXTRA1, extra1);
      set.put(PLATFORM4, platform4);
      set.put(EXTRA2, extra2);
      set.put(SMS_PORT, new Integer(smsPort));
      set.put(SMS_SCHEME, smsScheme);
      return set;
   }

   public final int getType() {
      return getInt(TYPE, 0);
   }

   public final Collection getCapabilities() {
      return getList(CAPABILITIES);
   }
}

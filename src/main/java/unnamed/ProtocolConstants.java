/*
 * Groups short command codes and byte flag values into nested holder classes that contain only
 * static final fields and no logic.
 */
package unnamed;

/**
 * Command codes and flag values.
 */
public class ProtocolConstants {

   /**
    * Each constant's name ends in its own value; 50 to 56 are the same numbers that
    * ExtendedMessage.getContent tests getStatus() against.
    */
   public static final class Command {
      public static final short CMD_62 = 62;
      public static final short CMD_5 = 5;
      public static final short CMD_59 = 59;
      public static final short CMD_17 = 17;
      public static final short CMD_18 = 18;
      public static final short CMD_9 = 9;
      public static final short CMD_14 = 14;
      public static final short CMD_11 = 11;
      public static final short CMD_19 = 19;
      public static final short CMD_28 = 28;
      public static final short CMD_10 = 10;
      public static final short CMD_50 = 50;
      public static final short CMD_51 = 51;
      public static final short CMD_52 = 52;
      public static final short CMD_53 = 53;
      public static final short CMD_54 = 54;
      public static final short CMD_55 = 55;
      public static final short CMD_56 = 56;
      public static final short CMD_45 = 45;
      public static final short CMD_46 = 46;
      public static final short CMD_47 = 47;
      public static final short CMD_57 = 57;
      public static final short CMD_58 = 58;
      public static final short CMD_48 = 48;
      public static final short CMD_60 = 60;
      public static final short CMD_40 = 40;
      public static final short CMD_41 = 41;
   }

   /**
    * One-byte flag values: 0 for off and 1 for on.
    */
   public static final class Flag {

      public static final byte FLAG_OFF = 0;
      public static final byte FLAG_ON = 1;
   }
}

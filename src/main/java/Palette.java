/**
 * Holds eleven constant int tables, three to nine entries long, read through static access. The
 * final modifiers fix only the references: the array contents stay writable, so an assignment into
 * any entry changes it for every reader.
 */
final class Palette {
   static final int[] palette1 = new int[]{8266274, 10693676, 2254974, 2918051};
   static final int[] palette2 = new int[]{7620391, 5122595, 5866162};
   static final int[] palette3 = new int[]{7824947, 5588019, 6715289};
   static final int[] palette4 = new int[]{13604459, 11041366, 9988168, 9726290, 9194801, 8668465, 10998783, 7908070, 6854091};
   static final int[] palette5 = new int[]{13011295, 9194801, 12839423};
   static final int[] palette6 = new int[]{16750180, 16768010, 16435300};
   static final int[] palette7 = new int[]{16777215, 16777110, 15785050, 14448640, 9866370, 5921370};
   static final int[] palette8 = new int[]{12500670, 8553090, 5263440};
   static final int[] palette9 = new int[]{11124689, 3359829, 11180407};
   static final int[] palette10 = new int[]{14928309, 5596791, 14540236};
   static final int[] palette11 = new int[]{10070732, 4473941, 10066380};

}

/**
 * Mutable record of five ints; id, group and target start at -1.
 */
public final class Slot {
   int id = -1;
   int group = -1;
   int target = -1;
   int x = 0;
   int y = 0;

   Slot() {
   }
}

/**
 * Runs a fixed pool of 40 reusable effect objects. Every spawn helper funnels into spawn, which
 * fills the next free slot or, when the pool is full, may overwrite one. updatePool ages, moves
 * and retires the sprites using the time passed in, and dispatchPool hands each live one to a draw
 * routine chosen by type. Live sprites stay packed in slots 0..count-1, and each packed word
 * records its own slot so that removal can compact the array. initPool must run before any spawn,
 * because spawn indexes the array directly.
 */
public final class Sprite {
   private static Sprite[] pool = null;
   private static int count = 0;
   // bits 16-31: age, bits 8-15: pool index, bits 0-7: type
   private int packed;
   private static int lastTime;
   private static int endSpawned;
   static int stage;
   int x;
   int y;
   int dirX;
   int dirY;
   int size;
   int velX;
   int velY;

   /**
    * Sets the shared counter that nextRandom advances, so the next draw hashes value + 1.
    */
   static final void setCounter(int value) {
      AppTHQMXTV.randomCounter = value;
   }

   /**
    * Pre-increments the shared counter, hashes it and takes the remainder by bound; a bound of 0
    * throws ArithmeticException.
    */
   static final int nextRandom(int bound) {
      return AppTHQMXTV.randomHash(++AppTHQMXTV.randomCounter) % bound;
   }

   /**
    * Smoke keeps the entity index in x and the angle in y rather than coordinates. It spawns only
    * when that entity projects within one screen width either side of entity 0.
    */
   static final void spawnSmoke(int target, int degrees, int speed, int size) {
      int centre = AppTHQMXTV.projectX(AppTHQMXTV.xPositions[0]);
      if (AppTHQMXTV.projectX(AppTHQMXTV.xPositions[target]) > centre - AppTHQMXTV.screenWidth && AppTHQMXTV.projectX(AppTHQMXTV.xPositions[target]) < centre + AppTHQMXTV.screenWidth) {
         spawn(3, target, degrees, speed, AppTHQMXTV.randomBelow(99999), size, 0, 0);
      }

   }

   static final void aimAndSpawn(int source, int target) {
      int targetX = AppTHQMXTV.xPositions[target];
      int targetY = AppTHQMXTV.yPositions[target];
      int sourceVelX = AppTHQMXTV.xSpeeds[source];
      int sourceVelY = AppTHQMXTV.ySpeeds[source];
      int heading = AppTHQMXTV.toDegrees(AppTHQMXTV.angle[source]) - 80 - AppTHQMXTV.randomBelow(30);
      int sin = AppTHQMXTV.sinFixed(heading, 1024);
      int negCos = -AppTHQMXTV.cosFixed(heading, 1024);
      // speedRatio maps an x speed of 100000 to 1024. For example, 50000 gives 512, which makes
      // the smoke size 10 + 7 = 17 and the spark size 7 + 3 = 10, and pulls the smoke angle back
      // by 20. Above 100000 both size terms fall below their base values.
      int speedRatio = (AppTHQMXTV.xSpeeds[source] << 10) / 100000;
      // updateCycle counts 0 to 99, one step per updatePool. Smoke and sparks take turns, and two of
      // every four updates emit nothing.
      if (AppTHQMXTV.updateCycle % 4 == 0) {
         spawnSmoke(target, -heading + 40 - (speedRatio * 40 >> 10), 70000, 10 + (15 * (1024 - speedRatio) >> 10));
      } else if (AppTHQMXTV.updateCycle % 4 == 1) {
         int sparkSize = 7 + (7 * (1024 - speedRatio) >> 10);
         int spawnY = targetY + 1000;
         int centre = AppTHQMXTV.projectX(AppTHQMXTV.xPositions[0]);
         if (AppTHQMXTV.projectX(targetX) > centre - AppTHQMXTV.screenWidth && AppTHQMXTV.projectX(targetX) < centre + AppTHQMXTV.screenWidth) {
            // Sparks start 1000 off the target's y and two frameTime steps back along the source
            // velocity, and they also inherit that velocity.
            spawn(2, targetX - (AppTHQMXTV.multiplyFixed(sourceVelX, AppTHQMXTV.frameTime) << 1), spawnY - (AppTHQMXTV.multiplyFixed(sourceVelY, AppTHQMXTV.frameTime) << 1),
                  sin, negCos, sparkSize, sourceVelX, sourceVelY);
         }
      }

   }

   /**
    * Bombs begin with size 0, which updatePool uses as a countdown.
    */
   static final void spawnBomb(int bombX, int bombY) {
      spawn(6, bombX, bombY, 0, 0, 0, 0, 0);
   }

   /**
    * Trails also keep the entity index in x; dirY carries the heading and velY the height.
    */
   static final void spawnTrail(int target, int speed, int size, int height) {
      int centre = AppTHQMXTV.projectX(AppTHQMXTV.xPositions[0]);
      if (AppTHQMXTV.projectX(AppTHQMXTV.xPositions[target]) > centre - AppTHQMXTV.screenWidth && AppTHQMXTV.projectX(AppTHQMXTV.xPositions[target]) < centre + AppTHQMXTV.screenWidth) {
         spawn(5, target, 0, speed, AppTHQMXTV.toDegrees(AppTHQMXTV.angle[target]) - 90 - AppTHQMXTV.randomBelow(10), size, 0, height);
      }

   }

   private Sprite(int index) {
      this.setIndex(index);
   }

   /**
    * Allocates only when no pool exists yet, so later calls keep the existing objects and just
    * empty the pool.
    */
   static final void initPool() {
      if (pool == null || pool[0] == null) {
         pool = new Sprite[40];

         for(int index = 0; index < 40; ++index) {
            pool[index] = new Sprite(index);
         }
      }

      count = 0;
   }

   static final void resetPool() {
      count = 0;
      endSpawned = 0;
      AppTHQMXTV.countA = 0;
      AppTHQMXTV.scrollX = 0;
      AppTHQMXTV.scrollY = 0;
   }

   static final void updatePool(int now) {
      // The streak effect fires at most once per reset, when entity 0 comes within range short of
      // the last entity. The range grows with positive speed: a speed of 2000 gives 1500.
      if ((AppTHQMXTV.gameMode == 0 || AppTHQMXTV.gameMode == 1) && endSpawned == 0 && stage == AppTHQMXTV.currentStage) {
         int range = 500;
         if (AppTHQMXTV.xSpeeds[0] > 0) {
            range = 500 + AppTHQMXTV.xSpeeds[0] / 2;
         }

         if (!AppTHQMXTV.streaksOff && AppTHQMXTV.xPositions[0] > AppTHQMXTV.entities[AppTHQMXTV.entityCount - 1].x - range
               && AppTHQMXTV.xPositions[0] < AppTHQMXTV.entities[AppTHQMXTV.entityCount - 1].x) {
            int endX = AppTHQMXTV.entities[AppTHQMXTV.entityCount - 1].x;
            int endY = AppTHQMXTV.entities[AppTHQMXTV.entityCount - 1].y;
            spawn(4, endX, endY, 40, AppTHQMXTV.randomBelow(99999), 80000, 0, 0);
            endSpawned = 1;
         }
      }

      // Because 100 is a multiple of 4, wrapping here keeps the four-step pattern in aimAndSpawn
      // unbroken.
      AppTHQMXTV.updateCycle = (AppTHQMXTV.updateCycle + 1) % 100;
      int elapsed = now - lastTime;
      int index = count;

      while(--index >= 0) {
         Sprite sprite = pool[index];
         // Only 16 bits of age are stored, so the age of a bomb, which never expires, wraps at
         // 65536.
         int age = (sprite.packed >>> 16) + elapsed;
         int type = sprite.getType();
         // bombs (type 6) never expire
         boolean expires = type != 6;

         if (expires && age > sprite.getLifetime()) {
            // Removal shifts each later slot down one place, renumbers it and parks the expired
            // object at the old top for reuse, which keeps live sprites in 0..count-1. Because the
            // loop walks downward, the shifted sprites were already updated in this call.
            int slot = sprite.packed >> 8 & 255;
            Sprite removed = pool[slot];

            for(; slot < count - 1; ++slot) {
               pool[slot] = pool[slot + 1];
               pool[slot].setIndex(slot);
            }

            pool[slot] = removed;
            pool[slot].setIndex(slot);
            --count;
         }

         sprite.setAge(age);
         switch(type) {
         case 2: {
            // Gravity scales with frameTime, but the 4055 damping is applied once per call
            // whatever the frame length.
            int speedY = sprite.velY - AppTHQMXTV.multiplyFixed(AppTHQMXTV.sparkGravity, AppTHQMXTV.frameTime);
            int dampedX = AppTHQMXTV.multiplyFixed(sprite.velX, 4055);
            int dampedY = AppTHQMXTV.multiplyFixed(speedY, 4055);
            sprite.velX = dampedX;
            sprite.velY = dampedY;
            sprite.x += AppTHQMXTV.multiplyFixed(dampedX, AppTHQMXTV.frameTime);
            sprite.y += AppTHQMXTV.multiplyFixed(dampedY, AppTHQMXTV.frameTime);
            break;
         }
         case 6:
            // A new bomb goes from 0 to -1 and emits debris on its first update, then resets to 6
            // and emits again on every seventh update, but only while it is on screen.
            --sprite.size;
            if (sprite.size < 0) {
               int centre = AppTHQMXTV.projectX(AppTHQMXTV.xPositions[0]);
               if (AppTHQMXTV.projectX(sprite.x) > centre - AppTHQMXTV.screenWidth && AppTHQMXTV.projectX(sprite.x) < centre + AppTHQMXTV.screenWidth) {
                  spawn(7, sprite.x, sprite.y, 5, AppTHQMXTV.randomBelow(99999), 0, 0, 0);
               }

               sprite.size = 6;
            }
            break;
         default:
         }
      }

      lastTime = now;
   }

   /**
    * Walks from the top slot down, so lower slots are handed over last; types 6 and 8 get no draw
    * call here.
    */
   static final void dispatchPool() {
      int index = count;

      while(--index >= 0) {
         Sprite sprite = pool[index];
         switch(sprite.getType()) {
         case 2:
            AppTHQMXTV.drawSparks(sprite);
            break;
         case 3:
            AppTHQMXTV.drawSmoke(sprite);
            break;
         case 4:
            AppTHQMXTV.drawStreaks(sprite);
            break;
         case 5:
            AppTHQMXTV.drawTrail(sprite);
            break;
         case 7:
            AppTHQMXTV.drawDebris(sprite);
         }
      }

   }

   // returns the pool slot used, or -1 when the pool is full
   private static int spawn(int type, int x, int y, int dirX, int dirY, int size, int velX, int velY) {
      // When the pool is full, a new type 5 sprite is dropped, while any other type overwrites the
      // highest-slot type 5 sprite (only type 5 counts as replaceable). If there is none, the new
      // sprite is dropped. The overwritten object keeps its slot bits.
      if (count >= 40) {
         if (isReplaceable(type)) {
            return -1;
         } else {
            int index = count;

            Sprite candidate;
            do {
               if (--index < 0) {
                  return -1;
               }

               candidate = pool[index];
            } while(!isReplaceable(candidate.getType()));

            pool[index].init(type, x, y, dirX, dirY, size, velX, velY);
            return index;
         }
      } else {
         pool[count].init(type, x, y, dirX, dirY, size, velX, velY);
         pool[count].setIndex(count);
         ++count;
         return count - 1;
      }
   }

   private final void init(int type, int x, int y, int dirX, int dirY, int size, int velX, int velY) {
      this.setAge(0);
      // setAge has already cleared the top 16 bits, so this mask swaps only the type and leaves
      // the slot index in bits 8-15.
      this.packed = this.packed & -256 | type;
      this.x = x;
      this.y = y;
      this.dirX = dirX;
      this.dirY = dirY;
      this.size = size;
      this.velX = velX;
      this.velY = velY;
   }

   private void setAge(int age) {
      this.packed = this.packed & 65535 | age << 16;
   }

   final int getAge() {
      return this.packed >>> 16;
   }

   private void setIndex(int index) {
      // Clears bits 8-15 only; all 40 slot numbers fit in those 8 bits.
      this.packed = this.packed & -65281 | index << 8;
   }

   private int getType() {
      return this.packed & 255;
   }

   private static boolean isReplaceable(int type) {
      boolean replaceable = false;
      switch(type) {
      case 5:
         replaceable = true;
      default:
         return replaceable;
      }
   }

   /**
    * Lifetimes share the time units of updatePool's argument. Type 6 takes the default value, but
    * updatePool never expires it.
    */
   final int getLifetime() {
      switch(this.getType()) {
      case 2:
         return 1600;
      case 3:
         return 1500;
      case 4:
         return 1500;
      case 5:
         return 600;
      case 6:
      default:
         return 1000;
      case 7:
         return 1500;
      case 8:
         return 350;
      }
   }
}

package unnamed;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements GameListener, Runnable, ScreenMetrics {
   private static boolean paused = false;
   static int keyState;
   private static int tick;
   private static boolean dirty = false;
   private static Image backBuffer;
   private static Graphics screenGraphics;
   private static long startTime = 0L;
   private static long elapsedMillis = 0L;
   private static int[] intTable;
   private static InputStream resourceStream;
   private static int resourceSize;
   private static int bufferPos;
   private static byte[] byteBuffer;
   private static int byteCount;
   static int cameraX3;
   static int cameraY3;
   private static int cameraMode;
   private static int cameraTimer;
   private static int[] pathNodes;
   private static byte[] saveBuffer;
   private static int cameraSpeedX;
   private static int cameraSpeedY;
   private static int panSteps;
   static Sprite[] sprites2;
   static int spriteCount;
   static Sprite player;
   private static int playerX;
   private static int playerY;
   private static int playerDir;
   static int gameState;
   private static MenuView menuText;
   private static short[] menuLabels;
   private static short[] itemData;
   private static int itemCount;
   private static int activeAnimCount;
   private static int lastTouchX;
   private static short[] touchHistoryX;
   private static int lastTouchY;
   private static short[] touchHistoryY;
   private static int lastTouchValue;
   private static boolean overlayVisible;
   private static MenuView statusText;
   private static int dialogX;
   private static int dialogY;
   private static int idleCounter;
   private static short[][] frameTable;
   static int[] intParams;
   private static byte[][] lineFlags;
   private static int[] timers;
   private static int[] counters;
   private static int[] offsetsX;
   private static int[] offsetsY;
   public static int lockedTargetId;
   static ImageBank[] imageBanks;
   static int currentLevel;
   private static short[][] entryLinks;
   private static short[][] effectSlots;
   public static short[] animTable;
   private static short[][] entryTable;
   private static short[][] activeSpawns;
   private static short activeEntry;
   private static short[][] entryData2;
   public static int bestScore;
   public static int roundScore;
   private static short[] raceTrackData;
   private static int[] objectCounts;
   private static int miniGameId;
   private static int miniGameParam;
   private static byte[] laneIndices;
   private static int footerIndex;
   private static int choiceIndex;
   private static int levelIndex;
   private static int leftCount;
   private static int hits;
   private static int shotIndex;
   private static int shotPhase;
   private static int trackCountA;
   private static int trackCountB;
   private static short[] targetPositions;
   private static int cursorOffset2;
   private static int mode2;
   private static int gridSize;
   private static int entityCount;
   private static int[] entities;
   private static byte[] gridCellMap;
   private static boolean dirtyFlag2;
   private static int gridMaxX;
   private static int gridMinY;
   private static int selectedIndex;
   private static int aimAngle;
   private static int effectX;
   private static int effectY;
   private static int hitTimer;
   private static int savedPointerX;
   private static int savedPointerY;
   private static int lineX1;
   private static int lineY1;
   private static int lineX2;
   private static int lineY2;
   private static byte[] pathTable;
   private static int headerCount;
   public static int lastCommand;
   static boolean dirtyFlag;
   static boolean gameOver;
   private static Sprite goalActor;
   private static Sprite exitActor;
   private static int goalY2;
   private static int exitY;
   private static byte eventFlags;
   private static short counterA;
   private static short counterB;
   public static short coinsValue;
   private static short counterD;

   /*
    * Executes the script operation at pos in the given block for the effect slot ent.
    * Returns the position of the next operation, pos itself to run it again, or -1 to stop.
    * Operands from 14995 upward address the fields of the running effect slot.
    */
   private static int runScriptOp(int ent, int block, int pos) {
      short opcode;
      // Test ops write 1 or 0 into field 4 of the running slot. Ops 1 and 2 read that field as
      // their condition, so a test must run right before it is checked.
      switch(opcode = entryLinks[block][pos]) {
         case 0: {
            short[] ops = entryLinks[block];
            int next = pos + 1;
            short skip = ops[next++];
            short cycles = ops[next++];
            // A nested op that returns its own position runs again on the next turn and still uses
            // up one of the cycles. A negative result stops the block early.
            for(int j = 0; j < cycles && (next = runScriptOp(ent, block, next)) >= 0; j++) {
            }

            // This returns pos + skip whatever the nested ops returned, so a -1 inside the block
            // ends only the block, not the script. skip is the block's full length counted from
            // the opcode.
            return pos + skip;
         }
         case 1: {
            short[] ops = entryLinks[block];
            int next = pos + 1;
            short elseOffset = ops[next++];
            short condCount = ops[next++];
            short numCycles = ops[next++];
            boolean conditionTrue = true;

            // Every condition op must leave field 4 above zero. The first failing one ends the
            // check.
            for(int j = 0; j < condCount; j++) {
               int after = runScriptOp(ent, block, next);
               if (effectSlots[ent][4] <= 0) {
                  conditionTrue = false;
                  break;
               }

               // next moves only past passing conditions, so the body starts right after the last
               // condition only when all of them passed.
               next = after;
            }

            if (conditionTrue) {
               for(int j = 0; j < numCycles; j++) {
                  // A -1 from the body ends the whole script, not just this op.
                  if ((next = runScriptOp(ent, block, next)) < 0) {
                     return -1;
                  }
               }
            }

            // elseOffset is the length of the whole construct. Control jumps there whether or not
            // the body ran.
            return pos + elseOffset;
         }
         case 2: {
            short[] ops = entryLinks[block];
            int next = pos + 1;
            short elseOffset = ops[next++];
            short numCycles = ops[next++];
            short elseCycles = ops[next++];
            boolean conditionTrue = false;

            // This op loops: while every condition holds, the body runs and pos is returned so the
            // op runs again on the next call. The first failing condition jumps past it.
            for(int j = 0; j < numCycles; j++) {
               int after = runScriptOp(ent, block, next);
               if (effectSlots[ent][4] <= 0) {
                  conditionTrue = true;
                  break;
               }

               next = after;
            }

            if (conditionTrue) {
               return pos + elseOffset;
            }

            // A body op returning -1 also leaves the loop instead of ending the script.
            for(int j = 0; j < elseCycles; j++) {
               if ((next = runScriptOp(ent, block, next)) < 0) {
                  conditionTrue = true;
                  break;
               }
            }

            if (conditionTrue) {
               return pos + elseOffset;
            }

            return pos;
         }
         case 3: {
            short[] ops = entryLinks[block];
            int next = pos + 1;
            short elseOffset = ops[next++];
            short numCycles = ops[next++];
            short step;
            // This op holds here until field 2 of the active entry equals the step operand. Until
            // then it returns pos and moves the bound sprite one step along its path. Once they
            // are equal, the nested ops run and control jumps past the op.
            if ((step = ops[next++]) == entryData2[activeEntry][2]) {
               for(int j = 0; j < numCycles && (next = runScriptOp(ent, block, next)) >= 0; j++) {
               }

               return pos + elseOffset;
            }

            // interpolate the target between the stored start and end points
            short[] entry;
            short entryIdx;
            // Field 3 holds a bound sprite id here. Only entries bound to a sprite or marked -3
            // get nine fields (see op 43), so fields 4 to 8 exist. This op needs activeEntry to be
            // at least zero.
            if ((entryIdx = (entry = entryData2[activeEntry])[3]) > 0) {
               int startX = entry[4] << 6;
               int startY = entry[5] << 6;
               int endX = entry[6] << 6;
               int endY = entry[7] << 6;
               short duration;
               // Positions carry 6 fraction bits during the division, so small steps are not lost.
               // Example: start x 10, end x 20, duration 8, step minus field 2 equal to 2. Then
               // elapsed is 6, offset is (1280 - 640) * 6 / 8 = 480, and the target is (640 + 480)
               // >> 6 = 17. When field 2 reaches step, elapsed equals duration and the target is
               // the end point.
               int elapsed = (duration = entry[8]) - (step - entry[2]);
               // A zero duration skips the move, which also keeps the division from throwing.
               if (duration != 0) {
                  int offsetX = (endX - startX) * elapsed / duration;
                  int offsetY = (endY - startY) * elapsed / duration;
                  // `+` binds tighter than `>>`, so the whole sum is shifted, not just the offset.
                  int targetX = startX + offsetX >> 6;
                  int targetY = startY + offsetY >> 6;
                  if (entryIdx > 0) {
                     Sprite npc;
                     (npc = findEntityById(entryIdx)).x = targetX;
                     npc.y = targetY;
                  } else {
                     cameraX3 = targetX;
                     cameraY3 = targetY;
                  }
               }
            }

            return pos;
         }
         case 10: {
            short[] ops = entryLinks[block];
            pos++;
            short objId;
            // When the active entry is bound to a sprite (field 3 above zero), that id is used and
            // the id operand is not read. Scripts for bound entries must therefore leave the
            // operand out, which makes the op one slot shorter. The ops below that start this way
            // follow the same rule.
            if (activeEntry >= 0 && entryData2[activeEntry][3] > 0) {
               objId = entryData2[activeEntry][3];
            } else {
               objId = ops[pos++];
            }

            int value = resolveProperty(ent, ops[pos++]);
            Sprite obj;
            (obj = findEntityById(objId)).setAction(value);
            return pos;
         }
         case 11: {
            short[] ops = entryLinks[block];
            pos++;
            short objId;
            if (activeEntry >= 0 && entryData2[activeEntry][3] > 0) {
               objId = entryData2[activeEntry][3];
            } else {
               objId = ops[pos++];
            }

            int value = resolveProperty(ent, ops[pos++]);
            Sprite obj;
            (obj = findEntityById(objId)).state = value;
            obj.stateTimer = 0;
            return pos;
         }
         case 12: {
            short[] ops = entryLinks[block];
            pos++;
            short objId;
            // The same bound-sprite rule applies, but here the id is passed through
            // resolveProperty either way.
            if (activeEntry >= 0 && entryData2[activeEntry][3] > 0) {
               objId = entryData2[activeEntry][3];
            } else {
               objId = ops[pos++];
            }

            int id = resolveProperty(ent, objId);
            int x = resolveProperty(ent, ops[pos++]);
            int y = resolveProperty(ent, ops[pos++]);
            Sprite obj;
            (obj = findEntityById(id)).moveTo(x, y);
            return pos;
         }
         case 13: {
            short[] ops = entryLinks[block];
            pos++;
            short typeId = ops[pos++];
            short param2 = ops[pos++];
            // The param3 operand is present only when param2 is negative, so this op takes three
            // or four slots.
            short param3 = -1;
            if (param2 < 0) {
               param3 = ops[pos++];
            }

            int type = resolveProperty(ent, typeId);
            int arg1 = resolveProperty(ent, param2);
            int arg2 = resolveProperty(ent, param3);
            // Field 3 set to -3 marks a pending spawn. The new id replaces it, and once positive,
            // later ops of this entry address that sprite through the bound-sprite rule.
            if (activeEntry >= 0 && entryData2[activeEntry][3] == -3) {
               entryData2[activeEntry][3] = (short)spawnEntity(type, arg1, arg2);
            } else {
               spawnEntity(type, arg1, arg2);
            }

            return pos;
         }
         case 14: {
            short[] ops = entryLinks[block];
            pos++;
            int id;
            Sprite obj;
            if ((obj = findEntityById(id = resolveProperty(ent, ops[pos++]))) != null) {
               removeEntity(obj);
            }

            return pos;
         }
         case 15: {
            short[] ops = entryLinks[block];
            pos++;
            short targetId;
            if (activeEntry >= 0 && entryData2[activeEntry][3] > 0) {
               targetId = entryData2[activeEntry][3];
            } else {
               targetId = ops[pos++];
            }

            int id = resolveProperty(ent, targetId);
            int x = resolveProperty(ent, ops[pos++]);
            int y = resolveProperty(ent, ops[pos++]);
            int checkPlayer = resolveProperty(ent, ops[pos++]);
            Sprite obj = findEntityById(id);
            // Id 16000 calls focusCameraOnPlayer instead of looking at the sprite. The last
            // operand then picks that call's flag, and x and y are ignored.
            if (id == 16000) {
               if (checkPlayer == 0) {
                  focusCameraOnPlayer(false);
               } else {
                  focusCameraOnPlayer(true);
               }
            } else if (checkPlayer == 0) {
               followEntity(obj, x, y);
            } else {
               panCameraTo(obj.x + x, obj.y + y);
            }

            return pos;
         }
         case 16: {
            short[] ops = entryLinks[block];
            pos++;
            int x = resolveProperty(ent, ops[pos++]);
            int y = resolveProperty(ent, ops[pos++]);
            int mode;
            if ((mode = resolveProperty(ent, ops[pos++])) == 0) {
               cameraSpeedX = 0;
               cameraSpeedY = 0;
               // x and y name the screen centre. With a 240-pixel-wide screen, x 500 puts the
               // camera's left edge at 380.
               setCameraPosition(x - ScreenMetrics.screenWidth / 2, y - ScreenMetrics.screenHeight / 2);
               cameraMode = 1;
            } else {
               panCameraTo(x, y);
            }

            return pos;
         }
         case 17: {
            short[] ops = entryLinks[block];
            pos++;
            short entryIdx;
            if (activeEntry >= 0 && entryData2[activeEntry][3] > 0) {
               entryIdx = entryData2[activeEntry][3];
            } else {
               entryIdx = ops[pos++];
            }

            Sprite targetEntity;
            if ((targetEntity = findEntityById(entryIdx)).isFinished()) {
               effectSlots[ent][4] = 1;
            } else {
               effectSlots[ent][4] = 0;
            }

            return pos;
         }
         case 18: {
            short[] ops = entryLinks[block];
            pos++;
            int startX = resolveProperty(ent, ops[pos++]);
            int startY = resolveProperty(ent, ops[pos++]);
            int endX = resolveProperty(ent, ops[pos++]);
            int endY = resolveProperty(ent, ops[pos++]);
            int duration = resolveProperty(ent, ops[pos++]);
            // These values are stored for op 3 and narrowed to short, so they must fit in -32768
            // to 32767. This needs a nine-field active entry.
            entryData2[activeEntry][4] = (short)startX;
            entryData2[activeEntry][5] = (short)startY;
            entryData2[activeEntry][6] = (short)endX;
            entryData2[activeEntry][7] = (short)endY;
            entryData2[activeEntry][8] = (short)duration;
            return pos;
         }
         case 19: {
            short[] ops = entryLinks[block];
            pos++;
            short spriteId;
            if (activeEntry >= 0 && entryData2[activeEntry][3] > 0) {
               spriteId = entryData2[activeEntry][3];
            } else {
               spriteId = ops[pos++];
            }

            short flagArg = ops[pos++];
            int id = resolveProperty(ent, spriteId);
            int mask = resolveProperty(ent, flagArg);
            Sprite sprite;
            if ((sprite = findEntityById(id)) != null) {
               sprite.flags |= mask;
            }

            return pos;
         }
         case 20: {
            short[] ops = entryLinks[block];
            pos++;
            short spriteId;
            if (activeEntry >= 0 && entryData2[activeEntry][3] > 0) {
               spriteId = entryData2[activeEntry][3];
            } else {
               spriteId = ops[pos++];
            }

            short flagArg = ops[pos++];
            int id = resolveProperty(ent, spriteId);
            int mask = resolveProperty(ent, flagArg);
            Sprite sprite;
            if ((sprite = findEntityById(id)) != null) {
               sprite.flags &= ~mask;
            }

            return pos;
         }
         case 21: {
            short[] ops = entryLinks[block];
            pos++;
            int x = resolveProperty(ent, ops[pos++]);
            int y = resolveProperty(ent, ops[pos++]);
            int steps = resolveProperty(ent, ops[pos++]);
            cameraSpeedX = 0;
            cameraSpeedY = 0;
            setCameraPosition(x - ScreenMetrics.screenWidth / 2, y - ScreenMetrics.screenHeight / 2);
            panSteps = steps;
            cameraMode = 4;
            return pos;
         }
         case 31: {
            short[] ops = entryLinks[block];
            pos++;
            short objectIdx;
            if (activeEntry >= 0 && entryData2[activeEntry][3] > 0) {
               objectIdx = entryData2[activeEntry][3];
            } else {
               objectIdx = ops[pos++];
            }

            short property = ops[pos++];
            short expectedArg = ops[pos++];
            short comparison = ops[pos++];
            int expected = resolveProperty(ent, expectedArg);
            // objectIdx and property are passed unresolved here, unlike in op 32.
            int actual = getProperty(ent, objectIdx, property);
            // Comparison codes 0 to 5 are ==, !=, <, >, <=, >= of actual against expected. Any
            // other code sets field 4 to 0.
            if (comparison == 0 && actual == expected || comparison == 1 && actual != expected || comparison == 2 && actual < expected
                  || comparison == 3 && actual > expected || comparison == 4 && actual <= expected || comparison == 5 && actual >= expected) {
               effectSlots[ent][4] = 1;
            } else {
               effectSlots[ent][4] = 0;
            }

            return pos;
         }
         case 32: {
            short[] ops = entryLinks[block];
            pos++;
            short objectIdx;
            if (activeEntry >= 0 && entryData2[activeEntry][3] > 0) {
               objectIdx = entryData2[activeEntry][3];
            } else {
               objectIdx = ops[pos++];
            }

            short property = ops[pos++];
            short value = ops[pos++];
            setProperty(ent, resolveProperty(ent, objectIdx), resolveProperty(ent, property), resolveProperty(ent, value));
            return pos;
         }
         case 33: {
            short[] ops = entryLinks[block];
            pos++;
            short valueArg = ops[pos++];
            int expected = resolveProperty(ent, ops[pos++]);
            int gameVal;
            if ((gameVal = resolveProperty(ent, valueArg)) == expected) {
               effectSlots[ent][4] = 1;
            } else {
               effectSlots[ent][4] = 0;
            }

            return pos;
         }
         case 34: {
            short[] ops = entryLinks[block];
            pos++;
            short slot = ops[pos++];
            int value = resolveProperty(ent, ops[pos++]);
            // Slot operands are offsets from 14995 into the running slot's fields. 14999 writes
            // field 4, the condition flag, and 15000 writes field 5, the wait counter of op 40.
            effectSlots[ent][slot - 14995] = (short)value;
            return pos;
         }
         case 35: {
            short[] ops = entryLinks[block];
            pos++;
            short entryIdx;
            if (activeEntry >= 0 && entryData2[activeEntry][3] > 0) {
               entryIdx = entryData2[activeEntry][3];
            } else {
               entryIdx = ops[pos++];
            }

            if (resolveProperty(ent, ops[pos++]) == getProperty(ent, entryIdx, 1)) {
               effectSlots[ent][4] = 1;
            } else {
               effectSlots[ent][4] = 0;
            }

            return pos;
         }
         case 36: {
            short[] ops = entryLinks[block];
            pos++;
            short entryIdx;
            if (activeEntry >= 0 && entryData2[activeEntry][3] > 0) {
               entryIdx = entryData2[activeEntry][3];
            } else {
               entryIdx = ops[pos++];
            }

            setProperty(ent, entryIdx, 1, ops[pos++]);
            return pos;
         }
         case 37: {
            short[] ops = entryLinks[block];
            pos++;
            short slot = ops[pos++];
            int value = resolveProperty(ent, ops[pos++]);
            // Compound assignment narrows the result to short, so the field wraps on overflow.
            effectSlots[ent][slot - 14995] += value;
            return pos;
         }
         case 38: {
            short[] ops = entryLinks[block];
            pos++;
            int entryIdx;
            // The id goes through resolveProperty only when it is read from the operands; a bound
            // id is used as it is.
            if (activeEntry >= 0 && entryData2[activeEntry][3] > 0) {
               entryIdx = entryData2[activeEntry][3];
            } else {
               entryIdx = resolveProperty(ent, ops[pos++]);
            }

            short property = ops[pos++];
            short slot = ops[pos++];
            int value = getProperty(ent, entryIdx, property);
            effectSlots[ent][slot - 14995] = (short)value;
            return pos;
         }
         case 39: {
            short[] ops = entryLinks[block];
            pos++;
            short entryIdx;
            if (activeEntry >= 0 && entryData2[activeEntry][3] > 0) {
               entryIdx = entryData2[activeEntry][3];
            } else {
               entryIdx = ops[pos++];
            }

            short slot = ops[pos++];
            int value = getProperty(ent, entryIdx, 1);
            effectSlots[ent][slot - 14995] = (short)value;
            return pos;
         }
         case 40: {
            // waits the given number of calls, counting up to zero in slot field 5
            short[] ops = entryLinks[block];
            int next = pos + 1;
            short waitCount = ops[next++];
            int newVal;
            // Field 5 at or above zero means no wait is running. Example with waitCount 3: the
            // calls leave -2, then -1, then 0, and the op passes on the third call. Counts of 0 or
            // 1 pass on the first call. Field 5 ends at 0, so the next wait starts fresh.
            if ((newVal = effectSlots[ent][5]) >= 0) {
               newVal = -waitCount;
            }

            if (++newVal >= 0) {
               effectSlots[ent][5] = (short)newVal;
               return next;
            }

            effectSlots[ent][5] = (short)newVal;
            return pos;
         }
         case 41: {
            short[] ops = entryLinks[block];
            pos++;
            short eventId = ops[pos++];
            short p1 = ops[pos++];
            short p2 = ops[pos++];
            short p3 = ops[pos++];
            short p4 = ops[pos++];
            spawnEffect(eventId, resolveProperty(ent, p1), resolveProperty(ent, p2), resolveProperty(ent, p3), resolveProperty(ent, p4));
            return pos;
         }
         case 42: {
            short[] ops = entryLinks[block];
            pos++;
            // Java evaluates arguments left to right, so the first operand is resolved and the
            // second is read raw as a flag.
            vibrateFor(resolveProperty(ent, ops[pos++]), ops[pos++] > 0);
            return pos;
         }
         case 43: {
            short[] ops = entryLinks[block];
            pos++;
            int groupId = resolveProperty(ent, ops[pos++]);
            short[] dialogData = null;
            int dialogSlot = 0;
            // Only the first 32 table rows are searched, and the first row whose field 0 equals
            // groupId wins. If none matches, nothing is created.
            for(int i = 0; i < 32; i++) {
               if (entryTable[i] != null && entryTable[i][0] == groupId) {
                  dialogData = entryTable[i];
                  dialogSlot = i;
                  break;
               }
            }

            if (dialogData != null) {
               int spawnSlot = -1;
               // With all 16 spawn slots in use, the group is not started and no error is raised.
               for(int i = 0; i < 16; i++) {
                  if (activeSpawns[i] == null) {
                     spawnSlot = i;
                     break;
                  }
               }

               if (spawnSlot >= 0) {
                  short totalLines = dialogData[1];
                  // Layout: field 0 is the table row, field 3 the line count, and from field 4 one
                  // entry index per line, or -1 when that line got none.
                  short[] dialog = activeSpawns[spawnSlot] = new short[totalLines + 4];
                  dialog[0] = (short)dialogSlot;
                  dialog[1] = 0;
                  dialog[2] = 1;
                  dialog[3] = totalLines;
                  // Table row layout: field 1 is the line count. Then, from field 2, there is one
                  // pair per line: the value passed to allocateEffect and the target id.
                  int offset = 2;
                  for(int line = 0; line < totalLines; line++) {
                     int eid = -1;
                     for(int b = 0; b < 64; b++) {
                        if (entryData2[b] == null) {
                           eid = b;
                           break;
                        }
                     }

                     int result;
                     if (eid < 0) {
                        result = -1;
                     } else {
                        short targetId = entryTable[dialogSlot][offset + 1];
                        int size = 4;
                        // -3 or a sprite id gets nine fields, so the spawn binding of op 13 and
                        // the path of ops 18 and 3 fit.
                        if (targetId == -3 || targetId > 0) {
                           size = 9;
                        }

                        short[] entryData = entryData2[eid] = new short[size];
                        int effectIndex;
                        if ((effectIndex = allocateEffect(-1, entryTable[dialogSlot][offset], 0, 0, 0, 0)) < 0) {
                           // On failure the entry slot is released for reuse and the line's index
                           // becomes -1. The remaining lines are still tried.
                           entryData2[eid] = null;
                           System.gc();
                           result = -1;
                        } else {
                           effectSlots[effectIndex][2] = 3;
                           entryData[0] = (short)effectIndex;
                           // Field 1 keeps this line's offset into the table row.
                           entryData[1] = (short)offset;
                           entryData[3] = targetId;
                           if (targetId > 0) {
                              Sprite sprite = findEntityById(targetId);
                              // Start and end are both the sprite's current position, so op 3
                              // holds it in place until op 18 stores a new path.
                              entryData[4] = (short)sprite.x;
                              entryData[5] = (short)sprite.y;
                              entryData[6] = (short)sprite.x;
                              entryData[7] = (short)sprite.y;
                           }

                           result = eid;
                        }
                     }

                     dialog[line + 4] = (short)result;
                     offset += 2;
                  }
               }

               return pos;
            }

            return pos;
         }
         case 44: {
            short[] ops = entryLinks[block];
            pos++;
            short direction;
            if ((direction = ops[pos++]) > 0) {
               dialogX = 16;
               dialogY = 4;
               enableFlag(11);
            } else {
               dialogX = 0;
               dialogY = -4;
               enableFlag(11);
            }

            return pos;
         }
         case 45: {
            short[] ops = entryLinks[block];
            pos++;
            short indexArg = ops[pos++];
            short valueArg = ops[pos++];
            int index = resolveProperty(ent, indexArg);
            int value;
            if ((value = resolveProperty(ent, valueArg)) == animTable[index]) {
               effectSlots[ent][4] = 1;
            } else {
               effectSlots[ent][4] = 0;
            }

            return pos;
         }
         case 46: {
            short[] ops = entryLinks[block];
            pos++;
            short indexArg = ops[pos++];
            short valueArg = ops[pos++];
            int index = resolveProperty(ent, indexArg);
            int value = resolveProperty(ent, valueArg);
            animTable[index] = (short)value;
            return pos;
         }
         case 47: {
            short[] ops = entryLinks[block];
            pos++;
            short indexArg = ops[pos++];
            short slot = ops[pos++];
            int index = resolveProperty(ent, indexArg);
            effectSlots[ent][slot - 14995] = animTable[index];
            return pos;
         }
         case 48: {
            short[] ops = entryLinks[block];
            pos++;
            int id = resolveProperty(ent, ops[pos++]);
            if (effectSlots != null) {
               for(int i = 0; i < 128; i++) {
                  // Every slot with that id is cleared, which can include the slot running this
                  // script. Only the first 128 slots are scanned.
                  if (effectSlots[i][0] == id) {
                     clearEffect(i);
                  }
               }
            }

            return pos;
         }
         case 49: {
            // The opcode and one unused operand are skipped.
            pos++;
            pos++;
            if (activeSpawns != null) {
               for(int i = 0; i < 16; i++) {
                  if (activeSpawns[i] != null) {
                     releaseSlot(i);
                  }
               }
            }

            return pos;
         }
         case 50: {
            pos++;
            short[] effectData;
            setClampMin((effectData = effectSlots[ent])[5], effectData[6]);
            setClampMax(effectData[7], effectData[8]);
            return pos;
         }
         case 52:
            // Ending here stops the script. Inside op 0 it ends only that block; in the body of op
            // 1 it makes the op return -1; in the body of op 2 it leaves the loop.
            return -1;
         case 100: {
            short[] ops = entryLinks[block];
            pos++;
            short textArg = ops[pos++];
            short modeArg = ops[pos++];
            short position = ops[pos++];
            int textId = resolveProperty(ent, textArg);
            int durationMs;
            if ((durationMs = resolveProperty(ent, modeArg)) == 1) {
               // A mode value of 1 passes Integer.MIN_VALUE in place of the slot index.
               showDialog(textId, durationMs, Integer.MIN_VALUE, position);
            } else {
               showDialog(textId, durationMs, ent, position);
            }

            // keyState is zeroed after each of ops 100 to 103, so key input pending before the op
            // is dropped.
            keyState = 0;
            return pos;
         }
         case 101: {
            short[] ops = entryLinks[block];
            pos++;
            // One operand is skipped unread.
            pos++;
            short xAlign = ops[pos++];
            short yAlign = ops[pos++];
            // Items are five-short records and itemCount has no upper check, so itemData needs
            // five entries per item a script adds. Field 0 is the state: 0 added, 1 after op 102,
            // 2 after op 103.
            int base = itemCount * 5;
            itemData[base] = 0;
            itemData[base + 1] = xAlign;
            itemData[base + 2] = yAlign;
            itemCount++;
            keyState = 0;
            return pos;
         }
         case 102: {
            short[] ops = entryLinks[block];
            pos++;
            int itemId = resolveProperty(ent, ops[pos++]);
            int base = itemId * 5;
            itemData[base] = 1;
            activeAnimCount++;
            showMenu(itemData[base + 1], 1, 230);
            findPathIndex(itemData[base + 2]);
            keyState = 0;
            return pos;
         }
         case 103: {
            short[] ops = entryLinks[block];
            pos++;
            int itemId = resolveProperty(ent, ops[pos++]);
            int base = itemId * 5;
            // activeAnimCount grows only when op 103 moves an item out of state 0. Op 102 adds one
            // every time it runs.
            if (itemData[base] == 0) {
               activeAnimCount++;
            }

            itemData[base] = 2;
            showMenu(itemData[base + 1], 1, 233);
            // The path selection is cleared only when it still points at this item's field 2.
            if (lastCommand == itemData[base + 2]) {
               findPathIndex(-1);
            }

            vibrateFor(9, false);
            keyState = 0;
            return pos;
         }
         case 104: {
            short[] ops = entryLinks[block];
            pos++;
            int menuItemType = resolveProperty(ent, ops[pos++]);
            playerX = resolveProperty(ent, ops[pos++]);
            playerY = resolveProperty(ent, ops[pos++]);
            playerDir = resolveProperty(ent, ops[pos++]);
            resetInputState(1);
            player.setMotion(0);
            selectTargetTile(menuItemType, true);
            return pos;
         }
         case 105: {
            short[] ops = entryLinks[block];
            pos++;
            short val1 = ops[pos++];
            short val2 = ops[pos++];
            addCounter(resolveProperty(ent, val1), resolveProperty(ent, val2));
            return pos;
         }
         case 106: {
            short[] ops = entryLinks[block];
            pos++;
            short magnitude = ops[pos++];
            short duration = ops[pos++];
            shakeCamera(resolveProperty(ent, magnitude), resolveProperty(ent, duration));
            return pos;
         }
         case 107: {
            short[] ops = entryLinks[block];
            pos++;
            short srcArg = ops[pos++];
            short destArg = ops[pos++];
            int srcIdx = resolveProperty(ent, srcArg);
            int destIdx = resolveProperty(ent, destArg);
            if (destIdx == 0) {
               lastTouchX = srcIdx;
               touchHistoryX[0] = 0;
            }

            if (destIdx == 2) {
               lastTouchY = srcIdx;
               touchHistoryY[0] = 0;
            }

            lastTouchValue = Integer.MIN_VALUE;
            return pos;
         }
         case 108: {
            short[] ops = entryLinks[block];
            pos++;
            short imgArg = ops[pos++];
            short colsArg = ops[pos++];
            short tileArg = ops[pos++];
            short delayArg = ops[pos++];
            int imgId = resolveProperty(ent, imgArg);
            int cols = resolveProperty(ent, colsArg);
            int tileW = resolveProperty(ent, tileArg);
            int delay = resolveProperty(ent, delayArg);
            Sprite sprite;
            (sprite = createEntity(13)).initEffect(imgId, cols, 0, delay, tileW, 33);
            addEntity(sprite);
            return pos;
         }
         case 109: {
            short[] ops = entryLinks[block];
            pos++;
            short imgArg = ops[pos++];
            short colsArg = ops[pos++];
            short tileArg = ops[pos++];
            short delayArg = ops[pos++];
            int imgId = resolveProperty(ent, imgArg);
            int cols = resolveProperty(ent, colsArg);
            int tileW = resolveProperty(ent, tileArg);
            int delay = resolveProperty(ent, delayArg);
            Sprite sprite;
            (sprite = createEntity(13)).initEffect(imgId, cols, 1, delay, tileW, 33);
            addEntity(sprite);
            return pos;
         }
         case 110: {
            short[] ops = entryLinks[block];
            pos++;
            short imgArg = ops[pos++];
            short colsArg = ops[pos++];
            int imgId = resolveProperty(ent, imgArg);
            int cols = resolveProperty(ent, colsArg);
            Sprite sprite;
            (sprite = createEntity(200)).initMarker(imgId, cols);
            addEntity(sprite);
            return pos;
         }
         case 111: {
            short[] ops = entryLinks[block];
            pos++;
            int maxLen = resolveProperty(ent, ops[pos++]);
            player.setMaxLength(maxLen);
            return pos;
         }
         case 112: {
            short[] ops = entryLinks[block];
            pos++;
            int minLen = resolveProperty(ent, ops[pos++]);
            player.setMinLength(minLen);
            return pos;
         }
         case 113:
            pos++;
            returnToMenu();
            return pos;
         case 114:
            // initGame receives the opcode position and returns the next position itself.
            return initGame(pos);
         case 115: {
            short[] ops = entryLinks[block];
            pos++;
            int offset = headerCount;
            // headerCount moves by 5 whatever len is, so each record is a 5-byte slot: one head
            // byte and at most 4 more. A larger len writes into the next record. Values are
            // narrowed to byte.
            pathTable[offset] = (byte)ops[pos++];
            offset++;
            short len = ops[pos++];
            for(int i = 0; i < len; i++) {
               pathTable[offset + i] = (byte)ops[pos++];
            }

            headerCount += 5;
            return pos;
         }
         case 116: {
            short[] ops = entryLinks[block];
            pos++;
            findPathIndex(ops[pos++]);
            return pos;
         }
         case 117: {
            short[] ops = entryLinks[block];
            pos++;
            // The two operands are read in argument order, first then second.
            spawnPositiveHelper(0, ops[pos++], ops[pos++]);
            return pos;
         }
         case 118: {
            short[] ops = entryLinks[block];
            pos++;
            short mode = ops[pos++];
            short id = ops[pos++];
            short variant = ops[pos++];
            short levelArg = ops[pos++];
            // All four operands are consumed whatever the mode.
            switch(mode) {
               case 1: {
                  // Bit 0x10 of eventFlags opens the panel only the first time mode 1 runs. Mode 3
                  // uses 0x20, and mode 2 uses bits 0 to 3 by variant.
                  if ((eventFlags & 0x10) == 0) {
                     eventFlags |= 0x10;
                     openPanel(32, 110, 0);
                  }

                  miniGameId = id;
                  miniGameParam = variant;
                  levelIndex = levelArg;
                  // A negative level operand falls back to currentLevel, with levels from 3 up
                  // shifted down one: 2 stays 2, 3 becomes 2, 4 becomes 3.
                  if (levelArg < 0) {
                     int level;
                     if ((level = currentLevel) >= 3) {
                        level--;
                     }

                     levelIndex = level;
                  }

                  choiceIndex = 0;
                  footerIndex = 20;
                  leftCount = 0;
                  hits = 0;
                  fillByteArray(laneIndices, (byte)-1);
                  // With footerIndex 20 each fifth is 4 cells. The first pair starts in 0 to 3,
                  // and the last window ends at 19.
                  int segment = footerIndex / 5;
                  int usedMask = 0;
                  int remaining = objectCounts.length;
                  int startX = 0;
                  int endX = segment - 1;
                  // place one pair of every kind in each fifth of the lane
                  for(int opponent = 0; opponent < 5; opponent++) {
                     int lanePos = randomRange(startX, endX);
                     int v = randomInt(remaining);
                     int j = 0;
                     while (j < objectCounts.length) {
                        // This picks the v-th kind not yet in usedMask. A v of 0 or 1 both give
                        // the first one.
                        if ((usedMask & 1 << j) != 0 || --v > 0) {
                           j++;
                           continue;
                        }

                        // After the last unused kind, the pool restarts with every kind except the
                        // one just used, so no kind repeats across the reset. Masks shift by j, so
                        // objectCounts may hold at most 32 kinds.
                        if (remaining == 1) {
                           remaining = objectCounts.length - 1;
                           usedMask = 1 << j;
                        } else {
                           remaining--;
                           usedMask |= 1 << j;
                        }

                        v = j;
                        break;
                     }

                     laneIndices[lanePos + 1] = laneIndices[lanePos] = (byte)v;
                     // The next window starts three cells on, which leaves at least one free cell
                     // after each pair.
                     startX = lanePos + 3;
                     endX = (opponent + 1 == 5 ? footerIndex : segment * (opponent + 2)) - 1;
                  }

                  // fill the rest with kinds that differ from their neighbours
                  for(int cell = 0; cell < footerIndex; cell++) {
                     if (laneIndices[cell] == -1) {
                        int neighbourMask = 0;
                        int choices = objectCounts.length;
                        if (cell > 0) {
                           // Each existing neighbour removes one choice, keeping the draw within
                           // the kinds left.
                           choices--;
                           neighbourMask = 1 << laneIndices[cell - 1];
                        }

                        if (cell + 1 < footerIndex) {
                           choices--;
                           neighbourMask |= 1 << laneIndices[cell + 1];
                        }

                        int v = randomInt(choices);
                        for(int j = 0; j < objectCounts.length; j++) {
                           if ((neighbourMask & 1 << j) == 0 && --v <= 0) {
                              laneIndices[cell] = (byte)j;
                              break;
                           }
                        }
                     }
                  }

                  roundScore = 0;
                  setPhase(0);
                  // The player's position and facing are saved before the mini-game takes over.
                  playerX = player.x;
                  playerY = player.y;
                  playerDir = player.attributes[0];
                  // The track data holds 8 shorts per level, and fields 6 and 7 give the mini-game
                  // position. Level 2 reads 22 and 23.
                  int trackBase = levelIndex << 3;
                  enterMiniGame(raceTrackData[trackBase + 6], raceTrackData[trackBase + 7], 16, true);
                  break;
               }
               case 2: {
                  // The variant picks the eventFlags bit, so each variant's text shows only once.
                  if ((eventFlags & 1 << variant) == 0) {
                     eventFlags |= 1 << variant;
                     MenuView mv = Gfx.getText(94, null).append("||").append(Gfx.getText(95, null)).append("||");
                     switch(variant) {
                        case 0:
                           mv = mv.append(Gfx.getText(106, null)).append("||").append(Gfx.getText(107, null));
                           break;
                        case 1:
                           mv = mv.append(Gfx.getText(103, null)).append("||").append(Gfx.getText(104, null));
                           break;
                        case 2:
                           mv = mv.append(Gfx.getText(100, null)).append("||").append(Gfx.getText(101, null));
                           break;
                        case 3:
                           mv = mv.append(Gfx.getText(97, null)).append("||").append(Gfx.getText(98, null));
                           break;
                        default:
                           break;
                     }

                     showMenuView(16, mv, 0);
                  }

                  prepareScene(18);
                  miniGameId = id;
                  miniGameParam = 11;
                  setPhase2(0);
                  savedPointerX = Pointer.x;
                  savedPointerY = Pointer.y;
                  mode2 = variant;
                  hitTimer = 0;
                  selectedIndex = 0;
                  effectX = 0;
                  effectY = 0;
                  cursorOffset2 = levelArg;
                  if (levelArg < 0) {
                     int level;
                     if ((level = currentLevel) >= 3) {
                        level--;
                     }

                     cursorOffset2 = level;
                  }

                  // aimAngle holds 90 shifted left by 10. The positions below use the same 10-bit
                  // shift.
                  aimAngle = 90 << 10;
                  lineX1 = 0;
                  lineY1 = 0;
                  lineX2 = 0;
                  lineY2 = 0;
                  switch(variant) {
                     case 0: {
                        gridSize = 12;
                        // Each entity is a six-int record and entityCount counts ints, so 12
                        // records take 72.
                        entities = new int[entityCount = 12 * 6];
                        // Ten records sit on the circle 36 degrees apart in ints 0 to 59.
                        // spawnPositive and spawnNegative then take the records at 60 and 66.
                        int step = 360 / (gridSize - 2);
                        int count = (gridSize - 2) * 6;
                        int index = 0;
                        int angle = 0;
                        // entities on a circle of radius 30
                        while (index < count) {
                           setEntity(index, cosDeg(angle) * 30 >> 6, sinDeg(angle) * 30 >> 6, 0, 0, 1024, 0);
                           index += 6;
                           angle += step;
                        }

                        gridMaxX = spawnPositive(index);
                        gridMinY = spawnNegative(index + 6);
                        break;
                     }
                     case 1:
                        gridSize = 9;
                        entities = new int[entityCount = 9 * 6];
                        for(int index = 0; index < entityCount; index += 6) {
                           setEntity(index, 0, 0, 0, 0, 0, -1);
                        }

                        selectedIndex = 0;
                        // Record 0 is the only active record at the start.
                        setEntity(0, 0, 0, 0, 0, 6144, 3);
                        break;
                     case 2: {
                        gridSize = 38;
                        entities = new int[entityCount = 38 * 6];
                        // Two diagonals of four in steps of 20: the first runs from (-30, 30) to
                        // (30, -30), the second from (-30, -30) to (30, 30). Records 8 to 37 start
                        // inactive with type -1.
                        int x = -30 << 10;
                        int y = 30 << 10;
                        int row = 0;
                        int index = 0;
                        while (row < 4) {
                           setEntity(index, x, y, 0, 0, 1024, 1);
                           x += 20 << 10;
                           y -= 20 << 10;
                           row++;
                           index += 6;
                        }

                        x = -30 << 10;
                        y = -30 << 10;
                        row = 4;
                        index = 24;
                        while (row < 8) {
                           setEntity(index, x, y, 0, 0, 1024, 2);
                           x += 20 << 10;
                           y += 20 << 10;
                           row++;
                           index += 6;
                        }

                        for(index = 48; index < entityCount; index += 6) {
                           setEntity(index, 0, 0, 0, 0, 0, -1);
                        }

                        break;
                     }
                     case 3:
                        gridSize = 20;
                        entities = new int[entityCount = 20 * 6];
                        for(int index = 0; index < entityCount; index += 6) {
                           setEntity(index, 0, 0, 0, 0, 0, -1);
                        }

                        break;
                     default:
                        setPhase2(-1);
                        break;
                  }

                  // One byte per grid cell, so a grid size of 12 gives 144.
                  gridCellMap = new byte[gridSize * gridSize];
                  dirtyFlag2 = false;
                  playerX = player.x;
                  playerY = player.y;
                  playerDir = player.attributes[0];
                  // targetPositions holds one x, y pair per variant.
                  int targetBase = mode2 << 1;
                  enterMiniGame(targetPositions[targetBase], targetPositions[targetBase + 1], 18, true);
                  break;
               }
               case 3:
                  if ((eventFlags & 0x20) == 0) {
                     eventFlags |= 0x20;
                     openPanel(64, 112, 0);
                  }

                  shotIndex = id;
                  shotPhase = 0;
                  playerX = player.x;
                  playerY = player.y;
                  playerDir = player.attributes[0];
                  trackCountA = 0;
                  trackCountB = 0;
                  startRound();
                  break;
               case 4:
                  counterA++;
                  break;
               case 5:
                  counterB++;
                  break;
               case 6:
                  coinsValue++;
                  break;
               case 7:
                  counterD++;
                  break;
               default:
                  break;
            }

            return pos;
         }
         case 119: {
            short[] ops = entryLinks[block];
            pos++;
            short styleVariant = ops[pos++];
            int spriteId = resolveProperty(ent, ops[pos++]);
            short durationMs = ops[pos++];
            // The trailing operand is skipped.
            pos++;
            Sprite sprite;
            if ((sprite = findEntityById(spriteId)) != null) {
               sprite.setStyle(styleVariant, durationMs);
            }

            return pos;
         }
         case 120:
            pos++;
            dirtyFlag = true;
            player.attributes[2] = 100;
            player.params[8] = 42;
            cameraMode = 6;
            player.params[15] = 8;
            player.params[14] = 0;
            return pos;
         case 121:
            pos++;
            resetInput();
            return pos;
         case 124: {
            short[] ops = entryLinks[block];
            pos++;
            short srcId = ops[pos++];
            short dstId = ops[pos++];
            int sourceSpriteId = resolveProperty(ent, srcId);
            int targetSpriteId = resolveProperty(ent, dstId);
            Sprite sourceSprite = findEntityById(sourceSpriteId);
            Sprite targetSprite = findEntityById(targetSpriteId);
            if (sourceSprite != null && targetSprite != null) {
               boolean cond = false;
               // Only a source strictly inside the camera rectangle can pass.
               if (sourceSprite.x > cameraX3 && sourceSprite.y > cameraY3 && sourceSprite.x < cameraX3 + ScreenMetrics.contentWidth && sourceSprite.y < cameraY3 + ScreenMetrics.contentHeight) {
                  int dx = targetSprite.x - sourceSprite.x;
                  int dy = targetSprite.y - sourceSprite.y;
                  // The test passes when the source faces and sees the target within a Manhattan
                  // distance under 400 with a clear path. It also passes when the target is under
                  // 8 away, whatever the facing: dx 5 and dy -2 give 7.
                  if (sourceSprite.canSee(targetSprite, sourceSprite.getFacing()) && Math.abs(dx) + Math.abs(dy) < 400 && Sprite.isPathClear(targetSprite, sourceSprite.x, sourceSprite.y, 0)) {
                     cond = true;
                  }

                  if (Math.abs(dx) + Math.abs(dy) < 8 && Sprite.isPathClear(targetSprite, sourceSprite.x, sourceSprite.y, 0)) {
                     cond = true;
                  }
               }

               if (cond) {
                  effectSlots[ent][4] = 1;
               } else {
                  effectSlots[ent][4] = 0;
               }
            } else {
               // A missing sprite counts as not seen.
               effectSlots[ent][4] = 0;
            }

            return pos;
         }
         case 125:
            pos++;
            restartLevel();
            return pos;
         case 126: {
            short[] ops = entryLinks[block];
            pos++;
            // The first operand is a bit number turned into a mask. The three operands are
            // resolved in order.
            openPanel(1 << resolveProperty(ent, ops[pos++]), resolveProperty(ent, ops[pos++]), resolveProperty(ent, ops[pos++]));
            return pos;
         }
         case 127: {
            short[] ops = entryLinks[block];
            pos++;
            int flagGroup = resolveProperty(ent, ops[pos++]);
            // The second operand is skipped.
            pos++;
            clearFlags(1 << flagGroup);
            return pos;
         }
         case 128: {
            short[] ops = entryLinks[block];
            pos++;
            int sprType = resolveProperty(ent, ops[pos++]);
            int altType = resolveProperty(ent, ops[pos++]);
            int animState = resolveProperty(ent, ops[pos++]);
            int animArg = resolveProperty(ent, ops[pos++]);
            int animSpeed = resolveProperty(ent, ops[pos++]);
            int animDir = resolveProperty(ent, ops[pos++]);
            int animImg = resolveProperty(ent, ops[pos++]);
            int animStart = resolveProperty(ent, ops[pos++]);
            int animCycleMax = resolveProperty(ent, ops[pos++]);
            int animCycleCount = resolveProperty(ent, ops[pos++]);
            Sprite sprite;
            (sprite = createEntity(11)).initAnimation(sprType, altType, animState, animArg, animSpeed, animDir, animImg, animStart, animCycleMax, animCycleCount);
            addEntity(sprite);
            return pos;
         }
         case 129: {
            short[] ops = entryLinks[block];
            pos++;
            lockedTargetId = resolveProperty(ent, ops[pos++]);
            return pos;
         }
         case 130:
            pos++;
            lockedTargetId = -1;
            return pos;
         case 131:
            pos++;
            startTransition(true, 13, true);
            return pos;
         case 132:
            pos++;
            startTransition(false, 13, true);
            return pos;
         case 133: {
            short[] ops = entryLinks[block];
            pos++;
            idleCounter = resolveProperty(ent, ops[pos++]);
            enableFlag(15);
            return pos;
         }
         case 134:
            pos++;
            idleCounter = 0;
            disableFlag(15);
            return pos;
         case 135: {
            short[] ops = entryLinks[block];
            pos++;
            int entryIdx;
            if (activeEntry >= 0 && entryData2[activeEntry][3] > 0) {
               entryIdx = entryData2[activeEntry][3];
            } else {
               entryIdx = resolveProperty(ent, ops[pos++]);
            }

            int val1 = resolveProperty(ent, ops[pos++]);
            int val2 = resolveProperty(ent, ops[pos++]);
            Sprite obj;
            // Only type 12 sprites take the target.
            if ((obj = findEntityById(entryIdx)) != null && obj.type == 12) {
               obj.setTarget(val1, val2);
            }

            return pos;
         }
         case 136: {
            short[] ops = entryLinks[block];
            pos++;
            short srcId = ops[pos++];
            // The second operand is skipped.
            pos++;
            startTransition(resolveProperty(ent, srcId) > 0, 13, false);
            return pos;
         }
         case 137:
            pos++;
            stopVibration();
            return pos;
         default:
            // Opcodes 122 and 123 are handled here. Any other opcode returns pos unchanged, so it
            // is run again without advancing.
            if (opcode == 122) {
               pos++;
               gameOver = true;
               // Both are cleared first, so either stays null when no matching sprite exists. With
               // several matches, the last one wins.
               goalActor = null;
               exitActor = null;
               for(int id = 0; id < spriteCount; id++) {
                  if (sprites2[id].type == 25) {
                     (goalActor = sprites2[id]).y = player.y - 37;
                     // The y is also kept with 6 fraction bits.
                     goalY2 = goalActor.y << 6;
                  }

                  if (sprites2[id].type == 12 && sprites2[id].attributes[0] == 9) {
                     (exitActor = sprites2[id]).y = player.y + 36;
                     exitY = exitActor.y << 6;
                  }
               }

               player.setMotion(0);
               cameraMode = 7;
               resetInputState(1);
               return pos;
            }

            if (opcode == 123) {
               pos++;
               resetMenu();
               return pos;
            }

            return pos;
      }
   }
}

/*
 * Keeps every game entity in twelve per-type pools of shorts and runs their logic: weapons and
 * shots, the player's input and state machine, soldier AI, pickups, switches, platforms, doors,
 * and the drawing of sprites, walls and tiles. Each pool holds fixed-length records (slotCapacity)
 * with a 2-bit state per record in entityFlags. allocSlot finds or appends a record, and
 * queueRelease marks it for freeing, which releaseAllSlots completes after detaching it from its
 * GameLoop lists. handleInput turns keys into moves and shots, updateState steps the player's
 * states, and updateEntity and drawEntity step and draw the other types. initEntitySlots must run
 * before any create call, and loadTables before any animation lookup.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EntityManager {
    /**
     * Read by drawSpriteAt: at an image index, the first short is the tile id, the next packs the
     * negative render offset (high byte x, low byte y), and the third packs width and height the
     * same way. loadTables reads it third.
     */
    static short[] imageIndexTable;
    /**
     * Indexed by animation id. [anim] holds the frame count in its low byte and the loop bit
     * 0x200, [anim+1] the frame delay, [anim+2] the packed width and height, and from anim+3 each
     * frame takes two shorts: an image index and a packed draw offset.
     */
    static short[] frameTable;
    /**
     * Rounds per magazine for weapon kinds 0..5. They are loaded into field 1 when a weapon is
     * created, when a reload ends, and when a pickup tops up a weapon that already has three spare
     * magazines.
     */
    private static byte[] magazineSize = {10, 40, 8, 4, 8, 80};
    /**
     * Damage per weapon kind. Hitscan and sweep attacks pass it straight to applyDamage, and
     * projectiles store it in their field 27 for onContact to apply.
     */
    private static byte[] weaponDamage = {2, 1, 8, 50, 120, 3};
    private static byte[] reloadFrames = {26, 30, 16, 20, 30, 20};
    /**
     * Minimum value of a weapon's field 6 (frames since its last shot) before canFire allows
     * another shot, so kind 1 can fire every 3 frames and kind 5 every frame.
     */
    private static byte[] shotDelays = {0xF, 3, 0x19, 15, 10, 1};
    /**
     * A value of -1 marks a hitscan weapon whose hit is applied inside tryAttack. Any other value
     * is the animation of a type-6 projectile entity. Kind 4 skips this table and takes the sweep
     * branch.
     */
    private static short[] shotAnims = {-1, -1, -1, 832, -1, 861};
    /**
     * Index per weapon kind into drawOffsets: entries 0..5 serve animFlag 0 and 1, entries 6..11
     * serve animFlag 2 and 3. Each points at a run of four x/y byte pairs that packOffset selects
     * by direction step.
     */
    private static byte[] frameOffsets;
    private static byte[] drawOffsets;
    /**
     * Sixteen entries per wall type at type << 4: eight slices for horizontal walls, then eight
     * for vertical ones. The 256 entries therefore cover wall types 0..15.
     */
    private static Image[] imageCache;
    /**
     * Filled by initReciprocals with 32768 / i. Entry 0 stays 0.
     */
    private static int[] reciprocalTable;
    /**
     * Animation for a switch, indexed by switch kind. Kind 0 has no animation, so createSwitch
     * takes its size from the arguments.
     */
    private static int[] switchAnims;
    /**
     * Frames the player has spent with collision bit 0x2000, so updateSprite plays effect 10 on
     * every third such frame.
     */
    private static byte hitCounter;
    static short[] levelTableA;
    static short[] levelTableB;
    /**
     * Animation ids grouped in runs of four, one per facing / 2. Callers add a base index such as
     * 28 or 112 to facing >> 1. Entries 108 and 112 also bound the animation ids that
     * getAnimLength shortens.
     */
    static short[] spriteTable;
    /**
     * Both are indexed by type id - 9 in createObject, so only type ids 9 and up use them.
     */
    private static short[] objectAnims;
    private static byte[] objectHealth;
    /**
     * Base indexes into spriteTable for soldier animations, picked by field 24 plus the action (0
     * idle, 1 walk, 2 attack) in setSoldierFrame.
     */
    private static short[] weaponSpriteIds;
    /**
     * Base health per soldier definition index. createSoldier multiplies it by 1 + saveData[1].
     */
    private static short[] soldierHealth;
    /**
     * Used only by doors whose field 9 is set: effect 21 plays once per approach and re-arms when
     * the player moves away.
     */
    private static boolean alarmPlayed;
    /**
     * Used only by doors whose field 9 is 0: sound 10 is requested once when a door starts opening
     * and once more when it starts closing.
     */
    private static boolean alarmActive;
    /**
     * Handle of the player entity. Collision, damage and drawing code compares handles against it
     * to branch into player-only behaviour.
     */
    static short playerId;
    /**
     * Slot i always holds a weapon of kind i: initWeapons creates kind i in slot i, and pickups
     * create kind weaponIdx + 1 in slot weaponIdx + 1. -1 means the slot is empty.
     */
    static short[] weaponSlots;
    /**
     * Per-slot magazine and spare counts that initWeapons copies into newly created weapons. An
     * ammoCounts value of -1 marks a slot with no weapon.
     */
    static byte[] ammoCounts;
    static byte[] ammoReserve;
    static int currentSlot;
    static short currentWeapon;
    /**
     * Set when the player touches a box of kind 2..49 (kind - 2), or -1 for kind 1. State 0x200000
     * uses it to choose the damage charged, and state 0x400000 uses it as the next level.
     */
    private static short pendingTarget;
    /**
     * Kept in 0..100 by damagePlayer and the pickups. The value -1 is never reduced and never
     * triggers death.
     */
    static int playerHealth;
    static int armour;
    /**
     * Always a single power of two. handleInput tests it against masks such as 0x30000 to decide
     * what input is allowed, and updateState moves it from one value to the next.
     */
    static int playerState;
    /**
     * Set after the weapon is raised (state 2048) or fired, and cleared while the player moves. In
     * state 2 it chooses between the raised-weapon animations 32/36 and the lowered animation 28,
     * and in handleInput the first key-16 press raises the weapon instead of firing.
     */
    private static boolean aimedThisFrame;
    /**
     * Chooses the weapon-switch animation in state 256: base 16 when set, otherwise 12.
     */
    private static boolean hasHeavyWeapon;
    /**
     * Counts consecutive frames with key 15 held and no shot fired.
     */
    private static int idleFrames;
    /**
     * Last base index passed to setPlayerAnim. handleInput re-applies it when the facing changes
     * so the animation turns with the player.
     */
    private static int playerAnim;
    /**
     * Set by setLockedTarget when the player touches an entity with flag 0x400 but not 0x8. While
     * it is set the player moves at speed 3, state 0x10000 plays animation 48 and counts
     * chargeFrames, and after 8 counted frames resolveCollision lets up to four collisions push
     * pushable entities.
     */
    private static boolean chargingAttack;
    private static int chargeFrames;
    private static int burstCount;
    /**
     * Last direction key pressed (0 up, 1 right, 2 down, 3 left). Pressing a different one ends
     * any charge.
     */
    private static int lastDirection;
    /**
     * Frames counted after the death animation finishes. State 0x2000000 ends on the 27th.
     */
    private static int deathFrames;
    /**
     * Type-4 sprite drawn over the player to show the current weapon. updateState copies the
     * player position into it every frame.
     */
    private static short weaponOverlay;
    static boolean drawWeapon;
    private static short lockedTarget;
    /**
     * Pool per entity type 0..11. A record starts at the offset stored in the low 12 bits of a
     * handle and spans slotCapacity[type] shorts.
     */
    static ShortArrayList[] entitySlots;
    /**
     * Two bits per record, eight records per short: 0 free, 1 live, 2 queued for release.
     * allocSlot, queueRelease and releaseAllSlots move records between these states.
     */
    private static ShortArrayList[] entityFlags;
    /**
     * Record length in shorts for each type, set by initEntitySlots. It is also the divisor that
     * turns a record offset into its index in entityFlags.
     */
    private static short[] slotCapacity;
    /**
     * Handles queued by queueRelease. releaseAllSlots empties it.
     */
    private static ShortArrayList activeList;

    // A handle packs the entity type into the top 4 bits and the slot offset into the low 12 bits.
    private static short createWeapon(short kindId) {
        // Weapon record of 7 shorts in pool 0: [0] kind, [1] rounds in the magazine, [2] spare
        // magazines, [3] 1 for unlimited spares, [4] reloading flag, [5] reload frame counter, [6]
        // frames since the last shot. Every weapon starts with 3 spares, and only kind 0 starts
        // unlimited.
        short slotIndex = allocSlot(0);
        short[] pool = getSlotArray((short) 0);
        pool[slotIndex] = kindId;
        pool[slotIndex + 1] = (short) magazineSize[kindId];
        pool[slotIndex + 2] = 3;
        if (kindId == 0) {
            pool[slotIndex + 3] = 1;
        }
        pool[slotIndex + 4] = 0;
        pool[slotIndex + 5] = 0;
        pool[slotIndex + 6] = 0;
        // Type 0 leaves the top four bits clear, so the handle equals the record offset.
        return (short) (slotIndex | 0 << 12);
    }

    /**
     * True for every weapon kind other than 0. It chooses the heavy player animations (36, 16, 8,
     * 24) over the light ones.
     */
    private static boolean isHeavyWeapon(short handle) {
        short[] pool = getSlotArray((short) 0);
        return pool[getSlotIndex(handle)] != 0;
    }

    /**
     * Returns a muzzle offset for a weapon kind, facing step and pose. step is a facing 0, 2, 4 or
     * 6 used directly as a byte offset into a run of four x/y pairs. animFlag 0 and 1 read run
     * frameOffsets[kind], with flag 1 moving kind 0 to kind 1's run. Flags 2 and 3 read run
     * frameOffsets[kind + 6], and flag 3 then adds 21 to x for steps 0 and 4 and to y otherwise.
     * Any other flag gives 0, 0.
     */
    private static int packOffset(int kind, int animFlag, int step) {
        int xOff = 0;
        int yOff = 0;
        if (animFlag == 0 || animFlag == 1) {
            if (animFlag == 1 && kind == 0) {
                kind = 1;
            }
            xOff = drawOffsets[frameOffsets[kind] + step];
            yOff = drawOffsets[frameOffsets[kind] + step + 1];
        } else if (animFlag == 2 || animFlag == 3) {
            xOff = drawOffsets[frameOffsets[kind + 6] + step];
            yOff = drawOffsets[frameOffsets[kind + 6] + step + 1];
            if (animFlag == 3) {
                if (step == 0) {
                    xOff += 21;
                } else if (step == 2) {
                    yOff += 21;
                } else if (step == 4) {
                    xOff += 21;
                } else {
                    yOff += 21;
                }
            }
        }
        // A bias of 255 keeps negative offsets non-negative so each fits a 16-bit half. Callers
        // subtract 255 after unpacking: an x of -7 is packed as 248.
        xOff += 255;
        yOff += 255;
        return (xOff & 0xFFFF) << 16 | (yOff & 0xFFFF);
    }

    private static void tickCooldown(short handle) {
        short slot = getSlotIndex(handle);
        short[] pool = getSlotArray((short) 0);
        // Runs once per frame for each held weapon. A reload lasts reloadFrames[kind] frames (26
        // for kind 0) and then refills the magazine to magazineSize[kind].
        pool[slot + 6]++;
        // Field 5 counts reload frames only while field 4 says a reload is running. canFire starts
        // the reload when the magazine is empty.
        if (pool[slot + 4] == 1) {
            pool[slot + 5]++;
            if (pool[slot + 5] >= reloadFrames[pool[slot]]) {
                pool[slot + 5] = 0;
                pool[slot + 4] = 0;
                // A spare magazine is consumed only when the weapon has one. With the unlimited
                // flag the decrement and increment cancel out, so the count stays the same. With
                // no spares and no unlimited flag the reload ends with the magazine still empty.
                if (pool[slot + 2] > 0 || pool[slot + 3] == 1) {
                    pool[slot + 2]--;
                    if (pool[slot + 3] == 1) {
                        pool[slot + 2]++;
                    }
                    pool[slot + 1] = (short) magazineSize[pool[slot]];
                }
            }
        }
    }

    /**
     * Shoves a hit entity a random distance along the shot direction, plus a random sideways
     * amount from the perpendicular component. Only entities with flag 0x40 move, and the player
     * never does.
     */
    private static void jitterPosition(final short target, final int dir, final int strength, final int duration) {
        // Box records in pool 2 keep their height in field 5, not flags, so they are left out
        // before that field is tested.
        if (getSlotData(target) == getSlotArray((short) 2)) {
            return;
        }
        if ((getSlotData(target)[getSlotIndex(target) + 5] & 0x40) == 0) {
            return;
        }
        final int packed = GameLoop.packDirection(dir, 1);
        final int x = (packed >> 16 & 0xFFFF);
        final int y = (packed & 0xFFFF);
        final int nx = x * (GameLoop.nextRandom() % 4) + y * (GameLoop.nextRandom() % 2) + -y * (GameLoop.nextRandom() % 2);
        final int ny = y * (GameLoop.nextRandom() % 4) + x * (GameLoop.nextRandom() % 2) + -x * (GameLoop.nextRandom() % 2);
        if (target != playerId) {
            adjustEntity(target, (short) nx, (short) ny);
        }
    }

    /**
     * True while the magazine or the spare count is above zero. The unlimited flag is not read
     * here, so an empty kind-0 weapon counts as having ammo only while field 2 is positive.
     */
    private static boolean hasAmmo(final short handle) {
        final short slot = getSlotIndex(handle);
        short[] pool = getSlotArray((short) 0);
        return pool[slot + 2] > 0 || pool[slot + 1] > 0;
    }

    /**
     * An empty magazine sets the reload flag as a side effect, so asking whether an empty weapon
     * can fire also starts its reload. After that, the shot delay for the weapon's kind must have
     * passed.
     */
    private static boolean canFire(final short handle) {
        final short slot = getSlotIndex(handle);
        short[] pool = getSlotArray((short) 0);
        if (pool[slot + 1] <= 0) {
            pool[slot + 4] = 1;
        }
        if (pool[slot + 1] == 0) {
            return false;
        }
        return pool[slot + 6] >= shotDelays[pool[slot]];
    }

    /**
     * Fires one shot if canFire allows it and returns whether it did. It uses one round, restarts
     * the delay, places the muzzle at origin plus packOffset, and then takes one of three
     * branches: the kind-4 sweep, a hitscan hit on target (hitX, hitY), or spawning a type-6
     * projectile. The player passes animFlag 0, soldiers pass 1, and vehicles pass 2 or 3.
     */
    private static boolean tryAttack(short weapon, short attacker, short target, int hitX, int hitY, int originX,
            int originY, int animFlag, int dirIdx) {
        final short src = getSlotIndex(weapon);
        short[] pool = getSlotArray((short) 0);
        if (!canFire(weapon)) {
            return false;
        }
        // The delay counter resets and the round is removed before the effects, so a shot always
        // costs ammo even when nothing is hit.
        pool[src + 6] = 0;
        pool[src + 1]--;
        final short kind = pool[src];
        final int offset = packOffset(kind, animFlag, dirIdx);
        final int x = originX + ((offset >> 16 & 0xFFFF) - 255);
        final int y = originY + ((offset & 0xFFFF) - 255);
        // Kind 4 hits every other entity in list 4 with flag 0x1 that hasLineTo reaches from
        // the muzzle, instead of a single target.
        if (kind == 4) {
            // Moves the sweep effect in front of the muzzle: 40 pixels up for facing 0, 40 left
            // for facing 6, 10 right for 2 and 10 down for 4.
            short dir = (short) dirIdx;
            int offY = 0;
            int offX = 0;
            if (dir == 0) {
                offY -= 40;
            } else if (dir == 6) {
                offX -= 40;
            } else if (dir == 2) {
                offX += 10;
            } else if (dir == 4) {
                offY += 10;
            }
            GameLoop.playEffect((short) 5, x + offX, y + offY, dir);
            short attackerSlot = getSlotIndex(attacker);
            short[] attackerData = getSlotData(attacker);
            for (int i = 0; i < GameLoop.entityLists[4].size; i++) {
                final short other = GameLoop.entityLists[4].data[i];
                if (other != -1 && other != attacker) {
                    final short otherSlot = getSlotIndex(other);
                    final short[] otherData = getSlotData(other);
                    if ((otherData[otherSlot + 5] & 0x1) != 0) {
                        if (GameLoop.hasLineTo((short) x, (short) y, other, dir, 8)) {
                            // clampToEdge returns the hit point packed with x in the high half and
                            // y in the low half, where impact effect 0 is placed.
                            final int edge = GameLoop.clampToEdge(dir, attackerData, attackerSlot, otherData, otherSlot, other);
                            final short edgeY = (short) edge;
                            final short edgeX = (short) (edge >> 16);
                            GameLoop.playEffect((short) 0, edgeX, edgeY, 0);
                            applyDamage(other, weaponDamage[getSlotArray((short) 0)[src]]);
                            jitterPosition(other, dir, 4, 2);
                        }
                    }
                }
            }
        } else if (shotAnims[kind] == -1) {
            // Kind 2 uses its own muzzle effect (7) instead of effect 2.
            if (pool[src] == 2) {
                GameLoop.playEffect((short) 7, x, y, dirIdx);
            } else {
                GameLoop.playEffect((short) 2, x, y, dirIdx);
            }
            // With no target the shot shows only its muzzle effect and hits nothing.
            if (target != -1) {
                if (pool[src] == 2) {
                    // Kind 2 spreads five impact effects 5 pixels apart from -12 to +8 across the
                    // shot line. For facings 2 and 6 the spread runs vertically. Each effect also
                    // gets a small random offset.
                    for (int i = 0; i < 5; ++i) {
                        int px = -12 + i * 5;
                        int py = 0;
                        if (dirIdx == 2 || dirIdx == 6) {
                            py = px;
                            px = 0;
                        }
                        GameLoop.playEffect((short) 3, hitX + (px + (-4 + 2 * (GameLoop.nextRandom() % 4))),
                                hitY + (py + (-4 + 2 * (GameLoop.nextRandom() % 4))), 0);
                    }
                } else {
                    GameLoop.playEffect((short) 3, hitX + (-4 + 2 * (GameLoop.nextRandom() % 4)),
                            hitY + (-4 + 2 * (GameLoop.nextRandom() % 4)), 0);
                }
                // Damage is applied once per shot, however many impact effects were shown.
                applyDamage(target, weaponDamage[pool[src]]);
                jitterPosition(target, dirIdx, 4, 2);
            }
        } else {
            // Projectile speed is 6 along the facing, from packDirection. Kind 5 adds a jitter of
            // -2, -1, 2 or 3 (the mask 5 gives 0, 1, 4 or 5) to the sideways component. That axis
            // gets period 2, so updateEntity moves it only every second frame.
            int periodY = 0;
            int periodX = 0;
            final int packed = GameLoop.packDirection(dirIdx, 6);
            short vx = (short) (packed >> 16);
            short vy = (short) packed;
            if (pool[src] == 5) {
                final short jitter = (short) (-2 + (GameLoop.nextRandom() & 0x5));
                if (vx == 0) {
                    vx += jitter;
                    periodX = 2;
                } else {
                    vy += jitter;
                    periodY = 2;
                }
            } else if (pool[src] == 3) {
                GameLoop.playEffect((short) 4, x, y, dirIdx);
            }
            short image = shotAnims[pool[src]];
            short damage = (short) weaponDamage[pool[src]];
            // Reused records keep old values, so all 33 shorts are cleared before initEntity fills
            // the header.
            short slot = allocSlot(6);
            short[] shot = getSlotArray((short) 6);
            short handle = (short) (slot | 6 << 12);
            for (int i = 0; i < 33; i++) {
                shot[slot + i] = 0;
            }
            initEntity(shot, slot, handle, (short) 0, (short) 0, (short) x, (short) y, image);
            // The hitbox is a quarter of the animation's size on each axis: a 16 by 8 sprite
            // collides as 4 by 2.
            setWidth(shot, slot, (short) (getSpriteWidth(shot, slot) / 4));
            setHeight(shot, slot, (short) (getSpriteHeight(shot, slot) / 4));
            // Projectile fields: [26] attacker, which canInteractSelf uses so a shot never hits
            // whoever fired it; [24..25] velocity; [27] damage; [28] age; [29..30] per-axis frame
            // counters; [31..32] per-axis periods. A period of 0 moves that axis every frame.
            shot[slot + 26] = attacker;
            shot[slot + 24] = vx;
            shot[slot + 25] = vy;
            shot[slot + 27] = damage;
            shot[slot + 28] = 0;
            shot[slot + 29] = 0;
            shot[slot + 30] = 0;
            shot[slot + 31] = (short) periodX;
            shot[slot + 32] = (short) periodY;
            GameLoop.putOnLists(handle);
        }
        return true;
    }

    /**
     * Wall record of 4 shorts in pool 5: x, y, imageId << 4 (the wall's base in imageCache) and
     * flags. drawWall reads flags bits 0-1 as orientation, bit 3 as always visible, and flags >> 2
     * as the side compared against 0 and 1.
     */
    static short createWall(short type, short imageId, short x, short y, short length, short flags) {
        short slot = allocSlot(5);
        initWall(getSlotArray((short) 5), slot, imageId, x, y, flags);
        return (short) (slot | 5 << 12);
    }

    /**
     * Doors use this same four-field prefix, which lets drawWall draw them too.
     */
    private static void initWall(final short[] data, final short slot, final short imageId, final short x,
            final short y, final short flags) {
        data[slot] = x;
        data[slot + 1] = y;
        data[slot + 2] = (short) (imageId << 4);
        data[slot + 3] = flags;
    }

    /**
     * The table must cover the largest distance from a screen edge past the centre on either axis.
     * Entry 0 is skipped because 32768 / 0 would throw. Each entry is a 1/i ratio scaled by 32768:
     * i = 64 gives 512.
     */
    static void initReciprocals() {
        int max = GameLoop.screenW + GameLoop.centerX;
        if (GameLoop.screenH + GameLoop.centerY > max) {
            max = GameLoop.screenH + GameLoop.centerY;
        }
        reciprocalTable = new int[max];
        for (int i = 1; i < max; ++i) {
            reciprocalTable[i] = 32768 / i;
        }
    }

    /**
     * Wall types map to three sizes: 72, 144, or 36 for every type not listed.
     */
    private static int getWallSize(final int type) {
        if (type == 0 || type == 3 || type == 6 || type == 8 || type == 9 || type == 15) {
            return 72;
        }
        if (type == 1 || type == 4 || type == 5 || type == 7 || type == 10 || type == 13 || type == 14) {
            return 144;
        }
        return 36;
    }

    /**
     * Trims each wall size to the length a door travels and the wall slices use: 36 gives 31, 72
     * gives 64 and 144 gives 128.
     */
    static int getHalfSize(final int type) {
        final int size = getWallSize(type);
        if (size <= 36) {
            return size - 5;
        }
        if (size <= 72) {
            return size - 8;
        }
        return size - 16;
    }

    /**
     * Builds the path with a two-digit type, e.g. type 7 reads "/w07.img" and type 12 reads
     * "/w12.img". Images are cut once per type; a cached first slice returns early.
     */
    static void loadWallImages(final int type) {
        String prefix = "/w";
        if (type < 10) {
            prefix = prefix + "0";
        }
        final String path = prefix + type + ".img";
        final int size = getWallSize(type);
        final int base = type << 4;
        if (imageCache[base] != null) {
            return;
        }
        // An IOException leaves the cache empty, so a later call tries the load again.
        try {
            final DataInputStream dis = new DataInputStream(FearItself2.instance.getClass().getResourceAsStream(path));
            GameLoop.readWallImage(dis);
            dis.close();
        } catch (IOException ex) {
            return;
        }
        // Cuts eight slices per orientation. Slice i starts at column i << 1, and its width sx and
        // row shrink with i on a scale set by the wall size. For size 72, slice 0 is 66 wide in
        // row 3 and slice 2 is 68 wide in row 2. The last argument, 0 or 4, gives the horizontal
        // set at base + i and the vertical set at base + i + 8.
        for (int i = 0; i < 8; ++i) {
            final int step = i << 1;
            int sx;
            int row;
            if (size <= 36) {
                sx = size + (i / 2 + 2 - i % 4 / 2 - 4);
                row = (7 - i) / 4;
            } else if (size <= 72) {
                sx = size + (i + 2 - i % 2 - 8);
                row = (7 - i) / 2;
            } else {
                sx = size + ((i << 1) + 2 - 16);
                row = 7 - i;
            }
            imageCache[base + i] = GameLoop.cutWallSlice(row, step, sx, 2, 0);
            imageCache[base + i + 8] = GameLoop.cutWallSlice(row, step, sx, 2, 4);
        }
        // Runs only after both sets are cut, because every cutWallSlice call reads the image that
        // readWallImage loaded.
        GameLoop.clearWallImage();
    }

    // Draws a wall strip as a perspective-skewed stack of cached slices.
    private static void drawWall(final short[] sprite, final short slot, final Graphics g, final int xOff,
            final int yOff) {
        // Culls the wall when its side faces away from the screen centre, unless bit 3 of the
        // flags forces it to draw. A vertical wall swaps x and y and uses the second slice set, so
        // the loop below handles both orientations as horizontal.
        int imageBase = sprite[slot + 2];
        int x = sprite[slot] + xOff;
        int y = sprite[slot + 1] + yOff;
        final int side = sprite[slot + 3] >> 2;
        final int orientation = sprite[slot + 3] & 0x3;
        final int alwaysVisible = ((sprite[slot + 3] & 0x8) != 0) ? 1 : 0;
        int clipMin;
        int clipMax;
        int drawMax;
        if (orientation == 0) {
            if (y < GameLoop.centerY) {
                if (side == 0 && alwaysVisible == 0) {
                    return;
                }
            } else if (side == 1 && alwaysVisible == 0) {
                return;
            }
            clipMin = GameLoop.centerX;
            clipMax = GameLoop.centerY;
            drawMax = GameLoop.screenH;
        } else {
            if (x < GameLoop.centerX && alwaysVisible == 0) {
                if (side == 0) {
                    return;
                }
            } else if (side == 1 && alwaysVisible == 0) {
                return;
            }
            clipMin = GameLoop.centerY;
            clipMax = GameLoop.centerX;
            drawMax = GameLoop.screenW;
            final int swap = x;
            x = y;
            y = swap;
            imageBase += 8;
        }
        // A wall lying exactly on the centre line would divide by zero, so nothing is drawn.
        if (clipMax - y != 0) {
            int accum = 0;
            int step = 0;
            int yStep = -2;
            final int size = getHalfSize(imageBase >> 4);
            int inverse;
            // The ratio 32768 / distance to the centre line sets how fast the loop moves through
            // the eight slices. For a distance of 60 it is 546, so the slice index goes 0, 2, 4, 6
            // and then stops at 8 after four rows. At a distance of 200 it is 163, which draws
            // about a dozen rows. yStep is -2 before the centre line and +2 after it, so rows
            // always move away from the centre.
            if ((inverse = 32768 / (clipMax - y)) < 0) {
                inverse = -inverse;
                yStep = 2;
            }
            final int halfSize = size >> 1;
            for (; step < 8; step = (accum += inverse) >> 8) {
                // Each row is shifted toward the centre in proportion to the wall's distance from
                // it and to the slice index, giving the perspective lean. The divisor grows with
                // wall size so larger walls lean the same overall amount.
                final int depth = (clipMin - (x + halfSize)) << 8;
                int shift;
                if (size <= 36) {
                    shift = -(step >> 2) - (step * (depth >> 4) >> 2 >> 8);
                } else if (size <= 72) {
                    shift = -(step >> 1) - (step * (depth >> 5) >> 1 >> 8);
                } else {
                    shift = -step - (step * (depth >> 6) >> 8);
                }
                final int drawX = shift + x;
                if (orientation == 0) {
                    // Drawing stops at the first row that leaves the screen or whose slice is
                    // missing, so an unloaded wall type draws nothing.
                    if (y < 0 || y >= drawMax || imageCache[imageBase + step] == null) {
                        return;
                    }
                    g.drawImage(imageCache[imageBase + step], drawX, y, 0);
                } else {
                    if (y < 0 || y >= drawMax || imageCache[imageBase + step] == null) {
                        return;
                    }
                    g.drawImage(imageCache[imageBase + step], y, drawX, 0);
                }
                y += yStep;
            }
        }
    }

    /**
     * Switch record of 31 shorts in pool 9 with flags 8. Fields: [24] phase, [25] lifetime,
     * [26..29] event ids (-1 for none) and [30] = 1. Field 30 makes onContact and updateEntity
     * show frames 1 and 0 and queue events 26 and 27. With any other value they queue events 28
     * and 29 instead.
     */
    static short createSwitch(final short x, final short y, final short width, final short height,
            final short kind, final int lifetime) {
        final short slot = allocSlot(9);
        final short[] array = getSlotArray((short) 9);
        final short packed = (short) (slot | 9 << 12);
        // switchAnims[kind] gives the animation, so kind is 0 or 1. Kind 0 maps to -1, so its
        // size comes from width and height.
        initEntity(array, slot, packed, (short) 0, (short) 8, x, y, (short) switchAnims[kind]);
        array[slot + 25] = (short) lifetime;
        array[slot + 24] = 0;
        array[slot + 26] = -1;
        array[slot + 27] = -1;
        array[slot + 28] = -1;
        array[slot + 29] = -1;
        array[slot + 30] = 1;
        if (switchAnims[kind] == -1) {
            setWidth(array, slot, width);
            setHeight(array, slot, height);
        }
        return packed;
    }

    /**
     * Movement is stored biased by 127 in one byte per axis of field 3, so a frame's accumulated
     * move must stay within -127..128 or it wraps.
     */
    private static void adjustMove(final short[] pool, final short slot, final int dx, final int dy) {
        setMoveX(pool, slot, (short) (getMoveX(pool, slot) + dx));
        setMoveY(pool, slot, (short) (getMoveY(pool, slot) + dy));
    }

    /**
     * Works for any entity type because the pool comes from the handle's type bits.
     */
    static void adjustEntity(final short handle, final int dx, final int dy) {
        final short[] pool = getSlotArray(getSlotType(handle));
        adjustMove(pool, getSlotIndex(handle), dx, dy);
    }

    /**
     * Runs each frame for types 4 and 7 and for soldiers after they step. It reads the contact
     * bits left by tryHitTarget: 0x2000 from box kind 52, 0x800 from kind 51 and 0x1000 from kinds
     * 1..49.
     */
    private static void updateSprite(final short handle) {
        final short[] pool = getSlotData(handle);
        final short slot = getSlotIndex(handle);
        final short frozen = pool[slot + 5];
        if (handle == playerId) {
            // Bit 0x2000 on the player plays effect 10 near the sprite's top-left on every third
            // such frame (counter values 1, 2, 3 and then reset).
            if ((frozen & 0x2000) != 0 && ++hitCounter > 2) {
                hitCounter = 0;
                GameLoop.playEffect((short) 10,
                        pool[slot] - (getSpriteWidth(pool, slot) >> 1) + (-3 + 2 * (GameLoop.nextRandom() % 3)),
                        pool[slot + 1] - (getSpriteHeight(pool, slot) >> 1) + (-3 + 2 * (GameLoop.nextRandom() % 3)), 0);
            }
            // Touching a kind 1..49 box without a kind-51 box in the same frame starts the exit
            // state 0x200000. The player's flags are cleared, so it stops colliding. States
            // 0x400000 and 0x800000 are not interrupted.
            if ((frozen & 0x800) == 0 && (frozen & 0x1000) != 0 && (playerState & 0xC00000) == 0) {
                playerState = 2097152;
                getSlotData(playerId)[getSlotIndex(playerId) + 5] = 0;
            }
        } else if ((frozen & 0x800) == 0 && (frozen & 0x1000) != 0) {
            adjustMove(pool, slot, -getMoveX(pool, slot), -getMoveY(pool, slot));
        }
        // The three contact bits are cleared so the next frame only reports new contacts.
        pool[slot + 5] &= ~0x3800;
    }

    /**
     * Only the player's contacts lock a target, and only an entity with flag 0x400 but not 0x8. A
     * contact during a charge keeps chargeFrames counting; otherwise the charge starts from zero.
     */
    private static void setLockedTarget(final short attacker, final short target) {
        if (target == -1) {
            return;
        }
        final short[] tgtData = getSlotData(target);
        final short slot = getSlotIndex(target);
        if (playerId == attacker && (tgtData[slot + 5] & 0x400) != 0 && (tgtData[slot + 5] & 0x8) == 0) {
            lockedTarget = target;
            if (!chargingAttack) {
                chargeFrames = 0;
            }
            chargingAttack = true;
        }
    }

    /**
     * Tests mover A against box B, whose field 3 (its kind) acts as a tile code and whose field 2
     * holds its flags. It returns 2 when the contact counts as a hit and 0 otherwise. Kind 50 is
     * ignored outright; doors switch their box to this kind while open.
     */
    public static short tryHitTarget(final short[] dA, final short idx1, final short handle1, final short[] dB,
            final short idx2, final short handle2) {
        final short tile = dB[idx2 + 3];
        if (tile == 50) {
            return 0;
        }
        // Shots pass through boxes with bit 0x8 in field 2, which createBox gives to every box
        // of non-zero kind.
        if (dA == entitySlots[6].data && (dB[idx2 + 2] & 0x8) != 0) {
            return 0;
        }
        if (GameLoop.canInteract(dA, idx1, dB, idx2)) {
            // A pickup and a solid box (flag bit 0x1) are pushed apart by separateSprites, in
            // either argument order.
            if (dB == getSlotArray((short) 2) && (dB[idx2 + 2] & 0x1) != 0 && dA == getSlotArray((short) 7)
                    && isPickup(handle1)
                    || dA == getSlotArray((short) 2) && (dA[idx1 + 2] & 0x1) != 0 && dB == getSlotArray((short) 7)
                            && isPickup(handle2)) {
                GameLoop.separateSprites(dA, idx1, handle1, dB, idx2, handle2);
            }
            // Kinds 52 and 51 only set a contact bit for updateSprite and never block.
            if (tile == 52) {
                dA[idx1 + 5] |= 0x2000;
                return 0;
            }
            if (tile == 51) {
                dA[idx1 + 5] |= 0x800;
                return 0;
            }
            // Kinds 1..49 set bit 0x1000. For the player, kind 7 sets pendingTarget to 5 and kind
            // 1 sets it to -1, with no blocking. Other movers are blocked and flagged 0x4000
            // unless a kind-51 box already set 0x800 this frame.
            if (tile >= 1 && tile <= 49) {
                dA[idx1 + 5] |= 0x1000;
                if (handle1 == playerId) {
                    if (tile >= 2 && tile <= 49) {
                        pendingTarget = (short) (tile - 2);
                    } else {
                        pendingTarget = -1;
                    }
                    return 0;
                }
                if ((dA[idx1 + 5] & 0x800) == 0) {
                    adjustMove(dA, idx1, -getMoveX(dA, idx1), -getMoveY(dA, idx1));
                    dA[idx1 + 5] |= 0x4000;
                    return 2;
                }
                return 0;
            }
            // Kind 0 blocks everything, and any other kind except 51 blocks everything but the
            // player. A kind-51 contact earlier in the frame (bit 0x800) cancels the block.
            if ((dB[idx2 + 3] == 0 || handle1 != playerId && dB[idx2 + 3] != 51) && (dA[idx1 + 5] & 0x800) == 0) {
                adjustMove(dA, idx1, -getMoveX(dA, idx1), -getMoveY(dA, idx1));
                dA[idx1 + 5] |= 0x4000;
            }
            return 2;
        }
        return 0;
    }

    /**
     * Tests A against B for a frame and returns 2 when A's move was blocked, 0 otherwise. A must
     * be solid (0x1) and have neither 0x8 nor 0x4. Two entities that both have 0x80 ignore each
     * other.
     */
    public static short resolveCollision(final short[] dA, final short idx1, final short handle1, final short[] dB,
            final short idx2, final short handle2) {
        if ((dA[idx1 + 5] & 0x8) == 0 && (dA[idx1 + 5] & 0x4) == 0 && (dA[idx1 + 5] & 0x1) != 0) {
            if ((dA[idx1 + 5] & 0x80) != 0 && (dB[idx2 + 5] & 0x80) != 0) {
                return 0;
            }
            // A B with flag 0x4, such as a platform, never blocks. If the player stands on it, the
            // player is carried by the platform's move, and bit 0x800 makes that happen once per
            // frame.
            if ((dB[idx2 + 5] & 0x4) != 0) {
                if (handle1 == playerId && GameLoop.overlapsBox(dB, idx2, dA, idx1) && (dA[idx1 + 5] & 0x800) == 0) {
                    adjustMove(dA, idx1, getMoveX(dB, idx2), getMoveY(dB, idx2));
                    dA[idx1 + 5] |= 0x800;
                }
                return 0;
            }
            // Projectiles in pool 6 on either side only react to entities that canInteractSelf
            // accepts, which excludes the shooter.
            if ((dA != entitySlots[6].data || canInteractSelf(dA, idx1, dB, idx2, handle2))
                    && (dB != entitySlots[6].data || canInteractSelf(dB, idx2, dA, idx1, handle1))) {
                if (GameLoop.overlapsBox(dA, idx1, dB, idx2)
                        && ((dB[idx2 + 5] & 0x1) == 0 || (dA[idx1 + 5] & 0x1) == 0
                                || !GameLoop.separateSprites(dA, idx1, handle1, dB, idx2, handle2))) {
                    // If neither has 0x100 and the other is solid (0x1), the move is blocked.
                    // Otherwise both get contact callbacks through onContact, with no
                    // blocking.
                    if ((dA[idx1 + 5] & 0x100) == 0 && (dB[idx2 + 5] & 0x100) == 0) {
                        if ((dB[idx2 + 5] & 0x1) != 0) {
                            // Bit 0x4000 marks an entity already pushed back this frame. When one
                            // side has it, the other side is the one moved back, so two blocked
                            // movers don't both stop.
                            if ((dB[idx2 + 5] & 0x4000) != 0) {
                                adjustEntity(handle1, -getMoveXOf(handle1), -getMoveYOf(handle1));
                                dA[idx1 + 5] |= 0x4000;
                            } else if ((dA[idx1 + 5] & 0x4000) != 0) {
                                adjustEntity(handle2, -getMoveXOf(handle2), -getMoveYOf(handle2));
                                dB[idx2 + 5] |= 0x4000;
                            } else {
                                if (handle1 == playerId) {
                                    boolean burstHit;
                                    // During a charge longer than 7 frames the player's first four
                                    // blocking contacts are burst hits. The fifth resets the
                                    // charge and the player's frame. A burst hit on a pushable B
                                    // (0x2) moves B by the player's move instead of stopping the
                                    // player, then resolves B against list 4 so it cannot be
                                    // pushed into others.
                                    if (chargingAttack && chargeFrames > 7) {
                                        if (++burstCount <= 4) {
                                            burstHit = true;
                                        } else {
                                            setFrame(playerId, (short) 0);
                                            chargeFrames = 0;
                                            burstCount = 0;
                                            burstHit = false;
                                        }
                                    } else {
                                        burstHit = false;
                                    }
                                    if (burstHit && (dB[idx2 + 5] & 0x2) != 0) {
                                        adjustEntity(handle2, getMoveXOf(handle1), getMoveYOf(handle1));
                                        GameLoop.resolveCollisions(handle2, GameLoop.entityLists[4]);
                                        return 2;
                                    }
                                }
                                adjustEntity(handle1, -getMoveXOf(handle1), -getMoveYOf(handle1));
                            }
                            return 2;
                        }
                        onContact(handle1, handle2, 0);
                        onContact(handle2, handle1, 0);
                    } else {
                        onContact(handle1, handle2, 0);
                        onContact(handle2, handle1, 0);
                    }
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * Entities record up to four list memberships: list values in fields 6..9 and the matching
     * attachment handles from addToList in fields 10..13. slotIdx -1 is a no-op.
     */
    static void takeOffList(final short handle, final short slotIdx) {
        final short slot = getSlotIndex(handle);
        final short[] pool = getSlotData(handle);
        if (slotIdx == -1) {
            return;
        }
        boolean another = false;
        // When another field holds the same list value, the two share one attachment, so removing
        // it would detach both. Only the fields are cleared.
        for (int i = 0; i < 4; ++i) {
            if (i != slotIdx && pool[slot + 6 + i] == pool[slot + 6 + slotIdx]) {
                another = true;
                break;
            }
        }
        if (!another) {
            GameLoop.removeFromList(pool[slot + 6 + slotIdx], pool[slot + 10 + slotIdx]);
        }
        pool[slot + 10 + slotIdx] = -1;
        pool[slot + 6 + slotIdx] = -1;
    }

    static void putOnList(final short handle, final short slotIdx, final short value) {
        final short type = getSlotType(handle);
        final short slot = getSlotIndex(handle);
        final short[] pool = getSlotArray(type);
        // Types 1, 2, 3, 5 and 11 attach without recording anything, so takeOffList and
        // releaseAllSlots never detach them. Of the remaining types below 4 only type 0 gets past
        // this, and it stores the value in field 2.
        if (type == 3 || type == 1 || type == 2 || type == 5 || type == 11) {
            GameLoop.addToList(value, handle);
            return;
        }
        if (isPlayerSlot(type)) {
            pool[slot + 2] = value;
            GameLoop.addToList(value, handle);
            return;
        }
        pool[slot + 6 + slotIdx] = value;
        // A value already held in another field reuses that field's attachment handle instead of
        // attaching twice, matching the shared-removal rule in takeOffList.
        boolean another = false;
        short j;
        for (j = 0; j < 4; ++j) {
            if (j != slotIdx && pool[slot + 6 + j] == value) {
                another = true;
                break;
            }
        }
        if (!another) {
            pool[slot + 10 + slotIdx] = GameLoop.addToList(value, handle);
        } else {
            pool[slot + 10 + slotIdx] = pool[slot + 10 + j];
        }
    }

    /**
     * Fills the 24-short header shared by types 4 and 6..10: [0..1] position, [2] packed size, [3]
     * packed move, [5] flags, [6..13] list memberships, [14..17] -1, [18] animation, [19] frame
     * timer, [20] frame/facing/phase, [21] delay/count/team, [22] health and [23] event id.
     */
    private static void initEntity(final short[] data, final short slot, final short handle, final short team,
            final short flags, final short x, final short y, final short anim) {
        data[slot] = x;
        data[slot + 1] = y;
        data[slot + 2] = 0;
        setWidth(data, slot, (short) 0);
        setHeight(data, slot, (short) 0);
        data[slot + 3] = 0;
        setMoveX(data, slot, (short) 0);
        setMoveY(data, slot, (short) 0);
        data[slot + 5] = flags;
        data[slot + 4] = 0;
        for (int i = 0; i < 4; ++i) {
            data[slot + 6 + i] = -1;
            data[slot + 10 + i] = -1;
        }
        data[slot + 17] = 0;
        for (int i = 0; i < 4; ++i) {
            data[slot + 14 + i] = -1;
        }
        // team + 1 goes into the top two bits, so team must be -1..2. Team 0 is stored as 1 << 14,
        // and getTeam subtracts 1 again.
        data[slot + 21] = (short) (data[slot + 21] & 0x3FFF | team + 1 << 14);
        // Size is taken from the animation before resetAnimation runs. With anim -1 the width and
        // height stay 0, and the creator must set them.
        applyAnimSize(handle, anim);
        setFacingBits(data, slot, (short) 0);
        setFrameCount(data, slot, (short) 0);
        resetAnimation(handle, anim);
        data[slot + 22] = 0;
        data[slot + 23] = -1;
    }

    /**
     * Sprite record of type 4 with only the 24-short header.
     */
    static short createSprite(final short team, final short flags, final short x, final short y, final short anim) {
        final short slot = allocSlot(4);
        final short packed = (short) (slot | 4 << 12);
        initEntity(getSlotArray((short) 4), slot, packed, team, flags, x, y, anim);
        return packed;
    }

    /**
     * Reads a little-endian 32-bit length and then that many little-endian 16-bit values: bytes 03
     * 00 00 00 give three shorts. A stream already at its end gives length -1, whose allocation
     * throws. Every exception returns null.
     */
    private static short[] readShortArray(final InputStream in) {
        try {
            final int length = in.read() | (in.read() << 8 & 0xFF00) | (in.read() << 16 & 0xFF0000)
                    | (in.read() << 24 & 0xFF000000);
            final short[] array = new short[length];
            for (int i = 0; i < length; ++i) {
                array[i] = (short) in.read();
                array[i] |= in.read() << 8 & 0xFF00;
            }
            return array;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The three arrays must appear in this order, and animation lookups need frameTable and
     * spriteTable before any entity is created.
     */
    static void loadTables(final InputStream in) {
        spriteTable = readShortArray(in);
        frameTable = readShortArray(in);
        imageIndexTable = readShortArray(in);
    }

    static void loadLevelTables(final InputStream in) {
        // The first array in the level data is read and discarded to reach the two kept here.
        readShortArray(in);
        levelTableA = readShortArray(in);
        levelTableB = readShortArray(in);
    }

    /**
     * Clears the frame and timer first, so the animation restarts from frame 0 even when it is
     * already the current one.
     */
    private static void resetAnimation(final short handle, final short anim) {
        final short[] pool = getSlotArray(getSlotType(handle));
        final short slot = getSlotIndex(handle);
        pool[slot + 19] = 0;
        setFrameBits(pool, slot, (short) 0);
        setAnimation(handle, anim);
    }

    /**
     * Keeps the frame and timer when the animation is unchanged, so per-frame calls such as
     * setPlayerAnim don't restart it. Every call sets the phase to 1 (playing forward). The delay
     * from frameTable[anim + 1] replaces only the low byte of field 21.
     */
    private static void setAnimation(final short handle, final short anim) {
        final short[] pool = getSlotArray(getSlotType(handle));
        final short slot = getSlotIndex(handle);
        if (pool[slot + 18] != anim) {
            pool[slot + 19] = 0;
            setFrameBits(pool, slot, (short) 0);
        }
        setPhase(pool, slot, (short) 1);
        pool[slot + 18] = anim;
        if (anim == -1) {
            return;
        }
        setFrameCount(pool, slot, getAnimLength(anim));
        final short delay = frameTable[anim + 1];
        pool[slot + 21] = (short) (pool[slot + 21] & 0xFF00 | delay & 0xFF);
    }

    private static void applyAnimSize(final short handle, final short anim) {
        final short[] pool = getSlotArray(getSlotType(handle));
        final short slot = getSlotIndex(handle);
        if (anim == -1) {
            return;
        }
        // Width in the high byte and height in the low byte, 0..255 each.
        final short size = frameTable[anim + 2];
        setWidth(pool, slot, (short) (size >> 8 & 0xFF));
        setHeight(pool, slot, (short) (size & 0xFF));
    }

    /**
     * Animations in [spriteTable[108], spriteTable[112]) report 20 fewer frames: a stored count of
     * 26 gives 6.
     */
    static short getAnimLength(final short anim) {
        if (anim == -1) {
            return 0;
        }
        if (anim >= spriteTable[108] && anim < spriteTable[112]) {
            return (short) ((frameTable[anim] & 0xFF) - 20);
        }
        return (short) (frameTable[anim] & 0xFF);
    }

    private static void setFacing(final short handle, final short facing) {
        setFacingBits(getSlotArray(getSlotType(handle)), getSlotIndex(handle), facing);
    }

    /**
     * Also resets the frame timer, so the new frame stays up for its full delay.
     */
    private static void setFrame(final short handle, final short frame) {
        final short[] pool = getSlotArray(getSlotType(handle));
        final short slot = getSlotIndex(handle);
        setFrameBits(pool, slot, frame);
        pool[slot + 19] = 0;
    }

    private static void drawWithOffset(final short handle, final Graphics g, final int xOff, final int yOff) {
        final short[] pool = getSlotArray(getSlotType(handle));
        final short slot = getSlotIndex(handle);
        // Draws the entity's current animation frame at its position plus the given offset.
        drawSpriteAt(g, xOff, yOff, pool[slot], pool[slot + 1], pool[slot + 18], getFrame(pool, slot));
    }

    /**
     * frame is an animation id and dir is a frame index within it. Frame n uses the image index at
     * frameTable[frame + 3 + 2n] and the packed offset after it.
     */
    public static final void drawSpriteAt(final Graphics g, final int px, final int py, final int ox, final int oy,
            final short frame, final int dir) {
        if (frame == -1) {
            return;
        }
        final short imgIdx = frameTable[frame + 3 + (short) (dir << 1)];
        int offsets = frameTable[frame + 3 + (dir << 1) + 1];
        // The stored offset is biased by 32767 and each byte then has 127 subtracted, giving
        // signed x and y offsets.
        offsets += 32767;
        final int relX = (offsets >> 8 & 0xFF) - 127;
        final int relY = (offsets & 0xFF) - 127;
        final int drawX = px + ox + relX;
        final int drawY = py + oy + relY;
        final int renderX = -(imageIndexTable[imgIdx + 1] >> 8 & 0xFF);
        final int renderY = -(imageIndexTable[imgIdx + 1] & 0xFF);
        final int width = imageIndexTable[imgIdx + 2] >> 8 & 0xFF;
        final int height = imageIndexTable[imgIdx + 2] & 0xFF;
        final short tile = imageIndexTable[imgIdx];
        // Skipped when it lies wholly outside the canvas.
        if (drawX + width < 0 || drawY + height < 0 || drawX > GameLoop.canvasW || drawY > GameLoop.canvasH) {
            return;
        }
        // The clip is the image's own size, and the sheet is drawn shifted by the negative render
        // offset, so only this image's region of the shared tile sheet lands inside the clip.
        g.setClip(drawX, drawY, width, height);
        g.drawImage(GameLoop.getTileImage(tile), drawX + renderX, drawY + renderY, 0);
    }

    public static boolean isAnimDone(final short id) {
        final short[] pool = getSlotData(id);
        // True when the animation phase is 0, i.e. a non-looping animation has run out.
        return getAnimPhase(pool, getSlotIndex(id)) == 0;
    }

    /**
     * Only runs while the phase is 1 (forward) or 2 (backward) and the delay is non-zero, so delay
     * 0 freezes the frame. With delay 3 the frame first changes on the 4th call and then every 3rd
     * call.
     */
    private static void advanceAnimation(final short handle) {
        final short[] pool = getSlotArray(getSlotType(handle));
        final short slot = getSlotIndex(handle);
        final short animId = pool[slot + 18];
        if (animId == -1) {
            return;
        }
        short phase = (short) getAnimPhase(pool, slot);
        short frame = (short) getFrame(pool, slot);
        if (phase == 0) {
            return;
        }
        if (getFrameDelay(pool, slot) == 0) {
            return;
        }
        if (pool[slot + 19] >= getFrameDelay(pool, slot)) {
            pool[slot + 19] = 0;
            if (phase == 2) {
                --frame;
            } else {
                ++frame;
            }
            // Stepping past the last frame forward, or before frame 0 backward, ends the run. With
            // loop bit 0x200 in frameTable[anim] it restarts at frame 0 going forward.
            if ((frame > getFrameCount(pool, slot) - 1 && phase == 1) || (frame < 0 && phase == 2)) {
                if ((frameTable[animId] & 0x200) != 0) {
                    frame = 0;
                    phase = 1;
                } else {
                    // A non-looping animation stops in phase 0, which isAnimDone and the state
                    // machines read as "finished".
                    phase = 0;
                    // A forward run that ends stays on its last frame.
                    if (frame > 0) {
                        frame = (short) (getFrameCount(pool, slot) - 1);
                    }
                }
            }
        }
        pool[slot + 19]++;
        setPhase(pool, slot, phase);
        setFrameBits(pool, slot, frame);
    }

    /**
     * Field 22 can go negative; callers check for a value of 0 or less.
     */
    private static void reduceHealth(final short handle, final int dmg) {
        final short[] pool = getSlotData(handle);
        final short slot = getSlotIndex(handle);
        // Every entity loses field 22; damage to the player also drains armour and playerHealth.
        pool[slot + 22] -= dmg;
        if (handle == playerId) {
            damagePlayer(dmg);
        }
    }

    /**
     * Object record of 27 shorts in pool 7. Type ids below 9 (as stored) are pickups, and the rest
     * are solid objects. Field 26 keeps linkId; onContact marks a collected pickup done only when
     * it is 0. flag false clears field 5, which leaves the object without collision flags.
     */
    static short createObject(final short id, final short x, final short y, final boolean destructible, final boolean patrol,
            final boolean flag, final short dropId, final short idx1, final int linkId) {
        final short slot = allocSlot(7);
        final short[] array = getSlotArray((short) 7);
        final short packed = (short) (slot | 7 << 12);
        // linkId is written before initEntity. initEntity does not touch fields 24..26, so it
        // survives.
        array[slot + 26] = (short) linkId;
        initEntity(array, slot, packed, (short) 0, (short) 257, x, y, (short) 1766);
        setTypeBits(array, slot, id);
        if (patrol) {
            setMode(array, slot, (short) 1);
        } else {
            setMode(array, slot, (short) 0);
        }
        // Field 25 holds dropId + 1 in the low byte (getDropId subtracts 1), the destructible
        // bit 8 and the mode bit 9. Field 24 holds the type id in the high byte and idx1 in the
        // low byte.
        array[slot + 25] = (short) (dropId + 1 & 0xFF | array[slot + 25] & 0x300);
        array[slot + 24] = (short) (array[slot + 24] & 0xFF00 | idx1 & 0xFF);
        if (id >= 9) {
            // Type ids 9 and up take their animation from objectAnims[id - 9]; ids 11 and up
            // are stored as id - 2.
            final short frm = objectAnims[id - 9];
            resetAnimation(packed, frm);
            applyAnimSize(packed, frm);
            if (id >= 11) {
                setStateBits(array, slot, (short) 1);
                setTypeBits(array, slot, (short) (id + 9 - 11));
            } else {
                setStateBits(array, slot, (short) 0);
                setTypeBits(array, slot, id);
            }
            // destructible overrides the state bit chosen just above.
            if (destructible) {
                setStateBits(array, slot, (short) 1);
            } else {
                setStateBits(array, slot, (short) 0);
            }
        } else {
            setStateBits(array, slot, (short) 0);
            setTypeBits(array, slot, id);
            resetAnimation(packed, (short) 1766);
            applyAnimSize(packed, (short) 1766);
            // Pickups show a frame of animation 1766 chosen by type id, skipping frame 4: id 3
            // shows frame 3 and id 5 shows frame 6.
            short frame = id;
            if (id >= 4) {
                frame++;
            }
            setFrame(packed, frame);
        }
        // Type ids 9 and up get collision flags and their health from objectHealth[id - 9].
        // patrol also makes them pushable and nudgeable (0x42).
        if (!isPickup(packed)) {
            // Flags 1057 are 0x400 | 0x20 | 0x1. 0x1 makes the object solid, 0x20 lets projectiles
            // hit it in onContact, and 0x400 lets the player's charge lock onto it in
            // setLockedTarget.
            array[slot + 5] = 1057;
            if (patrol) {
                array[slot + 5] |= 0x42;
            } else {
                array[slot + 5] &= ~2;
            }
            array[slot + 22] = (short) objectHealth[id - 9];
        }
        if (!flag) {
            array[slot + 5] = 0;
        }
        return packed;
    }

    private static boolean isPickup(final short handle) {
        final short[] pool = getSlotArray((short) 7);
        return getTypeBits(pool, getSlotIndex(handle)) < 9;
    }

    /**
     * Soldier record of 52 shorts in pool 8 with flags 227 (0x80 | 0x40 | 0x20 | 0x2 | 0x1).
     * Fields: [24] animation group, [25] action, [26] defIdx, [27] weapon, [28] hit flag, [29]
     * animation state, [32] waypoint cursor, [33..40] waypoints and destination, [41] waypoint
     * count × 2, [42] weapon or part sprite, [43] second weapon, [44] AI mode, [45] packed move
     * axis and ticks, [46..47] sidestep point, [49] stuck counter, [50] last packed centre, [51]
     * approach direction.
     */
    static short createSoldier(final short defIdx, final short weapon, final short x, final short y) {
        final short slot = allocSlot(8);
        final short[] array = getSlotArray((short) 8);
        final short packed = (short) (slot | 8 << 12);
        initEntity(array, slot, packed, (short) 0, (short) 227, x, y, (short) -1);
        array[slot + 26] = defIdx;
        // Field 22 (health) is soldierHealth[defIdx] scaled by 1 + saveData[1]; e.g. 6 becomes 12
        // when saveData[1] is 1.
        array[slot + 22] = (short) (soldierHealth[defIdx] * (1 + GameLoop.saveData[1]));
        array[slot + 27] = createWeapon(weapon);
        // Field 3 of the weapon is its unlimited flag, so soldiers never run out of spare
        // magazines.
        getSlotData(array[slot + 27])[getSlotIndex(array[slot + 27]) + 3] = 1;
        final short weaponSprite = createSprite((short) 0, (short) 0, (short) 0, (short) 0, (short) 632);
        array[slot + 42] = weaponSprite;
        // defIdx 3..5 use the vehicle layout with a second weapon in field 43. Others use one
        // weapon, and field 43 is -1.
        if (!isVehicle(array, slot)) {
            // defIdx 0..2 all give index 0 here, so every non-vehicle soldier starts with the
            // animation group at spriteTable[104 + facing / 2].
            final short frm = spriteTable[weaponSpriteIds[defIdx / 3 << 2]];
            resetAnimation(packed, frm);
            applyAnimSize(packed, frm);
            setWeaponFrame(weapon, weaponSprite, (short) getFacing(array, slot));
            array[slot + 43] = -1;
        } else {
            final short frm = spriteTable[112];
            resetAnimation(packed, frm);
            applyAnimSize(packed, frm);
            array[slot + 43] = createWeapon(weapon);
        }
        array[slot + 28] = 0;
        array[slot + 29] = 2;
        array[slot + 25] = 0;
        array[slot + 24] = 0;
        array[slot + 31] = 0;
        array[slot + 32] = 0;
        array[slot + 41] = 0;
        array[slot + 44] = 0;
        array[slot + 45] = 0;
        array[slot + 49] = 0;
        // Only the low bytes of x and y are kept. updateEntity compares the same packing of the
        // centre to notice a soldier that hasn't moved.
        array[slot + 50] = (short) ((x << 8 & 0xFF00) | (y & 0xFF));
        array[slot + 51] = 0;
        return packed;
    }

    /**
     * Soldier definitions 3, 4 and 5 are vehicles.
     */
    private static boolean isVehicle(final short[] data, final short slot) {
        return data[slot + 26] >= 3 && data[slot + 26] <= 5;
    }

    /**
     * Appends an x/y pair at field 33 + count and adds 2 to the count in field 41. Fields 33..40
     * hold four pairs, and mode 2 of the AI writes its approach destination over the first pair.
     */
    static void addWaypoint(final short id, final int x, final int y) {
        final short[] array = getSlotData(id);
        final short slot = getSlotIndex(id);
        final short count = array[slot + 41];
        array[slot + 33 + count] = (short) x;
        array[slot + 33 + count + 1] = (short) y;
        array[slot + 41] += 2;
    }

    /**
     * Appends the value 6 to list 3; updateEntity and applyDamage call it when a soldier becomes
     * alert or dies.
     */
    private static void alertNearby() {
        GameLoop.appendToList(GameLoop.entityLists[3], 6);
    }

    /**
     * Chooses the soldier's body animation for an action (0 idle, 1 walk, 2 attack) and a facing
     * 0..7, then the animation for the weapon sprite. Vehicles take spriteTable[112 + facing / 2]
     * and skip the action and weapon.
     */
    private static void setSoldierFrame(final short handle, final short action, short angle) {
        final short[] pool = getSlotData(handle);
        final short idx = getSlotIndex(handle);
        final short weaponType = pool[idx + 24];
        final short weaponSprite = pool[idx + 42];
        if (isVehicle(pool, idx)) {
            // Vehicles pick from spriteTable[112..115] by facing / 2.
            final short img = spriteTable[112 + (angle >> 1)];
            setAnimation(handle, img);
            applyAnimSize(handle, img);
            setFacing(handle, angle);
            return;
        }
        pool[idx + 25] = action;
        final short weapon = pool[idx + 27];
        final short weaponKind = getSlotData(weapon)[getSlotIndex(weapon)];
        final short flags = pool[idx + 29];
        // With field 24 at 0, action 1 and facing 4 this is spriteTable[96 + 2].
        setAnimation(handle, spriteTable[weaponSpriteIds[weaponType + action] + (angle >> 1)]);
        setFacing(handle, angle);
        // While one of the walking bits 0x380 is set, the weapon sprite uses the facing two steps
        // back, wrapping: facing 0 gives 6.
        if ((flags & 0x380) != 0 && (angle -= 2) < 0) {
            angle += 8;
        }
        setWeaponFrame(weaponKind, weaponSprite, angle);
    }

    /**
     * Weapon-sprite animation bases: 56 for kinds 0 and 1, then 60, 64, 68 and 72 for kinds 2 to
     * 5, plus facing / 2.
     */
    private static void setWeaponFrame(final short kind, final short sprite, final short angle) {
        int idx;
        if (kind == 2) {
            idx = 60;
        } else if (kind == 3) {
            idx = 64;
        } else if (kind == 4) {
            idx = 68;
        } else if (kind == 5) {
            idx = 72;
        } else {
            idx = 56;
        }
        setAnimation(sprite, spriteTable[idx + (angle >> 1)]);
        setFrame(sprite, (short) 0);
    }

    /**
     * A projectile (dA) may touch dB only if dB is not the shooter stored in the projectile's
     * field 26 and dB has 0x200, 0x80 or 0x400 or is the player. Soldiers (0x80) and solid objects
     * (0x400) qualify.
     */
    private static boolean canInteractSelf(final short[] dA, final short idx1, final short[] dB, final short idx2,
            final short handle) {
        return dA[idx1 + 26] != handle && ((dB[idx2 + 5] & 0x200) != 0 || (dB[idx2 + 5] & 0x80) != 0
                || (dB[idx2 + 5] & 0x400) != 0 || handle == playerId);
    }

    /**
     * Platform record of 39 shorts in pool 10 with flag 4, which resolveCollision uses to carry
     * the player. Fields: [24] 0 while it may move, [25] wait counter, [26] wait time, [27..34]
     * four path points, [35] current point offset, [36] step ±2, [37] 1 when patrolling, [38]
     * point count × 2.
     */
    static short createPlatform(final short x, final short y, final short animHandle, final short width,
            final short waitTime, final boolean patrol) {
        final short slot = allocSlot(10);
        final short[] array = getSlotArray((short) 10);
        final short packed = (short) (slot | 10 << 12);
        initEntity(array, slot, packed, (short) 0, (short) 4, x, y, animHandle);
        array[slot + 24] = 0;
        array[slot + 25] = 0;
        array[slot + 26] = waitTime;
        array[slot + 35] = 0;
        array[slot + 36] = 2;
        if (patrol) {
            array[slot + 37] = 1;
        } else {
            array[slot + 37] = 0;
        }
        array[slot + 38] = 0;
        for (int i = 0; i < 4; ++i) {
            array[slot + 27 + (i << 1)] = 0;
            array[slot + 27 + (i << 1) + 1] = 0;
        }
        return packed;
    }

    /**
     * The move is cleared every frame, so a platform only moves on frames that add one. Platforms
     * with field 37 at 0 never move.
     */
    static void updatePlatform(final short handle) {
        final short[] data = getSlotArray((short) 10);
        final short slot = getSlotIndex(handle);
        boolean hasTarget = false;
        final short px = data[slot];
        final short py = data[slot + 1];
        if (data[slot + 37] == 0) {
            setMoveX(data, slot, (short) 0);
            setMoveY(data, slot, (short) 0);
            return;
        }
        setMoveX(data, slot, (short) 0);
        setMoveY(data, slot, (short) 0);
        short tx = 0;
        short ty = 0;
        if (data[slot + 24] == 0) {
            short idx;
            // Heads for the current point and, within 2 pixels of it, moves the offset on by the
            // step. Going past either end waits waitTime frames, then steps back and reverses.
            // With three points the offsets run 0, 2, 4, a wait, then 4, 2, 0, a wait, then 0, 2,
            // and so on.
            if ((idx = data[slot + 35]) < data[slot + 38] && idx >= 0) {
                tx = data[slot + 27 + idx];
                ty = data[slot + 27 + idx + 1];
                hasTarget = true;
                if (Math.abs(px - tx) <= 2 && Math.abs(py - ty) <= 2) {
                    data[slot + 35] += data[slot + 36];
                    if (data[slot + 35] < data[slot + 38] && data[slot + 35] >= 0) {
                        data[slot + 25] = data[slot + 26];
                    } else {
                        data[slot + 25] = 0;
                    }
                }
            } else {
                data[slot + 25]++;
                if (data[slot + 25] >= data[slot + 26]) {
                    data[slot + 25] = 0;
                    data[slot + 35] -= data[slot + 36];
                    data[slot + 36] = (short) (-data[slot + 36]);
                }
            }
        }
        if (hasTarget) {
            int iy = 0;
            int ix = 0;
            // Moves 2 pixels per axis per frame toward the point, and stops on an axis once within
            // 2 pixels of it.
            if (Math.abs(px - tx) > 2) {
                if (px < tx) {
                    ix = 2;
                } else if (px > tx) {
                    ix = -2;
                }
            }
            if (Math.abs(py - ty) > 2) {
                if (py < ty) {
                    iy = 2;
                } else if (py > ty) {
                    iy = -2;
                }
            }
            adjustEntity(handle, ix, iy);
        }
    }

    /**
     * Works like addWaypoint for platforms, writing pairs at field 27 + count. Four pairs fit in
     * fields 27..34.
     */
    static void addPathPoint(final short handle, final int x, final int y) {
        final short[] array = getSlotArray((short) 10);
        final short slot = getSlotIndex(handle);
        final short count = array[slot + 38];
        array[slot + 27 + count] = (short) x;
        array[slot + 27 + count + 1] = (short) y;
        array[slot + 38] += 2;
    }

    /**
     * Door record of 12 shorts in pool 11 that shares the wall layout in fields 0..3. Fields: [5]
     * 2500, [6] travel length, [7] speed, [8] 1 to slide toward + instead of -, [9] 1 to never
     * open and only play an alert, [10] blocking box, [11] remaining travel, which drops toward 0
     * as the door opens.
     */
    static short createDoor(final short imageId, final short x, final short y, final short length,
            final short orientation, final boolean active, final boolean once) {
        final short slot = allocSlot(11);
        final short[] array = getSlotArray((short) 11);
        final short packed = (short) (slot | 11 << 12);
        initWall(array, slot, imageId, x, y, orientation);
        // Field 11 (opened amount) and field 6 (travel length) both start at getHalfSize(imageId),
        // e.g. 64 when getWallSize gives 72.
        array[slot + 11] = (short) getHalfSize(imageId);
        array[slot + 6] = array[slot + 11];
        array[slot + 7] = 0;
        if (active) {
            array[slot + 8] = 1;
        } else {
            array[slot + 8] = 0;
        }
        array[slot + 5] = 2500;
        if (once) {
            array[slot + 9] = 1;
        } else {
            array[slot + 9] = 0;
        }
        short gx = array[slot];
        short gy = array[slot + 1];
        short boxHeight;
        short boxWidth;
        // Orientations 0, 4 and 8 (low bits 0) make a horizontal door: a box length wide and 16
        // tall, centred on y by moving up 8. Other orientations make the same box upright.
        if (orientation != 4 && orientation != 0 && orientation != 8) {
            gx -= 8;
            boxWidth = 16;
            boxHeight = length;
        } else {
            gy -= 8;
            boxHeight = 16;
            boxWidth = length;
        }
        final short box = createBox(gx, gy, boxWidth, boxHeight, (short) 0);
        GameLoop.registerBounds(box, gx, gy, boxWidth, boxHeight);
        array[slot + 10] = box;
        return packed;
    }

    /**
     * Rectangle record of 3 shorts in pool 1. The top bit of y (size 2) or of x (size 0) is a
     * flag, which drawEntity removes with 0x7FFF. Size 2 also enlarges each side by 3 plus one
     * eighth: a width of 40 becomes 48. Width and height are packed into one byte each, so values
     * over 255 wrap.
     */
    static final short createRect(final short x, final short y, final short width, final short height,
            final short size) {
        final short slot = allocSlot(1);
        final short[] array = getSlotArray((short) 1);
        array[slot] = x;
        array[slot + 1] = y;
        if (size == 2) {
            array[slot + 1] |= Short.MIN_VALUE;
        } else if (size == 0) {
            array[slot] |= Short.MIN_VALUE;
        }
        short cx;
        short cy;
        if (size == 2) {
            cx = (short) (width + 3 + (width << 3 << 1 >> 7));
            cy = (short) (height + 3 + (height << 3 << 1 >> 7));
        } else {
            cx = width;
            cy = height;
        }
        array[slot + 2] = (short) ((cx << 8 & 0xFF00) | (cy & 0xFF));
        return (short) (slot | 1 << 12);
    }

    /**
     * Box record of 6 shorts in pool 2: x, y, flags, kind, width, height. Kind 0 gets flags 545
     * (0x200 | 0x20 | 0x1), so it is solid. tryHitTarget reads the kind as a tile code.
     */
    static short createBox(final short x, final short y, final short width, final short height, final short kind) {
        final short slot = allocSlot(2);
        final short[] array = getSlotArray((short) 2);
        array[slot] = x;
        array[slot + 1] = y;
        array[slot + 4] = width;
        array[slot + 5] = height;
        if (kind == 0) {
            array[slot + 2] = 545;
        } else {
            array[slot + 2] = 8;
        }
        array[slot + 3] = kind;
        return (short) (slot | 2 << 12);
    }

    /**
     * Floor-patch record of 6 shorts in pool 3: x, y, pattern image, columns, rows and one extra
     * value. drawEntity passes these to drawTiledImage.
     */
    static short createFloorPatch(final short x, final short y, final short imageId, final short cols, final short rows,
            final short extra) {
        final short slot = allocSlot(3);
        final short[] array = getSlotArray((short) 3);
        final short packed = (short) (slot | 3 << 12);
        array[slot] = x;
        array[slot + 1] = y;
        array[slot + 2] = imageId;
        array[slot + 3] = cols;
        array[slot + 4] = rows;
        array[slot + 5] = extra;
        return packed;
    }

    /**
     * Draws cols × rows copies of the pattern, skipping rows and columns entirely off screen but
     * still advancing past them. A 3 × 2 patch of 16-pixel tiles at 10, 20 draws at x 10, 26, 42
     * and y 20, 36.
     */
    static void drawTiledImage(final Graphics g, final int baseX, final int baseY, final int x, final int y,
            final int cols, final int rows, final int imageId) {
        final Image tile = GameLoop.getPatternImage(imageId);
        final int tileW = tile.getWidth();
        final int tileH = tile.getHeight();
        int cy = baseY + y;
        for (int ty = 0; ty < rows; ++ty) {
            int cx = baseX + x;
            if (cy < GameLoop.screenH && cy + tileH >= 0) {
                for (int tx = 0; tx < cols; ++tx) {
                    if (cx < GameLoop.screenW && cx + tileW >= 0) {
                        g.drawImage(tile, cx, cy, 0);
                    }
                    cx += tileW;
                }
            }
            cy += tileH;
        }
    }

    /**
     * The HUD is shown on every hit, even when armour absorbs it all.
     */
    private static void damagePlayer(final int amount) {
        GameLoop.showHud();
        // Damage is scaled by 1 + saveData[1] and taken from armour first, then from
        // playerHealth, which stops at 0. Example: 10 damage with saveData[1] 1 costs 20; armour
        // of 15 leaves 5 to take from playerHealth. A playerHealth of -1 is never reduced.
        final int cost = amount * (1 + GameLoop.saveData[1]);
        // Armour must be strictly larger than the cost to absorb it alone. Armour equal to the
        // cost drops to 0 with nothing left over, so playerHealth is unchanged.
        if (armour > cost) {
            armour -= cost;
            return;
        }
        final int remainder = cost - armour;
        armour = 0;
        if (playerHealth != -1 && (playerHealth -= remainder) < 0) {
            playerHealth = 0;
        }
    }

    /**
     * ammoCounts of -1 marks every slot empty, so an initWeapons call that follows builds only
     * slot 0, whose count it sets to 10.
     */
    static void resetState() {
        for (int i = 0; i < 6; ++i) {
            weaponSlots[i] = -1;
            ammoCounts[i] = -1;
            ammoReserve[i] = 0;
        }
        weaponOverlay = -1;
        currentWeapon = -1;
        currentSlot = 0;
        hasHeavyWeapon = false;
        // Only slot 0 holds a weapon, and playerHealth restarts full at 100.
        weaponSlots[currentSlot] = createWeapon((short) 0);
        playerHealth = 100;
        armour = 0;
    }

    /**
     * Builds a weapon for each slot whose ammoCounts is not -1 and overwrites its magazine and
     * spares from ammoCounts and ammoReserve. Slot 0 always gets a magazine of 10. It then selects
     * the first filled slot from currentSlot onward, or slot 0 if the end is reached, and resets
     * all player state to 2, which updateState turns into the idle pose.
     */
    static void initWeapons() {
        ammoCounts[0] = 10;
        for (int i = 0; i < 6; ++i) {
            if (ammoCounts[i] != -1) {
                final short weapon = createWeapon((short) i);
                weaponSlots[i] = weapon;
                final short[] pool = getSlotData(weapon);
                final short slot = getSlotIndex(weapon);
                pool[slot + 1] = (short) ammoCounts[i];
                pool[slot + 2] = (short) ammoReserve[i];
            } else {
                weaponSlots[i] = -1;
            }
        }
        while (weaponSlots[currentSlot] == -1) {
            if (++currentSlot >= 6) {
                currentSlot = 0;
                break;
            }
        }
        currentWeapon = weaponSlots[currentSlot];
        hasHeavyWeapon = isHeavyWeapon(currentWeapon);
        pendingTarget = -1;
        drawWeapon = false;
        playerState = 2;
        idleFrames = 0;
        chargingAttack = false;
        chargeFrames = 0;
        burstCount = 0;
        lastDirection = -1;
        deathFrames = 0;
        aimedThisFrame = false;
        lockedTarget = -1;
        weaponOverlay = createSprite((short) 0, (short) 0, (short) 0, (short) 0, (short) 612);
    }

    /**
     * Moves through the slots in the given direction, wrapping between 0 and 5, and skips empty
     * slots and weapons without ammo. It stops when it returns to the starting slot. From slot 2
     * going forward, with slot 3 empty and slot 4 out of ammo, it lands on 5. It returns whether
     * the slot changed.
     */
    private static boolean switchWeapon(final boolean forward) {
        final int dir = forward ? 1 : -1;
        int targetPos = currentSlot;
        do {
            if ((targetPos += dir) >= 6) {
                targetPos = 0;
            } else if (targetPos < 0) {
                targetPos = 5;
            }
        } while ((weaponSlots[targetPos] == -1 || weaponSlots[targetPos] != -1 && !hasAmmo(weaponSlots[targetPos]))
                && currentSlot != targetPos);
        if (currentSlot != targetPos) {
            hasHeavyWeapon = isHeavyWeapon(currentWeapon);
            currentSlot = targetPos;
            currentWeapon = weaponSlots[currentSlot];
            aimedThisFrame = true;
            return true;
        }
        return false;
    }

    /**
     * Reads the keys once per frame. Key 15 (fire here) walks the player, and key 16 raises and
     * then fires the weapon. It also aims the camera ahead of the player. While the current weapon
     * can fire, key 16 takes priority, so fire is false even with key 15 held.
     */
    static void handleInput() {
        final short[] plyr = getSlotData(playerId);
        final short pslot = getSlotIndex(playerId);
        boolean fired = false;
        final int speed = chargingAttack ? 3 : 4;
        final boolean select = canFire(currentWeapon) && GameCanvas.isKeyDown(16);
        final boolean fire = GameCanvas.isKeyDown(15) && !select;
        int dir = -1;
        int diffY = 0;
        int diffX = 0;
        // Speed is 4, or 3 while charging. A vertical key overrides a horizontal one for dir, but
        // both axes still move, so diagonals face up or down. dir 0..3 becomes facing dir << 1.
        if (GameCanvas.isKeyDown(1)) {
            diffX = -speed;
            dir = 3;
        } else if (GameCanvas.isKeyDown(2)) {
            diffX = speed;
            dir = 1;
        }
        if (GameCanvas.isKeyDown(4)) {
            diffY = -speed;
            dir = 0;
        } else if (GameCanvas.isKeyDown(8)) {
            diffY = speed;
            dir = 2;
        }
        // Turning is allowed in states 0x80000, 0x10000 and 4, but only 4 and 0x10000 change the
        // facing. State 0x80000 keeps its firing animation instead of taking the idle one.
        if ((playerState & 0x90004) != 0 && dir >= 0) {
            if ((playerState & 0x110004) != 0) {
                setFacing(playerId, (short) (dir << 1));
            }
            if (lastDirection != dir && chargingAttack) {
                lockedTarget = -1;
                chargingAttack = false;
                chargeFrames = 0;
            }
            lastDirection = dir;
            if (playerState != 524288) {
                setPlayerAnim(playerAnim);
            }
        }
        // Holding key 15 while idle starts a walk. The 0x20000 state becomes 0x10000 in
        // updateState, and releasing the key returns to state 2.
        if (fire && playerState == 4) {
            playerState = 131072;
        }
        if ((playerState & 0x30000) != 0) {
            adjustEntity(playerId, diffX, diffY);
            aimedThisFrame = false;
            if (!fire) {
                playerState = 2;
            }
        }
        // Weapon switching is read while walking, idle or in states 0x400 and 0x80. A weapon with
        // no ammo left forces a forward switch. Any change moves to state 256 for the switch
        // animation.
        if ((playerState & 0x10484) != 0) {
            boolean weaponSwitched = false;
            if (GameCanvas.isKeyJustPressed(8912896)) {
                weaponSwitched = switchWeapon(false);
            } else if (GameCanvas.isKeyJustPressed(6291456)) {
                weaponSwitched = switchWeapon(true);
            }
            if (!hasAmmo(weaponSlots[currentSlot])) {
                weaponSwitched = switchWeapon(true);
            }
            if (weaponSwitched) {
                playerState = 256;
                GameLoop.showHud();
            }
        }
        // In states 0x80000, 0x1000, 4 and 2 the first key-16 press raises the weapon (state
        // 2048), and later presses fire while canFire allows it.
        if ((playerState & 0x81006) != 0 && GameCanvas.isKeyDown(16)) {
            if (!aimedThisFrame) {
                playerState = 2048;
                aimedThisFrame = true;
                GameLoop.showHud();
            } else if (canFire(currentWeapon)) {
                short target = -1;
                int hitY = 0;
                int hitX = 0;
                final int aimDir = getFacing(plyr, pslot);
                final short ex = plyr[pslot];
                final short ey = plyr[pslot + 1];
                final short[] weaponPool = getSlotArray((short) 0);
                // Hitscan weapons take the nearest sprite within range 6 in the facing direction,
                // and clampToEdge gives the hit point packed as x and y halves. Projectile weapons
                // pass target -1 and let the shot find its own target.
                if (shotAnims[weaponPool[getSlotIndex(currentWeapon)]] == -1
                        && (target = GameLoop.findNearestSprite(playerId, ex, ey, aimDir, 6, false)) != -1) {
                    final short[] targetData = getSlotData(target);
                    final int res = GameLoop.clampToEdge((short) aimDir, plyr, pslot, targetData, getSlotIndex(target), target);
                    hitX = res >> 16 & 0xFFFF;
                    hitY = res & 0xFFFF;
                }
                if (tryAttack(currentWeapon, playerId, target, hitX, hitY, plyr[pslot], plyr[pslot + 1], 0, aimDir)) {
                    fired = true;
                    GameLoop.showHud();
                }
                // A failed canFire on an empty magazine sets the reload flag, so an empty shot
                // requests sound 3.
                if (getSlotData(currentWeapon)[getSlotIndex(currentWeapon) + 4] != 0) {
                    GameLoop.requestSound(3, false);
                }
            }
        }
        // A shot moves to state 0x100000, where updateState plays the shot sound and animation.
        if (fired) {
            playerState = 1048576;
            aimedThisFrame = true;
        }
        if (!fire) {
            idleFrames = 0;
        } else {
            ++idleFrames;
            if (fired) {
                idleFrames = 0;
            }
        }
        // The camera aims 30 pixels ahead of the player's centre in the facing direction, measured
        // from the current scroll position and kept within 1..max - 1. A centre at 100 facing
        // right (2) asks for 130.
        int offX;
        int offY;
        final int facing = getFacing(plyr, pslot);
        if (facing == 0) {
            offX = 0;
            offY = -30;
        } else if (facing == 2) {
            offX = 30;
            offY = 0;
        } else if (facing == 4) {
            offX = 0;
            offY = 30;
        } else if (facing == 6) {
            offX = -30;
            offY = 0;
        } else {
            offX = 0;
            offY = 0;
        }
        final short sw = getSpriteWidth(plyr, pslot);
        final short sh = getSpriteHeight(plyr, pslot);
        int targetScrollX = plyr[pslot] + (sw >> 1) - GameLoop.scrollX + offX;
        int targetScrollY = plyr[pslot + 1] + (sh >> 1) - GameLoop.scrollY + offY;
        if (targetScrollX <= 0) {
            targetScrollX = 1;
        } else if (targetScrollX >= GameLoop.maxScrollX) {
            targetScrollX = GameLoop.maxScrollX - 1;
        }
        if (targetScrollY <= 0) {
            targetScrollY = 1;
        } else if (targetScrollY >= GameLoop.maxScrollY) {
            targetScrollY = GameLoop.maxScrollY - 1;
        }
        GameLoop.setCameraTarget(targetScrollX, targetScrollY);
    }

    /**
     * newLevel is a spriteTable base index, and the facing picks one of its four entries: base 28
     * facing 4 gives spriteTable[30].
     */
    static void setPlayerAnim(final int newLevel) {
        final short[] plyr = getSlotData(playerId);
        final int facing = getFacing(plyr, getSlotIndex(playerId));
        setAnimation(playerId, spriteTable[newLevel + (facing >> 1)]);
        playerAnim = newLevel;
    }

    /**
     * Runs once per frame after handleInput and moves playerState through its sequences. Weapon
     * switch: 256, 128, 2048, 1024, 4096, 2. Raise: 2048, 1024, 4096, 2. Fire: 0x100000, 0x80000,
     * 2. Walk: 0x20000, 0x10000. Exit: 0x200000, 0x400000. Death: 0x1000000, 0x2000000. States
     * ending in "wait" test isAnimDone before moving on.
     */
    static void updateState() {
        final short[] plyr = getSlotData(playerId);
        final short pslot = getSlotIndex(playerId);
        // The charge ends once the locked target's record is no longer live, for example after
        // queueRelease.
        if (chargingAttack && lockedTarget != -1) {
            if (getSlotStateOf(lockedTarget) != 1) {
                lockedTarget = -1;
                chargingAttack = false;
                chargeFrames = 0;
            }
        }
        // Only the current weapon's cooldown and reload advance, so a weapon switched away from
        // mid-reload keeps its reload paused.
        if (currentWeapon != -1) {
            tickCooldown(currentWeapon);
            getSlotData(weaponOverlay)[getSlotIndex(weaponOverlay)] = plyr[pslot];
            getSlotData(weaponOverlay)[getSlotIndex(weaponOverlay) + 1] = plyr[pslot + 1];
        }
        // Running out of playerHealth starts the death sequence once. A value of -1 never triggers
        // it, and the exit state 4194304 is not interrupted.
        if ((playerState & 0x3000000) == 0 && playerHealth <= 0 && playerHealth != -1 && playerState != 4194304) {
            playerState = 16777216;
            drawWeapon = false;
        }
        if (playerState == 2) {
            if (aimedThisFrame) {
                if (isHeavyWeapon(currentWeapon)) {
                    setPlayerAnim(36);
                } else {
                    setPlayerAnim(32);
                }
                drawWeapon = true;
            } else {
                setPlayerAnim(28);
                drawWeapon = false;
            }
            playerState = 4;
        } else if (playerState == 4) {
            chargeFrames = 0;
        } else if (playerState == 131072) {
            playerState = 65536;
            drawWeapon = false;
        } else if (playerState == 65536) {
            if (chargingAttack) {
                setPlayerAnim(48);
                ++chargeFrames;
            } else {
                setPlayerAnim(0);
            }
        } else if (playerState == 32) {
            drawWeapon = false;
            setPlayerAnim(48);
            playerState = 65536;
        } else if (playerState == 16) {
            playerState = 65536;
        } else if (playerState == 256) {
            drawWeapon = false;
            if (hasHeavyWeapon) {
                setPlayerAnim(16);
            } else {
                setPlayerAnim(12);
            }
            playerState = 128;
        } else if (playerState == 128) {
            if (isAnimDone(playerId)) {
                playerState = 2048;
            }
        } else if (playerState == 2048) {
            drawWeapon = false;
            if (isHeavyWeapon(currentWeapon)) {
                setPlayerAnim(8);
            } else {
                setPlayerAnim(4);
            }
            playerState = 1024;
        } else if (playerState == 1024) {
            if (isAnimDone(playerId)) {
                playerState = 4096;
            }
        } else if (playerState == 4096) {
            playerState = 2;
        } else if (playerState == 1048576) {
            drawWeapon = true;
            // Shot sound by slot. Slots 0 and 1 share sound 5.
            switch (currentSlot) {
                case 0: {
                    GameLoop.requestSound(5, false);
                    break;
                }
                case 1: {
                    GameLoop.requestSound(5, false);
                    break;
                }
                case 2: {
                    GameLoop.requestSound(2, false);
                    break;
                }
                case 3: {
                    GameLoop.requestSound(6, false);
                    break;
                }
                case 4: {
                    GameLoop.requestSound(4, false);
                    break;
                }
                case 5: {
                    GameLoop.requestSound(7, false);
                    break;
                }
                default:
                    break;
            }
            if (isHeavyWeapon(currentWeapon)) {
                setPlayerAnim(24);
            } else {
                setPlayerAnim(20);
            }
            setFrame(playerId, (short) 0);
            playerState = 524288;
        } else if (playerState == 524288) {
            if (isAnimDone(playerId)) {
                playerState = 2;
            }
        } else if (playerState == 2097152) {
            // The exit state: animation 44 plays and the charge for leaving is taken once.
            setPlayerAnim(44);
            playerState = 4194304;
            drawWeapon = false;
            int charge;
            // Without a target, the whole playerHealth plus armour is charged, which empties
            // playerHealth unless it is -1. With a target, half the total is charged, clamped to
            // 10..50. Example: playerHealth 80, no armour and saveData[1] 0 costs 40 and leaves 40.
            if (pendingTarget == -1) {
                charge = playerHealth + armour;
            } else if ((charge = (playerHealth + armour) / 2) < 10) {
                charge = 10;
            } else if (charge > 50) {
                charge = 50;
            }
            damagePlayer(charge);
            if (playerHealth > 0) {
                GameLoop.playEffect((short) 24, 0, 0, 0);
            } else {
                GameLoop.playEffect((short) 25, 0, 0, 0);
            }
        } else if (playerState == 4194304) {
            // The next level is not requested while hudIconId is 98 or 99.
            if (GameLoop.hudIconId == 98 || GameLoop.hudIconId == 99) {
                return;
            }
            // A dead player reloads with pendingLoad 1. Otherwise the next level is pendingTarget:
            // a box of kind 7 gives level 5. A target outside 1..15, including -1, becomes
            // pendingLoad 1 with level 0.
            if (playerHealth <= 0) {
                GameLoop.pendingLoad = 1;
                GameLoop.pendingPosArg = -1;
            } else {
                GameLoop.pendingLoad = -1;
                GameLoop.pendingPosArg = 0;
                GameLoop.pendingLevel = pendingTarget;
                if (GameLoop.pendingLevel <= 0 || GameLoop.pendingLevel > 15) {
                    GameLoop.pendingLoad = 1;
                    GameLoop.pendingLevel = 0;
                }
            }
        } else if (playerState == 16777216) {
            setPlayerAnim(40);
            playerState = 33554432;
            GameLoop.playEffect((short) 20, 0, 0, 0);
            GameLoop.requestSound(8, false);
            deathFrames = 0;
        } else if (playerState == 33554432) {
            GameLoop.playEffect((short) 20, 0, 0, 0);
            // deathFrames starts counting only once the death animation has finished, and the
            // state ends on the 27th frame after that.
            if (isAnimDone(playerId) && ++deathFrames > 26) {
                playerState = 131072;
                GameLoop.hudIconId = -1;
                GameLoop.pendingLoad = 1;
            }
        }
    }

    /**
     * Draws the weapon sprite over the player while drawWeapon is set. The animation base per kind
     * matches setWeaponFrame except that kind 0 uses 52.
     */
    static void drawWeaponOverlay(final Graphics g, final int x, final int y) {
        final short[] plyr = getSlotData(playerId);
        final short pslot = getSlotIndex(playerId);
        if (!drawWeapon) {
            return;
        }
        if (currentWeapon != -1) {
            final short kind = getSlotData(currentWeapon)[getSlotIndex(currentWeapon)];
            int start;
            if (kind == 2) {
                start = 60;
            } else if (kind == 0) {
                start = 52;
            } else if (kind == 3) {
                start = 64;
            } else if (kind == 4) {
                start = 68;
            } else if (kind == 5) {
                start = 72;
            } else {
                start = 56;
            }
            final int facing = getFacing(getSlotData(playerId), getSlotIndex(playerId));
            setAnimation(weaponOverlay, spriteTable[start + (facing >> 1)]);
            setFrame(weaponOverlay, (short) 0);
        }
        int dy = 0;
        int dx = 0;
        // While firing (0x100000 or 0x80000) the weapon is pulled back along the facing by the
        // frames the player's animation has left: an animation of length 4 at frame 1 pulls it
        // back 3 steps of packDirection.
        if ((playerState & 0x180000) != 0) {
            final int packed = GameLoop.packDirection(getFacing(plyr, pslot),
                    getAnimLength(plyr[pslot + 18]) - getFrame(plyr, pslot));
            dx = -(packed >> 16 & 0xFFFF);
            dy = -(packed & 0xFFFF);
        }
        drawEntity(weaponOverlay, g, (short) (x + dx), (short) (y + dy));
    }

    /**
     * Slot 48 of type 8 gives 0x8030.
     */
    static short packHandle(final short slotIndex, final int typeId) {
        return (short) (slotIndex | typeId << 12);
    }

    /**
     * Must run before any allocSlot call. The record lengths here fix the field layouts used by
     * the create methods.
     */
    static void initEntitySlots() {
        for (int i = 0; i < 12; ++i) {
            entitySlots[i] = new ShortArrayList(0);
            entityFlags[i] = new ShortArrayList(0);
        }
        slotCapacity[0] = 7;
        slotCapacity[1] = 3;
        slotCapacity[2] = 6;
        slotCapacity[3] = 6;
        slotCapacity[4] = 24;
        slotCapacity[5] = 4;
        slotCapacity[6] = 33;
        slotCapacity[7] = 27;
        slotCapacity[8] = 52;
        slotCapacity[9] = 31;
        slotCapacity[10] = 39;
        slotCapacity[11] = 12;
    }

    /**
     * Drops every record and pending release, which makes all existing handles invalid. Record
     * lengths stay as set.
     */
    static void clearEntities() {
        activeList.size = 0;
        for (int i = 0; i < 12; ++i) {
            entitySlots[i] = new ShortArrayList(0);
            entityFlags[i] = new ShortArrayList(0);
        }
    }

    // Each slot has a 2-bit state, eight states packed per short.
    private static int getBitField(final short[] flags, final short index, final int stride) {
        // The record index is the offset divided by the record length. With length 24, offset 240
        // is record 10: short 1, bits 4-5.
        final int entry = index / stride;
        return flags[entry >> 3] >> (entry % 8 << 1) & 0x3;
    }

    /**
     * value must be 0..3. The two bits are cleared first so the new state replaces the old one.
     */
    private static void setBitField(final short[] flags, final short index, final int stride, final int value) {
        final int entry = index / stride;
        final int shift = entry % 8 << 1;
        flags[entry >> 3] &= ~(1 << shift | 1 << shift + 1);
        flags[entry >> 3] |= value << shift;
    }

    private static int getSlotStateOf(final short handle) {
        final short typeId = getSlotType(handle);
        return getBitField(entityFlags[typeId].data, getSlotIndex(handle), slotCapacity[typeId]);
    }

    private static void setSlotStateOf(final short handle, final int state) {
        final short typeId = getSlotType(handle);
        setBitField(entityFlags[typeId].data, getSlotIndex(handle), slotCapacity[typeId], state);
    }

    /**
     * Reads the pool-8 state at the given value and is true unless that state is 1.
     */
    static boolean isNotHidden(final short handle, final int mode) {
        return getBitField(entityFlags[8].data, handle, slotCapacity[8]) != 1;
    }

    /**
     * Only live records are queued, so queueing one twice has no effect. The record stays readable
     * until releaseAllSlots frees it.
     */
    static void queueRelease(final short handle) {
        if (getSlotStateOf(handle) == 1) {
            setSlotStateOf(handle, 2);
            activeList.add(handle);
        }
    }

    /**
     * Each queued entity is detached from every list it recorded and marked free. Records are not
     * cleared, so the next owner must write every field it reads, as tryAttack does by zeroing all
     * 33 shorts.
     */
    static void releaseAllSlots() {
        for (int i = 0; i < activeList.size; ++i) {
            final short tid = activeList.data[i];
            for (short t = 0; t < 4; ++t) {
                if (getSlotData(tid)[getSlotIndex(tid) + 6 + t] != -1) {
                    takeOffList(tid, t);
                }
            }
            setSlotStateOf(tid, 0);
        }
        activeList.size = 0;
    }

    /**
     * First fit: reuses the lowest free record, otherwise appends recordLength zeros and grows the
     * state list so every eight records have one short. With length 24, the ninth record (offset
     * 192) needs a second short. Offsets must stay below 4096 to fit a handle, which for 52-short
     * soldiers is 79 records.
     */
    private static short allocSlot(final int typeId) {
        final ShortArrayList list = entitySlots[typeId];
        final short cap = slotCapacity[typeId];
        short slot = -1;
        for (short i = 0; i < list.size; i += cap) {
            if (getBitField(entityFlags[typeId].data, i, cap) == 0) {
                slot = i;
                setBitField(entityFlags[typeId].data, i, cap, 1);
                break;
            }
        }
        if (slot == -1) {
            slot = (short) list.size;
            for (int j = 0; j < cap; ++j) {
                list.add(0);
            }
            while (list.size / cap > entityFlags[typeId].size << 3) {
                entityFlags[typeId].add(0);
            }
            setBitField(entityFlags[typeId].data, slot, cap, 1);
        }
        return slot;
    }

    /**
     * Only types 4, 7 and 8 take damage. Every other type ignores it.
     */
    private static void applyDamage(final short target, final int dmg) {
        final short type = getSlotType(target);
        if (type == 4) {
            reduceHealth(target, dmg);
            return;
        }
        if (type == 7) {
            final short[] pool = getSlotArray((short) 7);
            final short slot = getSlotIndex(target);
            reduceHealth(target, dmg);
            // Bit 0x100 of field 25 makes a type-7 entity destructible. On death it may drop a new
            // entity of type id getDropId. Drops are created with dropId -1, so they never drop
            // anything themselves.
            if ((pool[slot + 25] & 0x100) != 0 && pool[slot + 22] <= 0) {
                GameLoop.playEffect((short) 1, pool[slot], pool[slot + 1], 0);
                GameLoop.playEffect((short) 9, pool[slot], pool[slot + 1], 0);
                queueRelease(target);
                // The drop appears at the object's position with no flags and dropId -1, and
                // linkId 1 keeps onContact from marking it done.
                if (getDropId(pool, slot) >= 0) {
                    GameLoop.putOnLists(createObject((short) getDropId(pool, slot), pool[slot], pool[slot + 1],
                            false, false, false, (short) -1, (short) 1, 1));
                }
                GameLoop.queueEvent(pool[slot + 23]);
                GameLoop.setObjectDone(slot, GameLoop.currentLevel, 83, 27);
            }
            return;
        }
        if (type == 8) {
            final short[] array = getSlotData(target);
            final short slot = getSlotIndex(target);
            // Any hit sets field 28. A soldier still patrolling (mode 1) turns hunting (mode 2)
            // and alerts others, and one in modes 3, 7, 8 or 10 goes back to mode 2. Half the time
            // (random & 0x3F below 32) it switches to mode 9 to dodge.
            reduceHealth(target, dmg);
            array[slot + 28] = 1;
            final short state = array[slot + 44];
            if (state == 1) {
                array[slot + 44] = 2;
                alertNearby();
            } else if (state == 10 || state == 7 || state == 8 || state == 3) {
                array[slot + 44] = 2;
            }
            if ((GameLoop.nextRandom() & 0x3F) < 32) {
                array[slot + 44] = 9;
            }
            // Death starts only once. The 0x1C00 bits cover the dying states 1024 and 2048, so
            // hits on an already dying soldier don't restart it.
            if (array[slot + 22] <= 0 && (array[slot + 29] & 0x1C00) == 0) {
                array[slot + 29] = 1024;
            }
        }
    }

    /**
     * Handles id touching other by id's type: switches trigger, projectiles deal damage, pickups
     * are collected, and soldiers touched by the player wake up. resolveCollision calls it both
     * ways round. dmg is not read here.
     */
    public static final void onContact(final short id, final short other, final int dmg) {
        final short type = getSlotType(id);
        if (type == 9) {
            if (other != -1) {
                final short[] pool = getSlotArray((short) 9);
                final short slot = getSlotIndex(id);
                final short[] entity = getSlotData(other);
                final short oslot = getSlotIndex(other);
                boolean linked;
                // A switch in phase 4 ignores contact. A linked switch (field 18 not -1) needs a
                // solid, pushable entity without 0x80, such as a pushed object. An unlinked one
                // needs the player. From phase 0 it queues its press event once; in any other
                // phase repeated contact resets it to phase 1, which holds off its release event.
                if (pool[slot + 24] != 4 && ((linked = pool[slot + 18] != -1) && (entity[oslot + 5] & 0x1) != 0
                        && (entity[oslot + 5] & 0x2) != 0 && (entity[oslot + 5] & 0x80) == 0
                        || !linked && other == playerId)) {
                    if (pool[slot + 24] == 0) {
                        if (pool[slot + 30] == 1) {
                            setFrame(id, (short) 1);
                            GameLoop.queueEvent(pool[slot + 26]);
                        } else {
                            GameLoop.queueEvent(pool[slot + 28]);
                        }
                        pool[slot + 24] = 1;
                        return;
                    }
                    pool[slot + 24] = 1;
                }
            }
            return;
        }
        if (type == 6) {
            final short[] pool = getSlotArray((short) 6);
            final short slot = getSlotIndex(id);
            if (other != -1) {
                final short[] killer = getSlotData(other);
                final short killerSlot = getSlotIndex(other);
                final short otherType = getSlotType(other);
                setLockedTarget(id, other);
                // The shot lands on a box with flag 0x1 or on any entity with flag 0x20. Flag 0x20
                // is part of the object flags 1057 and the soldier flags 227.
                boolean trigger;
                if (other == -1) {
                    trigger = true;
                } else if (otherType == 2) {
                    trigger = (killer[killerSlot + 2] & 0x1) != 0;
                } else {
                    trigger = (killer[killerSlot + 5] & 0x20) != 0;
                }
                if (trigger) {
                    // Animation 832 is shotAnims[3], the only shot that plays effect 1 on
                    // impact.
                    if (pool[slot + 18] == 832) {
                        GameLoop.playEffect((short) 1, pool[slot], pool[slot + 1], 0);
                    }
                    if (other != -1) {
                        applyDamage(other, pool[slot + 27]);
                        queueRelease(id);
                    }
                }
                return;
            }
            // Called with no other entity, a shot is released without dealing damage.
            queueRelease(id);
        } else if (type == 4) {
            setLockedTarget(id, other);
        } else if (type == 7) {
            if (other != -1) {
                final short[] pool = getSlotArray((short) 7);
                final short slot = getSlotIndex(id);
                setLockedTarget(id, other);
                if (isPickup(id) && other == playerId) {
                    GameLoop.showHud();
                    final short kind = getTypeBits(pool, slot);
                    if (kind == 0) {
                        // playerHealth is capped at 100: kind 0 restores it fully, kind 1 adds 50.
                        if ((playerHealth += 100) > 100) {
                            playerHealth = 100;
                        }
                        GameLoop.playEffect((short) 17, 0, 0, 0);
                    } else if (kind == 1) {
                        if ((playerHealth += 50) > 100) {
                            playerHealth = 100;
                        }
                        GameLoop.playEffect((short) 16, 0, 0, 0);
                    } else if (kind == 3) {
                        if (GameLoop.currentLevel == 7) {
                            GameLoop.queueEvent((short) 8);
                        } else if (GameLoop.currentLevel == 15) {
                            GameLoop.queueEvent((short) 4);
                        }
                        GameLoop.playEffect((short) 19, 0, 0, 0);
                    } else if (kind >= 4 && kind <= 8) {
                        // Weapon pickups 4..8 map to slots 1..5. A new weapon is created in an
                        // empty slot. Otherwise a spare magazine is added up to 3, and beyond that
                        // the magazine is refilled.
                        final int weaponIdx = kind - 4;
                        if (weaponSlots[weaponIdx + 1] == -1) {
                            if (weaponIdx + 1 == 3) {
                                GameLoop.showMessage((short) 5, (short) 0);
                            }
                            weaponSlots[weaponIdx + 1] = createWeapon((short) (weaponIdx + 1));
                        } else {
                            final short weapon = weaponSlots[weaponIdx + 1];
                            final short wslot = getSlotIndex(weapon);
                            final short[] wpool = getSlotArray((short) 0);
                            if (wpool[wslot + 2] < 3) {
                                wpool[wslot + 2]++;
                            } else {
                                wpool[wslot + 1] = (short) magazineSize[wpool[wslot]];
                            }
                        }
                        GameLoop.playEffect((short) (weaponIdx + 11), 0, 0, 0);
                    } else if (kind == 2) {
                        // armour absorbs damage before playerHealth does; see damagePlayer.
                        armour = 100;
                        GameLoop.playEffect((short) 18, 0, 0, 0);
                    }
                    queueRelease(id);
                    // Only pickups created with linkId 0 are recorded as done for the level.
                    if (pool[slot + 26] == 0) {
                        GameLoop.setObjectDone(slot, GameLoop.currentLevel, 83, 27);
                    }
                }
            }
        } else if (type == 8) {
            if (other != -1) {
                setLockedTarget(id, other);
                // Contact with the player wakes a soldier that is starting or patrolling (modes 0
                // and 1) into mode 2.
                if (other == playerId) {
                    final short[] data = getSlotArray((short) 8);
                    final short slot = getSlotIndex(id);
                    if (data[slot + 44] <= 1) {
                        data[slot + 44] = 2;
                    }
                }
            }
        }
    }

    /**
     * Steps one entity by type for the current frame. Types 4 and 7 only react to contact bits,
     * projectiles move and expire, soldiers run their AI and animation states, switches move
     * through their phases, and platforms follow their paths.
     */
    static final void updateEntity(final short slotHandle) {
        final short type = getSlotType(slotHandle);
        if (type == 7 || type == 4) {
            updateSprite(slotHandle);
            return;
        }
        if (type == 6) {
            final short[] data = getSlotArray((short) 6);
            final short slot = getSlotIndex(slotHandle);
            short dy = 0;
            short dx = 0;
            // Each axis moves by its velocity only when its counter reaches its period, so a
            // period of 2 moves every second frame and a period of 0 moves every frame.
            data[slot + 29]++;
            if (data[slot + 29] >= data[slot + 31]) {
                data[slot + 29] = 0;
                dx = data[slot + 24];
            }
            data[slot + 30]++;
            if (data[slot + 30] >= data[slot + 32]) {
                data[slot + 30] = 0;
                dy = data[slot + 25];
            }
            setMoveX(data, slot, (short) 0);
            setMoveY(data, slot, (short) 0);
            adjustEntity(slotHandle, dx, dy);
            data[slot + 28]++;
            // A projectile is released when its animation finishes or when it is more than 50
            // pixels outside the view.
            if (isAnimDone(slotHandle)) {
                queueRelease(slotHandle);
            }
            final int cx = data[slot] - GameLoop.viewX;
            final int cy = data[slot + 1] - GameLoop.viewY;
            if (cx < -50 || cx > GameLoop.screenW + 50 || cy < -50 || cy > GameLoop.screenH + 50) {
                queueRelease(slotHandle);
            }
            return;
        }
        if (type == 8) {
            final short[] pool = getSlotData(slotHandle);
            final short slot = getSlotIndex(slotHandle);
            final short facing = (short) getFacing(pool, slot);
            final short[] player = getSlotData(playerId);
            final short pslot = getSlotIndex(playerId);
            short mode = pool[slot + 44];
            int moveAxis = (pool[slot + 45] >> 8 & 0xFF) - 1;
            int moveTicks = pool[slot + 45] & 0xFF;
            final short weapon = pool[slot + 27];
            final short weaponKind = getSlotData(weapon)[getSlotIndex(weapon)];
            int turnDir = -1;
            final short width = getSpriteWidth(pool, slot);
            final short height = getSpriteHeight(pool, slot);
            final int centerX = pool[slot] + (width >> 1);
            final int centerY = pool[slot + 1] + (height >> 1);
            final int playerX = player[pslot] + (getSpriteWidth(player, pslot) >> 1);
            final int playerY = player[pslot + 1] + (getSpriteHeight(player, pslot) >> 1);
            final int distX = centerX - playerX;
            final int distY = centerY - playerY;
            final int distSq = distX * distX + distY * distY;
            // Touching means the centres are closer than the two half-sizes plus 5 on both axes.
            final boolean touching = Math.abs(distX) < Math.abs((width >> 1) + (getSpriteWidth(player, pslot) >> 1)) + 5
                    && Math.abs(distY) < Math.abs((height >> 1) + (getSpriteHeight(player, pslot) >> 1)) + 5;
            // Kind 3 only sees the player within range 2 of hasLineTo, all others within 6.
            final int range = weaponKind == 3 ? 2 : 6;
            // The muzzle uses pose 1 with field 51 (last approach direction) as the facing step.
            final int offset = packOffset(weaponKind, 1, pool[slot + 51]);
            final int muzzle = ((pool[slot] + (offset >> 16 & 0xFFFF) - 255) << 16 & ~0xFFFF)
                    | ((pool[slot + 1] + (offset & 0xFFFF) - 255) & 0xFFFF);
            final int muzzleX = muzzle >> 16 & 0xFFFF;
            final int muzzleY = muzzle & 0xFFFF;
            int destX = pool[slot + 33];
            int destY = pool[slot + 34];
            int toDestX = muzzleX - destX;
            int toDestY = muzzleY - destY;
            boolean atDestX = Math.abs(muzzleX - destX) <= 3;
            boolean atDestY = Math.abs(muzzleY - destY) <= 3;
            final boolean inSight = GameLoop.hasLineTo((short) muzzleX, (short) muzzleY, playerId, facing, range);
            int playerDir = 0;
            if (Math.abs(distX) < Math.abs(distY)) {
                if (distY < 0) {
                    playerDir = 4;
                } else if (distY > 0) {
                    playerDir = 0;
                }
            } else if (distX < 0) {
                playerDir = 2;
            } else if (distX > 0) {
                playerDir = 6;
            }
            final boolean playerInLine = GameLoop.hasLineTo((short) muzzleX, (short) muzzleY, playerId, playerDir, range);
            tickCooldown(pool[slot + 27]);
            if (pool[slot + 43] != -1) {
                tickCooldown(pool[slot + 43]);
            }
            boolean busy = false;
            // The AI runs only while the soldier is not dying (bits 0xC00). busy stops the wander
            // step below for this frame.
            if ((pool[slot + 29] & 0xC00) == 0) {
                decide: {
                    retarget: {
                        switch (mode) {
                            case 0:
                                busy = true;
                                pool[slot + 29] = 2;
                                mode = 1;
                                break decide;
                            case 1:
                                // Patrol visits each waypoint in turn and wraps to the first after
                                // the last. A soldier without waypoints stands still. Seeing the
                                // player or being within 40 pixels (1600 = 40²) alerts others and
                                // starts the hunt.
                                if (pool[slot + 41] > 0) {
                                    final short waypointX = pool[slot + 33 + pool[slot + 32]];
                                    final short waypointY = pool[slot + 33 + pool[slot + 32] + 1];
                                    atDestX = Math.abs(muzzleX - waypointX) <= 3;
                                    atDestY = Math.abs(muzzleY - waypointY) <= 3;
                                    if (pool[slot + 29] != 256) {
                                        pool[slot + 29] = 128;
                                    }
                                    if (atDestX && atDestY) {
                                        pool[slot + 32] += 2;
                                        if (pool[slot + 32] >= pool[slot + 41]) {
                                            pool[slot + 32] = 0;
                                        }
                                    }
                                } else {
                                    busy = true;
                                }
                                if (!inSight && distSq >= 1600) {
                                    break decide;
                                }
                                alertNearby();
                                mode = 2;
                                pool[slot + 29] = 128;
                                moveAxis = 0;
                                moveTicks = 0;
                                break decide;
                            // Hunting picks a point 30 pixels from the player on the side the
                            // soldier approaches from, turned by a random step of -2, 0 or +2
                            // facings. It stores the point as the destination, then walks to it in
                            // mode 3.
                            case 2: {
                                pool[slot + 29] = 128;
                                mode = 3;
                                final short genX = pool[slot];
                                final short genY = pool[slot + 1];
                                final int modX = playerX - genX;
                                final int modY = playerY - genY;
                                int approachDir;
                                if (Math.abs(modX) < Math.abs(modY)) {
                                    if (modY > 0) {
                                        approachDir = 4;
                                    } else {
                                        approachDir = 0;
                                    }
                                } else if (modX > 0) {
                                    approachDir = 6;
                                } else {
                                    approachDir = 2;
                                }
                                final int reducedDir = (approachDir + (1 - GameLoop.nextRandom() % 3 << 1)) & 7;
                                pool[slot + 51] = (short) reducedDir;
                                int targetX = playerX;
                                int targetY = playerY;
                                if (reducedDir <= 2) {
                                    if (reducedDir == 0) {
                                        targetY += 30;
                                    } else {
                                        targetX += 30;
                                    }
                                } else if (reducedDir == 4) {
                                    targetY -= 30;
                                } else {
                                    targetX -= 30;
                                }
                                final int packedDest = targetX << 16 & ~0xFFFF | targetY & 0xFFFF;
                                final int newDestX = packedDest >> 16 & 0xFFFF;
                                final int newDestY = packedDest & 0xFFFF;
                                pool[slot + 33] = (short) newDestX;
                                pool[slot + 34] = (short) newDestY;
                                toDestX = muzzleX - newDestX;
                                toDestY = muzzleY - newDestY;
                                atDestX = Math.abs(muzzleX - newDestX) <= 3;
                                atDestY = Math.abs(muzzleY - newDestY) <= 3;
                                break decide;
                            }
                            case 3:
                                // On arrival, when the player is in line within 90 pixels (8100 =
                                // 90²), or when touching, the soldier turns to the player.
                                // Touching without a clear line makes it dodge (mode 9). Being
                                // close and in line makes it attack (mode 5). Otherwise it picks a
                                // new point.
                                if (atDestX && atDestY || playerInLine && distSq < 8100 || touching) {
                                    turnDir = playerDir;
                                    busy = true;
                                    setSoldierFrame(slotHandle, (short) 1, (short) turnDir);
                                    if (touching && !GameLoop.hasLineTo((short) muzzleX, (short) muzzleY, playerId, turnDir, range)) {
                                        mode = 9;
                                    } else {
                                        if ((!playerInLine || distSq >= 8100) && !touching) {
                                            break retarget;
                                        }
                                        mode = 5;
                                        pool[slot + 29] = 2;
                                    }
                                }
                                break decide;
                            case 4: {
                                busy = true;
                                final short state = pool[slot + 29];
                                // Mode 4 waits for the attack animation states 16/32 to end,
                                // except for kind 5, which fires again at once. Leaving the switch
                                // with mode 5 fires in the same frame.
                                if (weaponKind != 5 && (state & 0x30) == 0 || weaponKind == 5) {
                                    mode = 5;
                                    break;
                                }
                                break decide;
                            }
                            case 5:
                                break;
                            case 6:
                            case 9: {
                                int axis;
                                // Dodging picks an axis from the direction to the destination. A
                                // new point is set 16..32 pixels along or across it, doubled for
                                // mode 9, and stored in fields 46 and 47. Then the hunt restarts.
                                if (Math.abs(toDestX) < Math.abs(toDestY)) {
                                    if (toDestY < 0) {
                                        axis = 0;
                                    } else {
                                        axis = 2;
                                    }
                                } else if (toDestX < 0) {
                                    axis = 1;
                                } else {
                                    axis = 3;
                                }
                                if ((GameLoop.nextRandom() & 1) != 0 && mode != 9 && distSq >= 8100) {
                                    int shift;
                                    if ((shift = -32 + (GameLoop.nextRandom() & 0x3F)) < 0 && shift > -16) {
                                        shift = -16;
                                    } else if (shift > 0 && shift < 16) {
                                        shift = 16;
                                    } else if (shift == 0) {
                                        shift = 16;
                                    }
                                    if (axis != 0 && axis != 2) {
                                        destX += shift;
                                    } else {
                                        destY += shift;
                                    }
                                } else {
                                    int shift = -32 + (GameLoop.nextRandom() & 0x3F);
                                    if (mode == 9) {
                                        shift <<= 1;
                                    }
                                    if (shift < 0 && shift > -16) {
                                        shift = -16;
                                    } else if (shift > 0 && shift < 16) {
                                        shift = 16;
                                    } else if (shift == 0) {
                                        shift = 16;
                                    }
                                    if (axis != 0 && axis != 2) {
                                        destY += shift;
                                    } else {
                                        destX += shift;
                                    }
                                }
                                pool[slot + 46] = (short) destX;
                                pool[slot + 47] = (short) destY;
                                pool[slot + 29] = 256;
                                break retarget;
                            }
                            case 7:
                            case 8:
                            case 10:
                                break retarget;
                            default:
                                break decide;
                        }
                        busy = true;
                        // The condition reduces to: in sight and within 100 pixels (10000 = 100²).
                        // The soldier fires only when the weapon is ready and the nearest sprite
                        // along its facing is the player; otherwise it picks a new point.
                        if (inSight && (!inSight || distSq < 10000)) {
                            if (canFire(pool[slot + 27])) {
                                short found;
                                if ((found = GameLoop.findNearestSprite(slotHandle, (short) muzzleX, (short) muzzleY,
                                        getFacing(pool, slot), range, true)) == playerId && found != slot) {
                                    boolean fired = false;
                                    // Vehicles try the weapon in field 43 (offset flag 3)
                                    // first and fall back to the main weapon (flag 2); others use
                                    // flag 1.
                                    if (isVehicle(pool, slot)) {
                                        final short gunX = pool[slot];
                                        final short gunY = pool[slot + 1];
                                        if (canFire(pool[slot + 43])) {
                                            fired = tryAttack(pool[slot + 43], slotHandle, playerId, player[pslot],
                                                    player[pslot + 1], gunX, gunY, 3, getFacing(pool, slot));
                                        }
                                    }
                                    if (isVehicle(pool, slot)) {
                                        final short gunX = pool[slot];
                                        final short gunY = pool[slot + 1];
                                        if (!fired) {
                                            tryAttack(pool[slot + 27], slotHandle, playerId, player[pslot],
                                                    player[pslot + 1], gunX, gunY, 2, getFacing(pool, slot));
                                        }
                                    } else {
                                        final short gunX = pool[slot];
                                        final short gunY = pool[slot + 1];
                                        if (!fired) {
                                            tryAttack(pool[slot + 27], slotHandle, playerId, player[pslot],
                                                    player[pslot + 1], gunX, gunY, 1, getFacing(pool, slot));
                                        }
                                    }
                                    // After firing, state 16 starts the attack animation and mode
                                    // 4 waits for it to finish.
                                    mode = 4;
                                    pool[slot + 29] = 16;
                                } else {
                                    mode = 2;
                                }
                            }
                            break decide;
                        }
                        mode = 2;
                        break decide;
                    }
                    mode = 2;
                }
                // Wandering happens only in state 256 when nothing else used the frame. It moves 1
                // pixel along one axis at a time toward the destination and chooses a new axis at
                // random every 20..35 frames, or at once when it reaches the destination on that
                // axis.
                if (!busy && pool[slot + 29] == 256) {
                    int stepY = 0;
                    int stepX = 0;
                    if (--moveTicks < 0) {
                        moveTicks = 20 + (GameLoop.nextRandom() & 0xF);
                        moveAxis = 2;
                    }
                    if (moveAxis == 2) {
                        if ((moveAxis = GameLoop.nextRandom() & 1) == 0 && atDestX) {
                            moveAxis = 1;
                        } else if (moveAxis == 1 && atDestY) {
                            moveAxis = 0;
                        }
                    }
                    if (moveAxis == 0) {
                        if (atDestX) {
                            moveAxis = 2;
                            moveTicks = 0;
                        } else if (toDestX < 0) {
                            stepX = 1;
                        } else if (toDestX > 0) {
                            stepX = -1;
                        }
                    } else if (moveAxis == 1) {
                        if (atDestY) {
                            moveAxis = 2;
                            moveTicks = 0;
                        } else if (toDestY < 0) {
                            stepY = 1;
                        } else if (toDestY > 0) {
                            stepY = -1;
                        }
                    }
                    int newDir;
                    if (turnDir == -1 && moveAxis != 2 && (newDir = GameLoop.stepFacing(stepX, stepY)) != -1) {
                        setSoldierFrame(slotHandle, (short) 1, (short) newDir);
                    }
                    // Field 49 counts frames spent at the same packed centre and wraps to 0 after
                    // 10.
                    final short coords = (short) (centerX << 8 & 0xFF00 | centerY & 0xFF);
                    if (pool[slot + 50] == coords) {
                        pool[slot + 49]++;
                        if (pool[slot + 49] > 10) {
                            pool[slot + 49] = 0;
                        }
                    }
                    pool[slot + 50] = coords;
                    adjustEntity(slotHandle, stepX, stepY);
                    updateSprite(slotHandle);
                } else {
                    moveTicks = 0;
                    pool[slot + 49] = 0;
                }
                pool[slot + 44] = mode;
                // Field 45 packs moveAxis + 1 in the high byte, which keeps -1 storable, and the
                // tick count in the low byte.
                pool[slot + 45] = (short) (pool[slot + 45] & 0xFF | moveAxis + 1 << 8 & 0xFF00);
                pool[slot + 45] = (short) (pool[slot + 45] & 0xFF00 | moveTicks & 0xFF);
            }
            final short dirToCheck = (short) getFacing(pool, slot);
            final short state = pool[slot + 29];
            // State 2 sets the idle animation and then 4. Attack state 16 restarts the attack
            // animation as 32. Walking states 0x180 become 256 with the walk animation. Dying
            // state 1024 runs once, moving to 2048.
            if (state != 2) {
                if ((state & 0x30) != 0) {
                    if (state == 16) {
                        setSoldierFrame(slotHandle, (short) 2, dirToCheck);
                        pool[slot + 29] = 32;
                        setFrame(slotHandle, (short) 0);
                    }
                    // The attack ends when its animation finishes; vehicles return to idle
                    // at once.
                    if (isAnimDone(slotHandle) || isVehicle(pool, slot)) {
                        pool[slot + 29] = 2;
                        return;
                    }
                } else {
                    if ((state & 0x180) != 0) {
                        pool[slot + 29] = 256;
                        setSoldierFrame(slotHandle, (short) 1, dirToCheck);
                        return;
                    }
                    if (state == 1024) {
                        pool[slot + 29] = 2048;
                        // On death the soldier is recorded as done for the level, alerts others,
                        // shows sixteen explosions for vehicles or one death effect otherwise,
                        // drops its weapon and queues its event.
                        GameLoop.setObjectDone(slot, GameLoop.currentLevel, 19, 52);
                        alertNearby();
                        if (isVehicle(pool, slot)) {
                            for (int j = 0; j < 16; j++) {
                                GameLoop.playEffect((short) 0, centerX - (width >> 1) + GameLoop.nextRandom() % width,
                                        centerY - (height >> 1) + GameLoop.nextRandom() % height, dirToCheck);
                            }
                        } else {
                            GameLoop.requestSound(8, false);
                            GameLoop.playEffect((short) 8, centerX, centerY, dirToCheck);
                        }
                        // The dropped entity has type id weaponKind + 3, which onContact
                        // maps back to weapon slot weaponKind; kind 0 drops nothing.
                        if (weaponKind != 0) {
                            GameLoop.putOnLists(createObject((short) (weaponKind + 3), (short) (centerX - 4),
                                    (short) (centerY - 4), false, false, false, (short) -1, (short) 1, 1));
                        }
                        queueRelease(slotHandle);
                        GameLoop.queueEvent(pool[slot + 23]);
                    }
                }
                return;
            }
            setSoldierFrame(slotHandle, (short) 0, dirToCheck);
            pool[slot + 29] = 4;
        } else if (type == 9) {
            final short slot = getSlotIndex(slotHandle);
            final short[] pool = getSlotArray((short) 9);
            final short phase = pool[slot + 24];
            // A switch moves through phases 1, 2, 3 and 5 one per frame and then returns to 0,
            // queuing its release event. It leaves phase 1 only while field 25 is 0.
            if (phase == 1 && pool[slot + 25] == 0) {
                pool[slot + 24] = 2;
            } else if (phase == 2) {
                pool[slot + 24] = 3;
            } else if (phase == 5) {
                pool[slot + 24] = 0;
                if (pool[slot + 30] == 1) {
                    setFrame(slotHandle, (short) 0);
                    GameLoop.queueEvent(pool[slot + 27]);
                } else {
                    GameLoop.queueEvent(pool[slot + 29]);
                }
            } else if (phase == 3) {
                pool[slot + 24] = 5;
            }
        } else if (type == 10) {
            updatePlatform(slotHandle);
        }
    }

    /**
     * Draws an entity by type. Soldier and sprite animations advance here, and doors move here, so
     * these change once per drawn frame.
     */
    static final void drawEntity(final short slotHandle, final Graphics g, final int offX, final int offY) {
        final short type = getSlotType(slotHandle);
        final short slot = getSlotIndex(slotHandle);
        final short[] pool = getSlotArray(type);
        if (type == 1) {
            final int cx = (pool[slot] & 0x7FFF) + offX;
            final int cy = (pool[slot + 1] & 0x7FFF) + offY;
            final int hbW = pool[slot + 2] >> 8 & 0xFF;
            final int hbH = pool[slot + 2] & 0xFF;
            final int heading = ((pool[slot + 1] & 0x8000) != 0) ? 2 : 0;
            // Unflagged rectangles are filled at their position in the current colour.
            if (heading != 2) {
                g.fillRect(cx, cy, hbW, hbH);
                return;
            }
            // Rectangles flagged in y are drawn shifted away from the centre by 1/8 of their
            // distance; 80 pixels right of centre draws 10 pixels further right.
            g.fillRect(cx + (16 * (cx - GameLoop.centerX) >> 7), cy + (16 * (cy - GameLoop.centerY) >> 7), hbW, hbH);
        } else if (type == 3) {
            drawTiledImage(g, offX, offY, pool[slot], pool[slot + 1], pool[slot + 3], pool[slot + 4], pool[slot + 2]);
        } else if (type == 5) {
            drawWall(pool, slot, g, offX, offY);
        } else if (type == 11) {
            g.setColor(240, 240, 240);
            // Doors draw as walls and are then stepped here.
            drawWall(pool, slot, g, offX, offY);
            final boolean isHorizontal = (pool[slot + 3] & 0x1) == 0;
            final boolean isForward = pool[slot + 8] == 1;
            final short doorX = pool[slot];
            final short doorY = pool[slot + 1];
            final short playerX = getSlotData(playerId)[getSlotIndex(playerId)];
            final short playerY = getSlotData(playerId)[getSlotIndex(playerId) + 1];
            final short length = pool[slot + 6];
            final short opened = pool[slot + 11];
            boolean near;
            // getWallSize above 72 means 144-pixel doors, which test a box around the door.
            // Smaller doors use a squared distance of 5000 (about 70 pixels) from a point that
            // follows the opened amount.
            if (getWallSize(pool[slot + 2] / 16) > 72) {
                if (isHorizontal) {
                    near = playerX >= doorX - length && playerX < doorX + (length << 1) && playerY >= doorY - 38
                            && playerY <= doorY + 38;
                } else {
                    near = playerX >= doorX - 38 && playerX < doorX + 38 && playerY >= doorY && playerY <= doorY + length;
                }
            } else {
                int diffX;
                int diffY;
                if (isHorizontal) {
                    if (isForward) {
                        diffX = playerX - (doorX + (length + (length - opened)));
                    } else {
                        diffX = playerX - (doorX - (length - opened));
                    }
                    diffY = playerY - doorY;
                } else {
                    diffX = playerX - doorX;
                    if (isForward) {
                        diffY = playerY - (doorY + (length + (length - opened)));
                    } else {
                        diffY = playerY - (doorY - (length - opened));
                    }
                }
                near = diffX * diffX + diffY * diffY < 5000;
            }
            // Doors with field 9 at 0 open when the player is near: speed -4, and the box becomes
            // kind 50 with no flags, which tryHitTarget ignores. When the player is away and the
            // door is nearly open (field 11 below 4), it closes at +4 and the box becomes solid
            // again.
            final short box = pool[slot + 10];
            if (pool[slot + 9] == 0) {
                final short[] boxPool = getSlotData(box);
                final short boxSlot = getSlotIndex(box);
                if (near) {
                    if (!alarmActive) {
                        alarmActive = true;
                        GameLoop.requestSound(10, false);
                    }
                    pool[slot + 7] = -4;
                    boxPool[boxSlot + 3] = 50;
                    boxPool[boxSlot + 2] = 0;
                } else if (opened != length && opened - 4 < 0) {
                    if (alarmActive) {
                        GameLoop.requestSound(10, false);
                        alarmActive = false;
                    }
                    pool[slot + 7] = 4;
                    boxPool[boxSlot + 3] = 0;
                    boxPool[boxSlot + 2] = 545;
                }
            } else if (near) {
                if (!alarmPlayed) {
                    alarmPlayed = true;
                    GameLoop.playEffect((short) 21, 0, 0, 0);
                }
            } else {
                alarmPlayed = false;
            }
            // Speeds below 4 are not applied, and reaching 0 or the full length stops the door. A
            // 64-pixel door takes 16 frames to open.
            int step = 0;
            if (Math.abs(pool[slot + 7]) >= 4) {
                step = pool[slot + 7];
            }
            if (opened + step < 0) {
                pool[slot + 7] = (short) (-pool[slot + 7]);
                step = 0;
                pool[slot + 7] = 0;
            } else if (opened + step > length) {
                pool[slot + 7] = (short) (-pool[slot + 7]);
                step = 0;
                pool[slot + 7] = 0;
            }
            pool[slot + 11] += step;
            // The door slides by the same step as field 11: forward doors toward +x or +y and the
            // others toward -x or -y.
            if (isForward) {
                if (isHorizontal) {
                    pool[slot] += step;
                } else {
                    pool[slot + 1] += step;
                }
            } else {
                if (!isHorizontal) {
                    pool[slot + 1] -= step;
                    return;
                }
                pool[slot] -= step;
            }
        } else if (type == 8) {
            // Keeps the weapon or part sprite on the soldier's position before it is drawn.
            final short helper = pool[slot + 42];
            getSlotData(helper)[getSlotIndex(helper)] = pool[slot];
            getSlotData(pool[slot + 42])[getSlotIndex(pool[slot + 42]) + 1] = pool[slot + 1];
            final int facing = getFacing(pool, slot);
            if (!isVehicle(pool, slot)) {
                int weaponOffY = 0;
                int weaponOffX = 0;
                // While walking (0x380) the weapon bobs by frame: -1 on frames 3 and 5, +1 on
                // frame 1 and -2 on frame 4. The bob is mirrored for facing 0, moved to y for
                // facings 2 and 6, and raised 9 pixels for facing 0.
                if ((pool[slot + 29] & 0x380) != 0) {
                    int frame;
                    if ((frame = getFrame(pool, slot)) != 3 && frame != 5) {
                        if (frame == 1) {
                            weaponOffX = 1;
                        } else if (frame == 4) {
                            weaponOffX = -2;
                        }
                    } else {
                        weaponOffX = -1;
                    }
                    if (facing == 0) {
                        weaponOffX = -weaponOffX;
                    } else if (facing == 2 || facing == 6) {
                        weaponOffY = weaponOffX;
                        weaponOffX = 0;
                    }
                    if (facing == 0) {
                        weaponOffY -= 9;
                    }
                } else {
                    final short animLength = getAnimLength(pool[slot + 18]);
                    final int frame = getFrame(pool, slot);
                    int distance;
                    // Otherwise the weapon pulls back along the facing: while dying (2048) by half
                    // the frame up to 3, in other states by the frames left in the animation.
                    if (pool[slot + 29] == 2048) {
                        if ((distance = frame >> 1) > 3) {
                            distance = 3;
                        }
                    } else {
                        distance = animLength - frame;
                    }
                    final int packed = GameLoop.packDirection(facing, distance);
                    weaponOffX = -(packed >> 16 & 0xFFFF);
                    weaponOffY = -(packed & 0xFFFF);
                }
                advanceAnimation(slotHandle);
                drawWithOffset(slotHandle, g, offX, offY);
                drawEntity(pool[slot + 42], g, (short) (offX + weaponOffX), (short) (offY + weaponOffY));
                return;
            }
            // A vehicle draws its one part sprite several times with a different animation each
            // time: two wheels 14 pixels either side along its axis using the body's frame, then
            // the body, two lights from spriteTable[116 + angle] and a top from spriteTable[120 +
            // angle].
            final short helperAngle = (short) (getFacing(pool, slot) >> 1);
            final short part = pool[slot + 42];
            advanceAnimation(slotHandle);
            final int frame = getFrame(pool, slot);
            final boolean isSideways = helperAngle == 1 || helperAngle == 3;
            final int wheelAnim = isSideways ? 1336 : 1327;
            int partX = -14;
            int partY = 0;
            if (isSideways) {
                partY = -14;
                partX = 0;
            }
            setAnimation(part, (short) wheelAnim);
            setFrame(part, (short) frame);
            drawWithOffset(part, g, partX + offX, partY + offY);
            partX = 14;
            partY = 0;
            if (isSideways) {
                partY = 14;
                partX = 0;
            }
            setAnimation(part, (short) wheelAnim);
            setFrame(part, (short) frame);
            drawWithOffset(part, g, partX + offX, partY + offY);
            drawWithOffset(slotHandle, g, offX, offY);
            int lightX = -11;
            int lightY = (helperAngle != 0 && helperAngle != 3) ? 3 : -3;
            if (isSideways) {
                final int swap = lightX;
                lightX = lightY;
                lightY = swap;
            }
            setAnimation(part, spriteTable[helperAngle + 116]);
            drawWithOffset(part, g, lightX + offX, lightY + offY);
            lightX = 10;
            lightY = (helperAngle != 0 && helperAngle != 3) ? 3 : -3;
            if (isSideways) {
                final int swap = lightX;
                lightX = lightY;
                lightY = swap;
            }
            setAnimation(part, spriteTable[helperAngle + 116]);
            drawWithOffset(part, g, lightX + offX, lightY + offY);
            int topX = 0;
            int topY = -1;
            if (isSideways) {
                topY = 0;
                topX = -1;
            }
            setAnimation(part, spriteTable[helperAngle + 120]);
            drawWithOffset(part, g, topX + offX, topY + offY);
        } else {
            advanceAnimation(slotHandle);
            // The player is no longer drawn once the exit animation in state 0x400000 has
            // finished.
            if (playerId == slotHandle && playerState == 4194304 && isAnimDone(playerId)) {
                return;
            }
            drawWithOffset(slotHandle, g, offX, offY);
        }
    }

    /**
     * Six bits, so frame counts above 63 wrap.
     */
    private static int getFrameCount(final short[] pool, final short slot) {
        return pool[slot + 21] >> 8 & 0x3F;
    }

    /**
     * Type ids 8 and up make the short negative, but the shift and mask still recover them: 0x8030
     * gives 8.
     */
    public static short getSlotType(final short handle) {
        return (short) (handle >> 12 & 0xF);
    }

    public static short[] getSlotArray(final short typeId) {
        return entitySlots[typeId].data;
    }

    public static short getSlotIndex(final short handle) {
        return (short) (handle & 0xFFF);
    }

    public static short[] getSlotData(final short handle) {
        return entitySlots[getSlotType(handle)].data;
    }

    /**
     * True for types 0..3.
     */
    public static final boolean isPlayerSlot(final short type) {
        return type < 4;
    }

    public static final short getSpriteWidth(final short[] pool, final short slot) {
        return (short) (pool[slot + 2] >> 8 & 0xFF);
    }

    public static final short getSpriteHeight(final short[] pool, final short slot) {
        return (short) (pool[slot + 2] & 0xFF);
    }

    public static final short getWidthOf(final short handle) {
        return getSpriteWidth(getSlotArray(getSlotType(handle)), getSlotIndex(handle));
    }

    public static final short getHeightOf(final short handle) {
        return getSpriteHeight(getSlotArray(getSlotType(handle)), getSlotIndex(handle));
    }

    /**
     * Width and height share field 2, one byte each, so each setter keeps the other byte and
     * values over 255 wrap.
     */
    private static void setWidth(final short[] pool, final short slot, final short value) {
        pool[slot + 2] = (short) ((value << 8 & 0xFF00) | (getSpriteHeight(pool, slot) & 0xFF));
    }

    private static void setHeight(final short[] pool, final short slot, final short value) {
        pool[slot + 2] = (short) ((getSpriteWidth(pool, slot) << 8 & 0xFF00) | (value & 0xFF));
    }

    /**
     * Both axes are biased by 127 in one byte each of field 3, giving moves from -127 to 128.
     */
    public static final short getMoveX(final short[] p, final short slot) {
        return (short) ((p[slot + 3] >> 8 & 0xFF) - 127);
    }

    public static final short getMoveY(final short[] p, final short slot) {
        return (short) ((p[slot + 3] & 0xFF) - 127);
    }

    private static short getMoveXOf(final short handle) {
        return getMoveX(getSlotArray(getSlotType(handle)), getSlotIndex(handle));
    }

    private static short getMoveYOf(final short handle) {
        return getMoveY(getSlotArray(getSlotType(handle)), getSlotIndex(handle));
    }

    public static final void setMoveX(final short[] p, final short slot, final short value) {
        p[slot + 3] = (short) ((value + 127 << 8 & 0xFF00) | ((getMoveY(p, slot) + 127) & 0xFF));
    }

    public static final void setMoveY(final short[] p, final short slot, final short value) {
        p[slot + 3] = (short) ((getMoveX(p, slot) + 127 << 8 & 0xFF00) | ((value + 127) & 0xFF));
    }

    /**
     * Field 24 of objects holds the type id in its high byte and idx1 in its low byte, which
     * getFlags returns.
     */
    private static void setTypeBits(final short[] p, final short slot, final short value) {
        p[slot + 24] = (short) (((value & 0xFF) << 8) | (p[slot + 24] & 0xFF));
    }

    private static short getTypeBits(final short[] p, final short slot) {
        return (short) (p[slot + 24] >> 8 & 0xFF);
    }

    public static final short getFlags(final short[] p, final short slot) {
        return (short) (p[slot + 24] & 0xFF);
    }

    /**
     * The mask keeps the low byte (drop id + 1) and bit 9 (mode), so only bit 8 is replaced. value
     * should be 0 or 1.
     */
    private static void setStateBits(final short[] p, final short slot, final short value) {
        p[slot + 25] = (short) ((value << 8) | (p[slot + 25] & 0x2FF));
    }

    private static void setMode(final short[] p, final short slot, final short value) {
        p[slot + 25] = (short) ((value << 9) | (p[slot + 25] & 0x1FF));
    }

    /**
     * A stored 0 gives -1, meaning no drop.
     */
    private static int getDropId(final short[] p, final short slot) {
        return (p[slot + 25] & 0xFF) - 1;
    }

    /**
     * Field 21 packs the frame delay in bits 0-7, the frame count in bits 8-13 and team + 1 in
     * bits 14-15.
     */
    public static final short getFrameDelay(final short[] p, final short slot) {
        return (short) (p[slot + 21] & 0xFF);
    }

    public static final short getTeam(final short[] p, final short slot) {
        // Reverses the team + 1 stored by initEntity, giving -1..2.
        return (short) ((p[slot + 21] >> 14 & 0x3) - 1);
    }

    private static void setFrameCount(final short[] p, final short slot, final short value) {
        p[slot + 21] = (short) ((p[slot + 21] & 0xC0FF) | ((value & 0x3F) << 8));
    }

    /**
     * Field 20 packs the frame in bits 0-7, the facing in bits 8-10 and the phase (0 stopped, 1
     * forward, 2 backward) in bits 11-12.
     */
    private static int getFrame(final short[] p, final short slot) {
        return p[slot + 20] & 0xFF;
    }

    private static int getFacing(final short[] p, final short slot) {
        return p[slot + 20] >> 8 & 0x7;
    }

    private static int getAnimPhase(final short[] p, final short slot) {
        return p[slot + 20] >> 11 & 0x3;
    }

    private static void setFrameBits(final short[] p, final short slot, final short value) {
        p[slot + 20] = (short) ((p[slot + 20] & 0xFF00) | (value & 0xFF));
    }

    /**
     * The mask keeps the frame and phase, and value must be 0..7 to stay in the facing bits.
     */
    public static final void setFacingBits(final short[] p, final short slot, final short value) {
        p[slot + 20] = (short) ((p[slot + 20] & 0x18FF) | (value << 8));
    }

    /**
     * The mask keeps the frame and facing.
     */
    private static void setPhase(final short[] p, final short slot, final short value) {
        p[slot + 20] = (short) ((p[slot + 20] & 0x7FF) | (value << 11));
    }

    static {
        byte[] weaponOrder = {0, 0, 1, 2, 3, 5};
        frameOffsets = new byte[] {0, 8, 8, 16, 24, 32, 40, 40, 48, 48, 56, 64};
        drawOffsets = new byte[] {6, -7, 19, 6, 2, 19, -7, 6, 9, -7, 17, 9, 0, 19, -7, 9, 9, -10, 15, 6, -2, 14, -8, 6,
                11, -10, 22, 12, -1, 22, -13, 12, 5, -12, 9, 3, -6, 9, -11, 3, 4, -2, 32, 4, 4, 32, -3, 4, 4, -4, 33, 4,
                4, 34, -5, 2, 4, 0, 33, 5, 5, 32, -4, 5, 0, -14, 32, -2, 0, 30, -14, -2};
        // Room for 16 wall types of 16 slices each.
        imageCache = new Image[256];
        reciprocalTable = null;
        switchAnims = new int[] {-1, 1515};
        hitCounter = 0;
        objectAnims = new short[] {1510, 1505, 1683, 1686, 1505, 1505, 1691, 1505, 1505, 1696, 1505, 1505, 1701,
                1706, 1716, 1505, 1505, 1505, 1505, 1721, 1726, 1731, 1736, 1741, 1746, 1751, 1756, 1711, 1505, 1505,
                1522, 1527, 1761, 1532, 1537, 1542, 1547, 1552, 1552, 1552, 1465, 1485, 1470, 1490, 1475, 1495, 1480,
                1500, 1557, 1634};
        objectHealth = new byte[] {10, 6, 10, 10, 6, 6, 10, 6, 6, 10, 6, 6, 10, 10, 10, 6, 6, 6, 6, 10, 10, 10, 10,
                10, 10, 10, 20, 10, 6, 6, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
        short[] weaponAngleTypes = {0, 1, 3, 0};
        weaponSpriteIds = new short[] {104, 96, 100, 108};
        soldierHealth = new short[] {3, 6, 8, 80, 80, 80};
        alarmPlayed = false;
        alarmActive = false;
        weaponSlots = new short[6];
        ammoCounts = new byte[6];
        ammoReserve = new byte[6];
        playerAnim = 0;
        // Twelve entity types, 0..11. The lists themselves are created by initEntitySlots.
        entitySlots = new ShortArrayList[12];
        entityFlags = new ShortArrayList[12];
        slotCapacity = new short[12];
        activeList = new ShortArrayList(0);
    }
}

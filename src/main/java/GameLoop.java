import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 驱动游戏：会话启动、每帧更新与绘制、关卡加载、碰撞、特效、HUD、菜单与声音
 */
public final class GameLoop implements Runnable {
    static GameCanvas canvas;
    /**
     * The Graphics of the frame being drawn; HudRenderer saves and restores its clip.
     */
    static Graphics graphics;
    static int screenWidth;
    static int screenHeight;
    static int screenW;
    static int screenH;
    static int centerX;
    static int centerY;
    static int canvasW;
    static int canvasH;
    static boolean confirmMode = false;
    static boolean menuOpen = false;
    static boolean showMap = false;

    /**
     * Lists 0 floor patches, 1 rectangles, walls and doors, 2 sprites, 3 the event queue and 4 the
     * collision list, which also holds every live entity that is updated each tick. A removed
     * entry reads -1.
     */
    static ShortArrayList[] entityLists;
    private static Random random = new Random();

    // 关卡状态：pendingLoad 1 重新开始，-1 换关并保留武器，0 无
    static int currentLevel = -1;
    static int pendingLoad = 1;
    static int pendingLevel = 0;
    static int pendingPosArg = -1;
    /**
     * [1] scales health and damage. From 19 (soldiers) and 83 (objects) on, four bytes per level
     * hold a done bit per record, so a reload does not bring them back.
     */
    static byte[] saveData = new byte[147];
    static int scrollX;
    static int scrollY;
    static int maxScrollX;
    static int maxScrollY;
    static int viewX;
    static int viewY;
    private static short[] doorHandles = new short[16];

    private static Image wallImage;
    private static Image[] tileImages = new Image[32];
    private static Image[] patternImages = new Image[16];

    /**
     * World effects, five words each: animation, x, y, frame, ticks on the frame. -1 marks a free
     * record.
     */
    private static short[] effects = new short[32 * 5];
    /**
     * HUD icons 85..99 stand for the notices of effects 11..25; updateState waits on 98 and 99.
     */
    static int hudIconId = -1;
    private static int hudIconTimer;
    private static int hudTimer;
    static int messageId = -1;
    private static int messageStart;
    private static int messageTimer;
    private static int menuIndex;
    private static boolean askExit;

    // 声音：请求由音频线程播放
    private static final Object soundLock = new Object();
    private static Thread audioThread;
    static Player[] players = new Player[11];
    private static int soundRequest = -1;
    private static boolean soundLoop;

    /**
     * 首次调用创建画布并载入数据表，之后仅恢复画布
     */
    static void initGameSession() {
        // Later calls only make the canvas current again.
        if (canvas != null) {
            Display.getDisplay(FearItself2.instance).setCurrent(canvas);
            return;
        }
        canvas = new GameCanvas();
        screenWidth = screenW = canvasW = canvas.getWidth();
        screenHeight = screenH = canvasH = canvas.getHeight();
        centerX = screenW >> 1;
        centerY = screenH >> 1;
        entityLists = new ShortArrayList[5];
        for (int i = 0; i < 5; i++) {
            entityLists[i] = new ShortArrayList(16);
        }
        EntityManager.initEntitySlots();
        EntityManager.loadTables(FearItself2.instance.getClass().getResourceAsStream("/tables.bin"));
        // The reciprocal table is sized from the screen fields, so they are set first.
        EntityManager.initReciprocals();
        canvas.startGame();
    }

    /**
     * 每帧更新一次（40毫秒）
     */
    static void updateFrame() {
        // Key edges as the pause loop makes them: keyJustPressed is non-zero only on the tick
        // keyState changed.
        if (GameCanvas.keyState != GameCanvas.keyPrevious) {
            GameCanvas.keyPrevious = GameCanvas.keyJustPressed = GameCanvas.keyState;
        } else {
            GameCanvas.keyJustPressed = 0;
        }
        if (pendingLoad != 0) {
            loadLevel();
        }
        if (menuOpen) {
            updateMenu();
            return;
        }
        // Opening the menu ends the tick before input or movement.
        if (GameCanvas.isKeyJustPressed(512 | 1024)) {
            menuOpen = true;
            askExit = false;
            menuIndex = 0;
            return;
        }
        // The decrement runs only while a message is up. Any key newly pressed this tick closes it
        // early.
        if (messageTimer > 0 && (--messageTimer == 0 || GameCanvas.keyJustPressed != 0)) {
            messageTimer = 0;
            messageId = -1;
        }
        EntityManager.handleInput();
        EntityManager.updateState();
        ShortArrayList list = entityLists[4];
        for (int i = 0; i < list.size; i++) {
            short h = list.data[i];
            // Removed entries, the player and boxes are skipped here. The player is updated after
            // collisions.
            if (h != -1 && h != EntityManager.playerId && EntityManager.getSlotType(h) != 2) {
                EntityManager.updateEntity(h);
            }
        }
        // Only movers resolve: the player, soldiers and shots. Everything else is met from their
        // side, so each pair is handled once and a pickup is taken once.
        for (int i = 0; i < list.size; i++) {
            short h = list.data[i];
            if (h != -1) {
                short type = EntityManager.getSlotType(h);
                if (type == 4 || type == 6 || type == 8) {
                    resolveCollisions(h, list);
                }
            }
        }
        // The player's tile contacts of this tick (exit, 51, 52) are read now and cleared.
        EntityManager.updateEntity(EntityManager.playerId);
        // Moves are added once, after every collision pass has bent them, and then zeroed. The
        // next tick starts from no move.
        for (int i = 0; i < list.size; i++) {
            short h = list.data[i];
            if (h != -1 && EntityManager.getSlotType(h) != 2) {
                short[] p = EntityManager.getSlotData(h);
                short s = EntityManager.getSlotIndex(h);
                p[s] += EntityManager.getMoveX(p, s);
                p[s + 1] += EntityManager.getMoveY(p, s);
                EntityManager.setMoveX(p, s, (short) 0);
                EntityManager.setMoveY(p, s, (short) 0);
                // Bit 0x4000 marks an entity blocked in this tick only.
                p[s + 5] &= ~0x4000;
            }
        }
        for (int i = 0; i < effects.length; i += 5) {
            short anim = effects[i];
            // The low byte of the frame table's second word is the ticks per frame. The record is
            // freed after the last frame.
            if (anim != -1 && ++effects[i + 4] >= (EntityManager.frameTable[anim + 1] & 0xFF)) {
                effects[i + 4] = 0;
                if (++effects[i + 3] >= EntityManager.getAnimLength(anim)) {
                    effects[i] = -1;
                }
            }
        }
        if (hudTimer > 0) {
            hudTimer--;
        }
        if (hudIconTimer > 0 && --hudIconTimer == 0) {
            hudIconId = -1;
        }
        runEvents();
        // This runs after every pass over the lists for this tick.
        EntityManager.releaseAllSlots();
    }

    /**
     * 载入pendingLevel关卡；重新开始时重置状态，换关时保留武器与弹药
     */
    private static void loadLevel() {
        // pendingLoad is cleared first, so the load runs once.
        final boolean restart = pendingLoad == 1;
        final int level = pendingLevel;
        pendingLoad = 0;
        // A paint from the event thread draws nothing while the level is half built.
        currentLevel = -1;
        if (!restart) {
            // initWeapons rebuilds the weapons from these counts; -1 is a slot not owned.
            final short[] pool = EntityManager.getSlotArray((short) 0);
            for (int i = 0; i < 6; i++) {
                final short w = EntityManager.weaponSlots[i];
                EntityManager.ammoCounts[i] = (byte) (w == -1 ? -1 : pool[EntityManager.getSlotIndex(w) + 1]);
                EntityManager.ammoReserve[i] = (byte) (w == -1 ? 0 : pool[EntityManager.getSlotIndex(w) + 2]);
            }
        }
        EntityManager.clearEntities();
        for (int i = 0; i < 5; i++) {
            entityLists[i].size = 0;
        }
        // Health, armour and the rest are reset only on restart.
        if (restart) {
            EntityManager.resetState();
        }
        EntityManager.initWeapons();
        try {
            final InputStream in = FearItself2.instance.getClass().getResourceAsStream("/level" + level + ".bin");
            EntityManager.loadLevelTables(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        final short[] a = EntityManager.levelTableA;
        scrollX = a[0];
        scrollY = a[1];
        maxScrollX = a[2];
        maxScrollY = a[3];
        // A negative pendingPosArg selects start point 0. If no start record matches, playerId
        // stays -1.
        final int start = pendingPosArg < 0 ? 0 : pendingPosArg;
        int starts = 0;
        int doors = 0;
        EntityManager.playerId = -1;
        // Each record starts with its entity type; the field order follows the constructors.
        for (int i = 4; i < a.length;) {
            final int type = a[i++];
            short h = -1;
            if (type == 1) {
                h = EntityManager.createRect(a[i], a[i + 1], a[i + 2], a[i + 3], a[i + 4]);
                i += 5;
            } else if (type == 2) {
                h = EntityManager.createBox(a[i], a[i + 1], a[i + 2], a[i + 3], a[i + 4]);
                i += 5;
            } else if (type == 3) {
                h = EntityManager.createFloorPatch(a[i], a[i + 1], a[i + 2], a[i + 3], a[i + 4], a[i + 5]);
                i += 6;
            } else if (type == 4) {
                // The n-th start record is start point n.
                if (starts++ == start) {
                    h = EntityManager.playerId = EntityManager.createSprite(a[i], a[i + 1], a[i + 2], a[i + 3], a[i + 4]);
                }
                i += 5;
            } else if (type == 5) {
                h = EntityManager.createWall(a[i], a[i + 1], a[i + 2], a[i + 3], a[i + 4], a[i + 5]);
                EntityManager.loadWallImages(a[i + 1]);
                i += 6;
            } else if (type == 7) {
                h = EntityManager.createObject(a[i], a[i + 1], a[i + 2], a[i + 3] != 0, a[i + 4] != 0, a[i + 5] != 0,
                        a[i + 6], a[i + 7], a[i + 8]);
                // The record's tenth word goes to field 23 before the done check. A record that is
                // released still consumes all its words.
                EntityManager.getSlotData(h)[EntityManager.getSlotIndex(h) + 23] = a[i + 9];
                h = keepUnlessDone(h, level, 83, 27);
                i += 10;
            } else if (type == 8) {
                h = EntityManager.createSoldier(a[i], a[i + 1], a[i + 2], a[i + 3]);
                EntityManager.getSlotData(h)[EntityManager.getSlotIndex(h) + 23] = a[i + 4];
                for (int n = 0; n < a[i + 5]; n++) {
                    EntityManager.addWaypoint(h, a[i + 6 + 2 * n], a[i + 7 + 2 * n]);
                }
                h = keepUnlessDone(h, level, 19, 52);
                // A soldier record is 6 words plus 2 per waypoint. For example, 3 waypoints take
                // 12 words after the type.
                i += 6 + 2 * a[i + 5];
            } else if (type == 9) {
                h = EntityManager.createSwitch(a[i], a[i + 1], a[i + 2], a[i + 3], a[i + 4], a[i + 5]);
                for (int n = 0; n < 4; n++) {
                    EntityManager.getSlotData(h)[EntityManager.getSlotIndex(h) + 26 + n] = a[i + 6 + n];
                }
                i += 10;
            } else if (type == 10) {
                h = EntityManager.createPlatform(a[i], a[i + 1], a[i + 2], a[i + 3], a[i + 4], a[i + 5] != 0);
                for (int n = 0; n < a[i + 6]; n++) {
                    EntityManager.addPathPoint(h, a[i + 7 + 2 * n], a[i + 8 + 2 * n]);
                }
                i += 7 + 2 * a[i + 6];
            } else if (type == 11) {
                // Doors are numbered in file order. Event arguments index this array, which holds
                // 16.
                h = doorHandles[doors++] = EntityManager.createDoor(a[i], a[i + 1], a[i + 2], a[i + 3], a[i + 4],
                        a[i + 5] != 0, a[i + 6] != 0);
                EntityManager.loadWallImages(a[i]);
                i += 7;
            }
            if (h != -1) {
                putOnLists(h);
            }
        }
        for (int i = 0; i < effects.length; i += 5) {
            effects[i] = -1;
        }
        final short[] p = EntityManager.getSlotData(EntityManager.playerId);
        final short s = EntityManager.getSlotIndex(EntityManager.playerId);
        // Player coordinates are given relative to the level origin, and setCameraTarget adds
        // scrollX and scrollY back.
        setCameraTarget(p[s] - scrollX, p[s + 1] - scrollY);
        showHud();
        // This is set last, so renderFrame draws the level only once it is complete.
        currentLevel = level;
    }

    /**
     * A record done in an earlier visit is released at once. It is still created, so the records
     * after it keep the pool offsets that their done bits are counted by.
     */
    private static short keepUnlessDone(short h, int level, int base, int cap) {
        final int n = EntityManager.getSlotIndex(h) / cap;
        // n is the record's position in its pool: slot index divided by the record size. For
        // example, soldier index 104 with cap 52 gives n 2, which is bit 2 of byte 19 + level * 4.
        // Only 32 records per level fit in the four bytes, so records from n 32 on are always
        // kept.
        if (n < 32 && (saveData[base + level * 4 + (n >> 3)] & 1 << (n & 7)) != 0) {
            EntityManager.queueRelease(h);
            return -1;
        }
        return h;
    }

    /**
     * This sets the bit that keepUnlessDone tests, with the same base and cap. Records from n 32
     * on are never stored, so they come back on every load.
     */
    static void setObjectDone(int slot, int level, int base, int cap) {
        final int n = slot / cap;
        if (n < 32) {
            saveData[base + level * 4 + (n >> 3)] |= (byte) (1 << (n & 7));
        }
    }

    /**
     * 把新实体放入所需的列表（关卡载入与运行时创建的射击、掉落物共用）
     */
    static void putOnLists(short handle) {
        final short type = EntityManager.getSlotType(handle);
        // Floor patches go on list 0. Rectangles, walls and doors go on list 1. All other types
        // are sprites that are both drawn and collided.
        if (type == 3) {
            EntityManager.putOnList(handle, (short) 0, (short) 0);
        } else if (type == 1 || type == 5 || type == 11) {
            EntityManager.putOnList(handle, (short) 0, (short) 1);
        } else if (type == 2 || type == 4) {
            // The player is drawn after the other sprites, so it is only on the collision list.
            EntityManager.putOnList(handle, (short) 1, (short) 4);
        } else {
            EntityManager.putOnList(handle, (short) 0, (short) 2);
            EntityManager.putOnList(handle, (short) 1, (short) 4);
        }
    }

    /**
     * Fills the first removed entry, so lists do not grow with every shot.
     */
    static short addToList(int listId, short handle) {
        final ShortArrayList list = entityLists[listId];
        // A reused position is returned like a new one, and removeFromList takes it back.
        for (int i = 0; i < list.size; i++) {
            if (list.data[i] == -1) {
                list.data[i] = handle;
                return (short) i;
            }
        }
        list.add(handle);
        return (short) (list.size - 1);
    }

    static void removeFromList(int listId, int index) {
        entityLists[listId].data[index] = -1;
    }

    static void registerBounds(short box, int x, int y, int w, int h) {
        addToList(4, box);
    }

    static void appendToList(ShortArrayList list, int value) {
        list.add(value);
    }

    static void queueEvent(short id) {
        if (id != -1) {
            appendToList(entityLists[3], id);
        }
    }

    /**
     * levelTableB holds triples: event id, action, argument. Action 0 unlocks and 1 locks the
     * level's door number arg; 2 shows text number arg.
     */
    private static void runEvents() {
        final ShortArrayList queue = entityLists[3];
        final short[] b = EntityManager.levelTableB;
        for (int i = 0; i < queue.size; i++) {
            // A trailing partial triple is never read.
            for (int j = 0; j + 2 < b.length; j += 3) {
                if (b[j] == queue.data[i]) {
                    if (b[j + 1] == 2) {
                        showMessage(b[j + 2], (short) 0);
                    } else {
                        final short door = doorHandles[b[j + 2]];
                        // The action value itself is stored in field 9, so the door keeps 0 or 1.
                        EntityManager.getSlotData(door)[EntityManager.getSlotIndex(door) + 9] = b[j + 1];
                    }
                }
            }
        }
        // The queue is emptied every tick. An event with no matching triple is dropped.
        queue.size = 0;
    }

    static void setCameraTarget(int x, int y) {
        // The view centres on the target but never leaves the level.
        int vx = x - (screenW >> 1);
        int vy = y - (screenH >> 1);
        // The upper bound is applied before 0. A level narrower than the screen therefore pins the
        // view to 0. For example, maxScrollX 200 and screenW 240 give -40, then 0.
        if (vx > maxScrollX - screenW) {
            vx = maxScrollX - screenW;
        }
        if (vx < 0) {
            vx = 0;
        }
        if (vy > maxScrollY - screenH) {
            vy = maxScrollY - screenH;
        }
        if (vy < 0) {
            vy = 0;
        }
        viewX = scrollX + vx;
        viewY = scrollY + vy;
    }

    static int nextRandom() {
        // The shift makes the value non-negative, 0 to 2^31 - 1, so % gives no negative results.
        return random.nextInt() >>> 1;
    }

    static int packDirection(int facing, int dist) {
        int dx = 0;
        int dy = 0;
        if (facing == 0) {
            dy = -dist;
        } else if (facing == 2) {
            dx = dist;
        } else if (facing == 4) {
            dy = dist;
        } else if (facing == 6) {
            dx = -dist;
        }
        // dy is masked to 16 bits so a negative dy does not fill the upper half. Callers unpack
        // with (short) casts. For example, facing 0 and dist 8 packs to 0x0000FFF8, and (short) of
        // that is -8.
        return (dx << 16) | (dy & 0xFFFF);
    }

    /**
     * The facing of a one-pixel step; a vertical step wins, as it does for the player's keys.
     */
    static int stepFacing(int stepX, int stepY) {
        if (stepY != 0) {
            return stepY < 0 ? 0 : 4;
        }
        if (stepX != 0) {
            return stepX > 0 ? 2 : 6;
        }
        return -1;
    }

    // ---- 碰撞 ----

    private static int[] rectA = new int[4];
    private static int[] rectB = new int[4];

    /**
     * x, y, w, h of a type-2 box (size in fields 4 and 5) or of an entity (size in field 2),
     * moved by its pending move when moved is set.
     */
    private static void readRect(short[] p, int i, boolean moved, int[] r) {
        // Boxes are recognised by their pool array, as their size fields differ from an entity's.
        if (p == EntityManager.getSlotArray((short) 2)) {
            r[0] = p[i];
            r[1] = p[i + 1];
            r[2] = p[i + 4];
            r[3] = p[i + 5];
            return;
        }
        r[0] = p[i] + (moved ? EntityManager.getMoveX(p, (short) i) : 0);
        r[1] = p[i + 1] + (moved ? EntityManager.getMoveY(p, (short) i) : 0);
        r[2] = EntityManager.getSpriteWidth(p, (short) i);
        r[3] = EntityManager.getSpriteHeight(p, (short) i);
    }

    /**
     * Edges that only touch give 0, which does not count as an overlap.
     */
    private static int overlapX() {
        return Math.min(rectA[0] + rectA[2], rectB[0] + rectB[2]) - Math.max(rectA[0], rectB[0]);
    }

    private static int overlapY() {
        return Math.min(rectA[1] + rectA[3], rectB[1] + rectB[3]) - Math.max(rectA[1], rectB[1]);
    }

    static boolean canInteract(short[] a, short ai, short[] b, short bi) {
        // Only a's pending move is applied, so b is tested where it stands.
        readRect(a, ai, true, rectA);
        readRect(b, bi, false, rectB);
        return overlapX() > 0 && overlapY() > 0;
    }

    static boolean overlapsBox(short[] a, short ai, short[] b, short bi) {
        readRect(a, ai, true, rectA);
        readRect(b, bi, true, rectB);
        return overlapX() > 0 && overlapY() > 0;
    }

    /**
     * With a type-2 box on one side, the other is pushed out along the smaller overlap. Two
     * entities that graze, at most 4 pixels across a's move, have a's move bent to slide past.
     */
    static boolean separateSprites(short[] a, short ai, short ah, short[] b, short bi, short bh) {
        final short[] boxes = EntityManager.getSlotArray((short) 2);
        readRect(a, ai, true, rectA);
        readRect(b, bi, true, rectB);
        final int ox = overlapX();
        final int oy = overlapY();
        if (ox <= 0 || oy <= 0) {
            return false;
        }
        short[] m = a;
        short mi = ai;
        // sign is -1 when the side to move lies before the other on an axis.
        int signX = rectA[0] + (rectA[2] >> 1) < rectB[0] + (rectB[2] >> 1) ? -1 : 1;
        int signY = rectA[1] + (rectA[3] >> 1) < rectB[1] + (rectB[3] >> 1) ? -1 : 1;
        boolean alongX;
        // Signs were taken from a's side. When a is the box, they are flipped so that b, the side
        // that moves, is pushed away. Pushing along the smaller overlap moves the least. For
        // example, ox 3 and oy 10 push 3 pixels on x.
        if (a == boxes || b == boxes) {
            if (a == boxes) {
                m = b;
                mi = bi;
                signX = -signX;
                signY = -signY;
            }
            alongX = ox <= oy;
        } else if (EntityManager.getMoveX(a, ai) != 0 && oy <= 4) {
            alongX = false;
        } else if (EntityManager.getMoveY(a, ai) != 0 && ox <= 4) {
            alongX = true;
        } else {
            return false;
        }
        if (alongX) {
            EntityManager.setMoveX(m, mi, (short) (EntityManager.getMoveX(m, mi) + signX * ox));
        } else {
            EntityManager.setMoveY(m, mi, (short) (EntityManager.getMoveY(m, mi) + signY * oy));
        }
        return true;
    }

    static void resolveCollisions(short handle, ShortArrayList list) {
        final boolean shot = EntityManager.getSlotType(handle) == 6;
        final short ai = EntityManager.getSlotIndex(handle);
        for (int i = 0; i < list.size; i++) {
            final short other = list.data[i];
            if (other == -1 || other == handle) {
                continue;
            }
            // Pools may be replaced by entities created on contact, so they are read each time.
            final short[] a = EntityManager.getSlotData(handle);
            final short[] b = EntityManager.getSlotData(other);
            final short bi = EntityManager.getSlotIndex(other);
            final short type = EntityManager.getSlotType(other);
            if (type == 2) {
                // Movers slide along solid boxes; shots are stopped and released by them.
                if (!shot && (b[bi + 2] & 0x1) != 0) {
                    separateSprites(a, ai, handle, b, bi, other);
                }
                if (EntityManager.tryHitTarget(a, ai, handle, b, bi, other) == 2 && shot) {
                    EntityManager.onContact(handle, other, 0);
                }
            } else if (shot) {
                // A shot has no collision flags of its own, so the entity meets it from its side.
                EntityManager.resolveCollision(b, bi, other, a, ai, handle);
            } else if (type != 6 && EntityManager.resolveCollision(a, ai, handle, b, bi, other) == 2) {
                // A blocked pair still touches: the player's charge and a soldier's alert need it.
                EntityManager.onContact(handle, other, 0);
            }
        }
    }

    /**
     * The point where a line from a's centre along dir meets b's near edge, packed x << 16 | y.
     */
    static int clampToEdge(int dir, short[] a, short ai, short[] b, short bi, short bh) {
        readRect(a, ai, false, rectA);
        readRect(b, bi, false, rectB);
        // The axis across dir stays at a's centre.
        int x = rectA[0] + (rectA[2] >> 1);
        int y = rectA[1] + (rectA[3] >> 1);
        if (dir == 0) {
            y = rectB[1] + rectB[3];
        } else if (dir == 2) {
            x = rectB[0];
        } else if (dir == 4) {
            y = rectB[1];
        } else {
            x = rectB[0] + rectB[2];
        }
        return x << 16 | y & 0xFFFF;
    }

    static boolean hasLineTo(short x, short y, short target, int dir, int range) {
        // The target is returned only if no blocking box or other hit comes first.
        return trace((short) -1, x, y, dir, range, target, false) == target;
    }

    static short findNearestSprite(short self, short x, short y, int dir, int range, boolean flag) {
        return trace(self, x, y, dir, range, (short) -1, flag);
    }

    /**
     * Walks from (x, y) along dir in 8-pixel steps, two per range step of 16 pixels, and returns
     * the first thing met: a blocking box, the target, or with no target the first entity that
     * shots hurt (0x20). Entities count within 8 pixels of the line. With skipTeam set, entities
     * of self's team (0x80) do not stop the line, so soldiers see past each other.
     */
    private static short trace(short self, int x, int y, int dir, int range, short target, boolean skipTeam) {
        final int packed = packDirection(dir, 8);
        final int dx = (short) (packed >> 16);
        final int dy = (short) packed;
        final ShortArrayList list = entityLists[4];
        // The walk checks range * 2 + 1 points. For example, range 3 tests the start and every 8
        // pixels out to 48.
        for (int step = 0; step <= range * 2; step++, x += dx, y += dy) {
            for (int i = 0; i < list.size; i++) {
                final short h = list.data[i];
                if (h == -1 || h == self) {
                    continue;
                }
                final short[] p = EntityManager.getSlotData(h);
                final short s = EntityManager.getSlotIndex(h);
                readRect(p, s, false, rectB);
                int margin = 8;
                if (EntityManager.getSlotType(h) == 2) {
                    if ((p[s + 2] & 0x1) == 0) {
                        continue;
                    }
                    margin = 0;
                } else if (target != -1 ? h != target : (p[s + 5] & 0x20) == 0 || skipTeam
                        && (p[s + 5] & 0x80) != 0 && (EntityManager.getSlotData(self)[EntityManager.getSlotIndex(self) + 5] & 0x80) != 0) {
                    continue;
                }
                // The half-open test uses margin 0 for boxes, so only a point inside a box stops
                // the line. Entities widen their rectangle by 8 on each side.
                if (x >= rectB[0] - margin && x < rectB[0] + rectB[2] + margin && y >= rectB[1] - margin
                        && y < rectB[1] + rectB[3] + margin) {
                    return h;
                }
            }
        }
        return -1;
    }

    // ---- 绘制 ----

    static void renderFrame(Graphics g) {
        graphics = g;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // While a level loads, only the black screen is drawn.
        if (currentLevel < 0) {
            return;
        }
        final int ox = -viewX;
        final int oy = -viewY;
        drawList(g, 0, ox, oy);
        // Rectangles are drawn in the colour set before them.
        g.setColor(0x606060);
        drawList(g, 1, ox, oy);
        drawList(g, 2, ox, oy);
        // The player and its weapon overlay are drawn after the other sprites, so they are on top.
        EntityManager.drawEntity(EntityManager.playerId, g, ox, oy);
        EntityManager.drawWeaponOverlay(g, ox, oy);
        for (int i = 0; i < effects.length; i += 5) {
            if (effects[i] != -1) {
                EntityManager.drawSpriteAt(g, ox, oy, effects[i + 1], effects[i + 2], effects[i], effects[i + 3]);
            }
        }
        // The HUD is drawn with the whole screen as its clip.
        g.setClip(0, 0, screenWidth, screenHeight);
        drawHud(g);
    }

    private static void drawList(Graphics g, int listId, int ox, int oy) {
        final ShortArrayList list = entityLists[listId];
        for (int i = 0; i < list.size; i++) {
            if (list.data[i] != -1) {
                EntityManager.drawEntity(list.data[i], g, ox, oy);
            }
        }
    }

    private static void drawHud(Graphics g) {
        final int line = HudRenderer.lineHeight;
        HudRenderer.drawShadowText(g, 2, screenHeight - line, 25);
        if (hudTimer > 0) {
            HudRenderer.drawShadowText(g, 2, 2, 8);
            drawNumber(g, 22, 2, EntityManager.playerHealth);
            HudRenderer.drawShadowText(g, 2, 2 + line, 9);
            drawNumber(g, 22, 2 + line, EntityManager.armour);
            final short w = EntityManager.currentWeapon;
            if (w != -1) {
                final short[] pool = EntityManager.getSlotArray((short) 0);
                final short s = EntityManager.getSlotIndex(w);
                drawNumber(g, screenWidth - 44, 2, pool[s + 1]);
                drawNumber(g, screenWidth - 20, 2, pool[s + 2]);
            }
        }
        if (hudIconId != -1) {
            HudRenderer.drawCentered(g, screenWidth >> 1, screenHeight / 3, hudIconId - 75);
        }
        if (messageId != -1) {
            HudRenderer.drawWrappedText(g, screenWidth >> 1, screenHeight - 5 * line, 4, messageId, messageStart, true);
        }
        if (menuOpen) {
            g.setColor(0x202020);
            g.fillRect(20, (screenHeight >> 1) - 2 * line, screenWidth - 40, 4 * line);
            final int y = (screenHeight >> 1) - 2 * line + 2;
            if (askExit) {
                HudRenderer.drawCentered(g, screenWidth >> 1, y, 4);
            }
            for (int i = 0; i < (askExit ? 2 : 3); i++) {
                // Text ids: the exit question uses 6 and 7. The main menu uses 0, then 1 or 2 by
                // the sound setting, then 3.
                final int text = askExit ? 6 + i : i == 1 ? (GameConfig.soundOn ? 1 : 2) : i == 2 ? 3 : 0;
                final int ty = y + (askExit ? i + 1 : i) * line;
                HudRenderer.drawCentered(g, screenWidth >> 1, ty, text);
                if (i == menuIndex) {
                    g.setColor(0x00FF00);
                    g.fillRect(30, ty + (line >> 1) - 2, 4, 4);
                }
            }
        }
    }

    /**
     * HudRenderer writes two digits, so figures are shown up to 99.
     */
    private static void drawNumber(Graphics g, int x, int y, int value) {
        // For example, 150 shows as 99 and -3 shows as 0.
        HudRenderer.formatTwoDigits(value > 99 ? 99 : value < 0 ? 0 : value, 2);
        HudRenderer.drawChars(g, x, y, HudRenderer.numberChars);
    }

    static void drawText(Graphics g, int x, int y, StringBuffer text) {
        g.drawString(text.toString(), x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void showHud() {
        // At 40 ms a tick, 75 ticks show the HUD for 3 seconds.
        hudTimer = 75;
    }

    static void showMessage(short textId, short arg) {
        messageId = textId;
        messageStart = arg;
        // At 40 ms a tick, 125 ticks are 5 seconds.
        messageTimer = 125;
    }

    /**
     * Ids 0..10 are animations at a world point, centred on it; 11..25 are HUD notices.
     */
    static void playEffect(short id, int x, int y, int dir) {
        if (id >= 11) {
            // Ids 11..25 become icons 85..99. The HUD draws text hudIconId - 75, that is 10..24.
            hudIconId = id + 74;
            // At 40 ms a tick, 40 ticks are 1.6 seconds.
            hudIconTimer = 40;
            return;
        }
        final short anim = EntityManager.spriteTable[124 + id];
        final short size = EntityManager.frameTable[anim + 2];
        // When all 32 records are in use, the effect is not shown.
        for (int i = 0; i < effects.length; i += 5) {
            if (effects[i] == -1) {
                effects[i] = anim;
                // The high byte of size is halved through the shift by 9, and 0x7F drops sign
                // bits. The low byte is also halved. For example, 0x2010 centres a 32 by 16 frame,
                // so it is placed 16 left and 8 up from the point.
                effects[i + 1] = (short) (x - (size >> 9 & 0x7F));
                effects[i + 2] = (short) (y - ((size & 0xFF) >> 1));
                effects[i + 3] = 0;
                effects[i + 4] = 0;
                return;
            }
        }
    }

    // ---- 图像 ----

    static void readWallImage(DataInputStream in) throws IOException {
        // The image is stored as an int length followed by that many PNG bytes.
        final byte[] png = new byte[in.readInt()];
        in.readFully(png);
        wallImage = Image.createImage(png, 0, png.length);
    }

    static Image cutWallSlice(int x, int y, int w, int h, int transform) {
        return Image.createImage(wallImage, x, y, w, h, transform);
    }

    static void clearWallImage() {
        wallImage = null;
    }

    static Image getTileImage(int id) {
        return loadImage(tileImages, "/t", id);
    }

    static Image getPatternImage(int id) {
        return loadImage(patternImages, "/p", id);
    }

    private static Image loadImage(Image[] cache, String prefix, int id) {
        // A loaded image is kept. After a failure the entry stays null, and loading is tried again
        // on the next call.
        if (cache[id] == null) {
            try {
                cache[id] = Image.createImage(prefix + id + ".png");
            } catch (IOException e) {
                System.out.println("no image " + prefix + id);
            }
        }
        return cache[id];
    }

    // ---- 菜单 ----

    private static void updateMenu() {
        final int count = askExit ? 2 : 3;
        if (GameCanvas.isKeyJustPressed(4)) {
            // Adding count - 1 keeps the result non-negative. For example, index 0 with count 3
            // moves to 2.
            menuIndex = (menuIndex + count - 1) % count;
        } else if (GameCanvas.isKeyJustPressed(8)) {
            menuIndex = (menuIndex + 1) % count;
        } else if (GameCanvas.isKeyJustPressed(1024)) {
            // The right soft key steps back.
            if (askExit) {
                askExit = false;
            } else {
                menuOpen = false;
            }
        } else if (GameCanvas.isKeyJustPressed(16 | 512)) {
            if (askExit) {
                // Yes visits the portal on the way out.
                confirmMode = menuIndex == 0;
                menuOpen = askExit = false;
                FearItself2.instance.shutdown();
            } else if (menuIndex == 0) {
                menuOpen = false;
            } else if (menuIndex == 1) {
                GameConfig.soundOn = !GameConfig.soundOn;
                // Turning sound off stops every player. While it is off, requestSound drops
                // requests.
                if (!GameConfig.soundOn) {
                    pauseGame();
                }
            } else {
                askExit = true;
                menuIndex = 0;
            }
        }
    }

    // ---- 声音 ----

    static void startAudioThread() {
        audioThread = new Thread(new GameLoop());
        audioThread.start();
    }

    static void requestSound(int id, boolean loop) {
        if (!GameConfig.soundOn) {
            return;
        }
        synchronized (soundLock) {
            // Only the latest request is kept. A request made before the audio thread wakes
            // replaces the one waiting.
            soundRequest = id;
            soundLoop = loop;
            soundLock.notify();
        }
    }

    /**
     * 音频线程：逐个播放请求的声音
     */
    public void run() {
        final Thread self = Thread.currentThread();
        // audioThread acts as this thread's token. Once it is cleared or replaced, the loop ends.
        while (audioThread == self) {
            int id;
            boolean loop;
            synchronized (soundLock) {
                // Looping guards against early wakeups. The loop also ends the wait when
                // resetAudioState clears audioThread.
                while (soundRequest < 0 && audioThread == self) {
                    try {
                        soundLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                id = soundRequest;
                loop = soundLoop;
                soundRequest = -1;
            }
            // Ids outside 0..10 are ignored, and so is the -1 left when the thread is woken to
            // stop.
            if (id >= 0 && id < players.length) {
                try {
                    Player p = players[id];
                    // the host closes a player at the end of its media
                    if (p == null || p.getState() == Player.CLOSED) {
                        p = Manager.createPlayer(getClass().getResourceAsStream("/snd" + id + ".mid"), "audio/midi");
                        p.realize();
                        players[id] = p;
                    }
                    // Stopping and rewinding makes a repeated sound start over.
                    p.stop();
                    p.setMediaTime(0);
                    // In MMAPI, a loop count of -1 repeats without end.
                    p.setLoopCount(loop ? -1 : 1);
                    p.start();
                } catch (Exception e) {
                    System.out.println("sound " + id + ": " + e);
                }
            }
        }
    }

    static void pauseGame() {
        for (int i = 0; i < players.length; i++) {
            try {
                if (players[i] != null) {
                    players[i].stop();
                }
            } catch (Exception e) {
            }
        }
    }

    static void logAudioState() {
        int ready = 0;
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                ready++;
            }
        }
        System.out.println("audio: sound " + (GameConfig.soundOn ? "on" : "off") + ", " + ready + " players");
    }

    static void resetAudioState() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                // A closed player is dropped, so the next request creates a new one.
                players[i].close();
                players[i] = null;
            }
        }
        synchronized (soundLock) {
            // Clearing the token under the lock and notifying wakes the waiting thread so it
            // returns.
            audioThread = null;
            soundLock.notify();
        }
    }
}

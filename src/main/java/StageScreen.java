/*
 * Runs one stage of a vertical scrolling shooter: update() rebuilds state on each screen change,
 * tick() advances a frame and paint() draws the map, HUD and overlay. In play mode a frame scrolls
 * the camera up and loads level objects coming into view. It then updates effects, enemies, the
 * clear check, player, options, shots, bullets, items, HUD, turrets and launchers in that order.
 * They share sprites through renderer.layers: layer 4 holds the ship at index 3 with its parts, 5
 * enemies, 6 player shots, 7 enemy bullets, 8 items and 9 effects. Most methods return at once
 * when their guardN field differs from GuardConstants.guards[N].
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主游戏场景
 * 负责关卡滚动、玩家操控、敌人、子弹和道具逻辑
 */
public final class StageScreen implements Screen {
    /**
     * Owns the sprite layers, the templates copied for every spawn, the camera and the level
     * tiles. Every method here reads and changes sprites through it, so it must exist before
     * update() runs, which the constructor ensures.
     */
    public Collision renderer;             // 关卡图层与碰撞
    /**
     * Changed only by hitPlayer, which takes 500 per life lost, and by bonus pickups, which add
     * 100 to 1000 and cap it at 10000. checkStageClear raises a negative score to 0 before saving
     * it as a stage best.
     */
    public int score;                      // 当前分数
    /**
     * Counts play-mode frames only, since tick increments it solely in screen 1. fireMainGuns,
     * fireSideGuns and updateEmitters take their rhythm from it, so pausing also halts their
     * timing.
     */
    public int frameCount;                 // 帧计数
    /**
     * This holds the movePatterns index 0..8 that steerPlayer sets each frame.
     */
    public int direction;                  // 玩家当前移动方向 (0-8)
    /**
     * Target y handed to camera.follow. It starts half a screen above the lower end of the world
     * and decreases by scrollSpeed every play frame until the scroll stops at the top of the
     * level.
     */
    public int cameraY;                    // 摄像机当前 Y
    /**
     * Pixels per frame the view rises: 2 from load until the camera reaches the top, then 0.
     * setVelocity and setMovePattern subtract it, shifted left by 8, from vertical velocities so
     * that sprites keep pace with the view. checkStageClear treats 0 as one condition for
     * clearing.
     */
    public int scrollSpeed;                // 每帧滚动像素
    /**
     * Starts counting once scrolling has stopped and layer 5 is empty. At 90 the ship freezes,
     * from 91 it accelerates upward, and at 130 progress is saved. From 90 on steerPlayer no
     * longer runs and hitPlayer ignores hits.
     */
    public int clearTimer;                 // 通关后计时
    /**
     * Set to 150 on entering the continue screen and decreased once per frame there. paint shows
     * timer / 15, so the digit falls from 10 to 0, and reaching 0 leaves for screen 10.
     */
    public int timer;                      // 续关倒计时
    /**
     * Goes up when fireSpecial launches a bomb and down only when a kind-15 shot leaves the view
     * in updatePlayerShots, so it counts bombs still in the view. fireSpecial launches another
     * only while it is below 3.
     */
    public byte bombCount;                 // 已使用的炸弹数
    /**
     * Durability pool shared by the final boss (kind 47) and its link sprites (kinds 48 and 49).
     * initEnemy sets it to 2000 and damage lowers it. updateBoss and updateEscortLinks add attacks
     * as it falls below 1950, 1800, 1300 and 800.
     */
    public short bossDurability;           // Boss 剩余耐久
    public Image pauseScreen;              // 暂停画面
    public Image continueScreen;           // 续关画面
    /**
     * addEmitter creates each row. emitParticle reads the box from slots 0 to 3 and moves slot 1
     * down after each particle. updateEmitters counts slot 4 down at the rate in slot 5 and drops
     * the row when it reaches 0.
     */
    public int[][] emitters;               // 爆炸粒子发射器 {x, y, 宽, 高, 剩余次数, 间隔, 类型}
    /**
     * Twenty recent ship positions, newest at index 0, refilled with the start position by
     * initStage. updateOptions reads entries 4, 8, 12 and 16 plus the next older one, so four
     * options fit within the twenty slots.
     */
    public int[][] trail;                  // 玩家移动轨迹（僚机跟随用）
    /**
     * Option sprites copied from template 3. setOptions adds or removes them four at a time, and
     * updatePlayerState removes them all before the continue screen.
     */
    public Sprite[] options;               // 僚机
    public ImageStrip digits;              // 数字字库
    /**
     * tick's screen 4 waits on its isDone(), and update() drops it when leaving screen 4.
     */
    public Dialog dialog;                  // 剧情文本
    /**
     * Steps by 2 through script. tick shows script[textIndex + 1] each time the dialog finishes,
     * so only odd entries are displayed, and once textIndex reaches script.length play resumes.
     */
    public short textIndex;                // 当前对话索引
    public String[] script;                // 对话文本

    /**
     * 玩家各移动方向的动作表：
     * [i][0] = {标志, 动画, X 速度, Y 速度}
     * [i][1] = 动画结束时的处理标志
     */
    public int[][][] movePatterns = {{{7, 0, 0, 0}, {8}}, {{7, 0, 0, -speedLimit}, {32}},
            {{7, 2, swayLimit, -swayLimit}, {32}}, {{7, 2, speedLimit, 0}, {32}},
            {{7, 2, swayLimit, swayLimit}, {32}}, {{7, 0, 0, speedLimit}, {32}},
            {{7, 1, -swayLimit, swayLimit}, {32}}, {{7, 1, -speedLimit, 0}, {32}},
            {{7, 1, -swayLimit, -swayLimit}, {32}}, {{7, 3, 0, 0}, {32}}, {{7, 0, 0, accelLimit}, {8}}};

    // 敌人移动路径表：每条路径为 {持续帧, 角度, 转向帧数, 速度除数[, 动画]}
    private static final int[][][] spinPaths = new int[][][]{
            { {0, 20, 20},{0, 90, 115},{0, 1, 20},{0, 40, 40} },
            { {0, 40, 30, 40},{0, 90, 180, 270},{0, 1, 10, 10},{0, 50, 50, 50} },
            { {0, 20, 20, -8, 1},{0, 45, 155, 1, 90},{0, 1, 1, 2, 1},{0, 50, 50, 1, 50} },
            { {0, 20, 20, 20},{0, 90, 180, 90},{0, 1, 20, 20},{0, 50, 50, 50} },
            { {0, 1, 30, 5, 5, 10, 1},{0, 120, 105, 250, 220, 120, 100},{0, 1, 15, 1, 5, 9, 10},{0, 30, 38, 35, 40, 60, 40} },
            { {0, 10, 20, 10, 10},{0, 90, 150, 90, 150},{0, 1, 10, 10, 10},{0, 40, 40, 40, 40} },
            { {0, 30, 20, 30},{0, 90, 320, 0},{0, 1, 10, 1},{0, 40, 40, 40} },
            { {0, 20, 20},{0, 45, 155},{0, 1, 1},{0, 50, 50} },
    };

    /**
     * Like spinPaths, each path table has rows indexed by step. Row 0 is the frames to hold the
     * step, where 0 moves on in the same frame and a negative value starts a repeat. Row 1 is the
     * heading in degrees, row 2 the frames spent turning toward it, and row 3 the divisor of
     * screenHeight giving speed, where 0 holds still on screen. An optional row 4 gives the
     * animation state, and -1 keeps the current one. At a negative step, rows 1, 2 and 3 instead
     * give the step to jump back to, the loop end and the repeat count.
     */
    private static final int[][][] bulletPatterns = new int[][][]{
            { {0, 15, 1, 1, 1, 8, 1, 1, 1, 1, 1, 8, 1, 1, -1},{0, 90, 0, 0, 0, 0, 0, 0, 180, 180, 180, 180, 180, 180, 2},{0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 14},{0, 40, 100, 80, 50, 30, 50, 80, 100, 80, 50, 30, 50, 80, 1},{0, 0, 3, 3, 3, 3, 3, 3, 1, 1, 1, 1, 1, 1, 1} },
            { {0, 15, 1, 1, 1, 8, 1, 1, 1, 1, 1, 8, 1, 1, -2},{0, 90, 180, 180, 180, 180, 180, 180, 0, 0, 0, 0, 0, 0, 2},{0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 14},{0, 40, 100, 80, 50, 30, 50, 80, 100, 80, 50, 30, 50, 80, 1},{0, 0, 1, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 3, 1} },
            { {0, 30, 1, 1, 1, 8, 1, 1, 1, 1, 1, 8, 1, 1, -3},{0, 90, 270, 270, 270, 270, 270, 270, 90, 90, 90, 90, 90, 90, 2},{0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 14},{0, 40, 100, 80, 50, 30, 50, 80, 100, 80, 50, 30, 50, 80, 1},{0, 0, 2, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 1} },
            { {0, 30, 1, 1, 1, 8, 1, 1, 1, 1, 1, 8, 1, 1, 1, 1, 1, 8, 1, 1, 1, 1, 1, 8, 1, 1, -4},{0, 90, 0, 0, 0, 0, 0, 0, 270, 270, 270, 270, 270, 270, 180, 180, 180, 180, 180, 180, 90, 90, 90, 90, 90, 90, 2},{0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 26},{0, 40, 100, 80, 50, 30, 50, 80, 100, 80, 50, 30, 50, 80, 100, 80, 50, 30, 50, 80, 100, 80, 50, 30, 50, 80, 1},{0, 0, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0} },
            { {0, 30, 1, 1, 1, 8, 1, 1, 1, 1, 1, 8, 1, 1, 1, 1, 1, 8, 1, 1, 1, 1, 1, 8, 1, 1, -5},{0, 90, 180, 180, 180, 180, 180, 180, 270, 270, 270, 270, 270, 270, 0, 0, 0, 0, 0, 0, 90, 90, 90, 90, 90, 90, 2},{0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 26},{0, 40, 100, 80, 50, 30, 50, 80, 100, 80, 50, 30, 50, 80, 100, 80, 50, 30, 50, 80, 100, 80, 50, 30, 50, 80, 1},{0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 0, 0, 0, 0, 0, 0, 0} },
    };

    /**
     * Kind 33 enemies follow these paths and fire aimed shots at a rate taken from their param.
     * Row 3 values of 0 make the enemy pause on screen between moves, as in the 25/0 alternation
     * of the first path.
     */
    private static final int[][][] aimPatterns = new int[][][]{
            { {0, 10, 2, 4, 2, 4, 2, 4, 2, 4, 2, 1},{0, 90, 90, 135, 135, 0, 0, 225, 225, 0, 0, 90},{0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},{0, 25, 0, 25, 0, 25, 0, 25, 0, 25, 0, 25} },
            { {0, 2, 4, 2, 4, 2, 4, 2, 4, 2, 4, 2, 1},{0, 90, 22, 22, 112, 112, 90, 90, 0, 0, 280, 280, 80},{0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},{0, 25, 25, 0, 25, 0, 25, 0, 25, 0, 25, 0, 25} },
            { {0, 2, 6, 15, 10, 15},{0, 90, 78, -260, -280, -640},{0, 1, 6, 15, 10, 15},{0, 30, 30, 30, 30, 30} },
            { {0, 2, 4, 2, 4, 2, -4},{0, 90, 150, 150, 350, 350, 2},{0, 1, 1, 1, 1, 1, 6},{0, 25, 25, 0, 25, 0, 1} },
            { {0, 2, 2, 4, 2, 2, 2, 4, 2, -5},{0, 90, 90, 0, 0, 90, 90, 180, 180, 1},{0, 1, 1, 1, 1, 1, 1, 1, 1, 9},{0, 25, 0, 25, 0, 25, 0, 25, 0, 1} },
    };

    /**
     * Kind 34 (updateBurster) follows these. Row 4 is present here, so the first step sets
     * animation state 2 or 6 and the -1 entries leave it for later steps.
     */
    private static final int[][][] waves = new int[][][]{
            { {0, 25, 120, 1},{0, 90, 90, 270},{0, 1, 1, 1},{0, 60, 0, 80},{0, 2, -1, -1} },
            { {0, 40, 50, 0, -2, 1},{0, 90, 450, 90, 2, 90},{0, 1, 50, 0, 3, 1},{0, 100, 100, 0, 2, 45},{0, 2, -1, -1, -1, -1} },
            { {0, 30, 20, 20, -3},{0, 270, 315, 225, 2},{0, 1, 10, 10, 4},{0, 100, 100, 100, 1},{0, 6, -1, -1, -1} },
            { {0, 45, 20, 20, 20, 20, -4},{0, 90, 30, 150, 210, 330, 2},{0, 1, 1, 1, 1, 1, 6},{0, 100, 100, 100, 100, 100, 1},{0, 2, -1, -1, -1, -1, -1} },
    };

    /**
     * Kind 37 follows these. Turning spreads the angle change with integer division. In path 0,
     * step 2 turns from 90 to -15 over 10 frames: -105 / 10 = -10 per frame, ending at -10.
     */
    private static final int[][][] zigzags = new int[][][]{
            { {0, 10, 10, 10, -1},{0, 90, -15, 135, 2},{0, 1, 10, 10, 4},{0, 40, 50, 40, 1} },
            { {0, 10, 10, 20, 10, 10, 10, 5},{0, 135, 0, 90, 0, -90, -125, 0},{0, 1, 5, 5, 5, 5, 5, 5},{0, 40, 40, 40, 40, 40, 40, 40} },
            { {0, 1, 20, 20, -3},{0, 90, 30, 510, 2},{0, 1, 10, 10, 4},{0, 40, 40, 40, 1} },
            { {0, 20, 1, 15, -4},{0, 90, -90, 90, 2},{0, 1, 1, 15, 4},{0, 40, 40, 40, 1} },
            { {0, 20, 25, 20, 15, 10, 10, 15, 20, 25},{0, 90, 450, 810, 1170, 1530, 1170, 810, 450, 90},{0, 1, 25, 20, 15, 10, 10, 15, 20, 25},{0, 40, 40, 40, 40, 40, 40, 40, 40, 40} },
    };

    /**
     * Kind 44 (updateFortress) enters along path 0 and, once that ends, sets its param to 1 and
     * follows path 1, which ends in a repeat.
     */
    private static final int[][][] arcs = new int[][][]{
            { {0, 22},{0, 90},{0, 1},{0, 50} },
            { {0, 1, 20, 20, 20, 20, -1},{0, 90, 35, 145, 215, 325, 2},{0, 1, 1, 1, 1, 1, 6},{0, 320, 70, 70, 70, 70, 1} },
    };

    /**
     * Kind 45 (updateCarrier) uses these the same way, path 0 to enter and path 1 afterwards.
     */
    private static final int[][][] orbits = new int[][][]{
            { {0, 26},{0, 90},{0, 1},{0, 50} },
            { {0, 1, 90, 0, -1},{0, 90, 360, 0, 2},{0, 1, 90, 1, 4},{0, 320, 90, 90, 1} },
    };

    /**
     * Kind 47 (updateBoss) enters along path 0, then paths 1 and 2 alternate each time one ends.
     */
    private static final int[][][] spirals = new int[][][]{
            { {0, 40},{0, 90},{0, 1},{0, 80} },
            { {0, 1, 90, 0, -1, 1},{0, 90, 360, 0, 2, 0},{0, 1, 90, 1, 3, 0},{0, 320, 90, 90, 1, 0} },
            { {0, 1, 40, 0, -1, 1},{0, 90, 360, 0, 2, 0},{0, 1, 40, 1, 3, 0},{0, 320, 90, 90, 1, 0} },
    };

    /**
     * These speeds and delays scale with screen height: at height 320, tickUnit is 6, viewInset
     * -53 and launcherShotSpeed 8.
     */
    private static final int tickUnit = GameCanvas.screenHeight / 50;
    /**
     * Unshifted speeds like this one are whole pixels per frame, which setVelocity multiplies by
     * the cosine and sine of the heading. This one is 10 at height 320.
     */
    private static final int straightSpeed = GameCanvas.screenHeight / 32;
    private static final int sinkSpeed = GameCanvas.screenHeight / 80;
    private static final int bounceSpeed = GameCanvas.screenHeight / 25;
    /**
     * Passed as a negative margin to collisionFlags, so shooters fire only when their sprite lies
     * well inside the view.
     */
    private static final int viewInset = -GameCanvas.screenHeight / 6;       // 屏幕外判定边距
    private static final int slowShotSpeed = GameCanvas.screenHeight / 60;
    private static final int launcherShotSpeed = GameCanvas.screenHeight / 40;
    private static final int sentrySpeed = GameCanvas.screenHeight / 42;
    /**
     * Shifted left by 8 so it can be assigned straight to velX or velY. At height 320 it is 6 << 8
     * = 1536, six pixels per frame. Such direct assignments skip the scroll term that setVelocity
     * subtracts.
     */
    private static final int shotSpeed = GameCanvas.screenHeight / 50 << 8;
    /**
     * Multiplied by the low nibble of a kind-32 param in updateAimedTurret to give the tick at
     * which it stops. It is 3 at height 320.
     */
    private static final int phaseUnit = GameCanvas.screenHeight / 100;
    private static final int pairShotSpeed = GameCanvas.screenHeight / 50;
    private static final int downShotSpeed = GameCanvas.screenHeight / 25;
    /**
     * Start speed of each kind-36 leg. updateWanderer lowers it by one per frame, so at height 320
     * a leg runs at 12, 11 and so on down to 0 pixels per frame.
     */
    private static final byte wanderSpeed = (byte) (GameCanvas.screenHeight / 25);
    private static final int sweepSpeed = GameCanvas.screenHeight / 32 << 8;
    private static final int wobble = GameCanvas.screenHeight / 55;
    /**
     * Distance from the view centre at which kind 41 starts: half the height plus an eighth, 160 +
     * 40 = 200 at height 320.
     */
    private static final int orbitRadius = (GameCanvas.screenHeight >> 1) + GameCanvas.screenHeight / 8;
    private static final int dropSpeed = GameCanvas.screenHeight / 80;
    /**
     * Amount updateCharger takes each frame from the kind-41 speed, which starts at dropSpeed <<
     * 8. At height 320 this is (4 << 8) / 80 = 12, so 1024 lasts 86 frames before the charge.
     */
    private static final int dropStep = (dropSpeed << 8) / 80;
    /**
     * Horizontal gap between enemies that updateCarrier and updateSweeper spawn at the top of the
     * view. It is 48 at width 240.
     */
    private static final int spawnSpacing = GameCanvas.screenWidth / 5;
    private static final int dashSpeed = GameCanvas.screenHeight / 40;
    private static final int dashDelta = dashSpeed << 8;
    /**
     * Angle step and bullet count of the final boss's fan. At height 320 they are 20 degrees and
     * 13 bullets, so aimSpawn starts 120 degrees before the aim and covers 240 degrees.
     */
    private static final int fanStep = GameCanvas.screenHeight / 16;
    private static final int fanCount = GameCanvas.screenHeight / 24;
    private static final int missileSpeed = GameCanvas.screenHeight / 45;
    /**
     * Speed at which spawnChild throws out bonus items from wrecks and defeated bosses.
     */
    private static final int spawnSpeed = GameCanvas.screenHeight / 35;
    /**
     * Bombs leave the ship at twice this speed and bounce around at this speed after reaching the
     * top of the view.
     */
    private static final int bombSpeed = GameCanvas.screenHeight / 35;

    // 玩家移动速度（定点数，低 8 位为小数）
    public static final int baseSpeed = GameCanvas.screenHeight / 40 << 8;
    public static final int swayLimit = baseSpeed * MathUtil.sqrt(512) / 2 >> 8;  // 斜向速度
    /**
     * Straight speed in the movement table. At height 320 baseSpeed is 8 << 8 = 2048.
     */
    public static final int speedLimit = baseSpeed;
    /**
     * Twice speedLimit, upward, used as the vertical speed of the fly-in pattern 10: -4096 at
     * height 320.
     */
    public static final int accelLimit = -speedLimit << 1;
    /**
     * Added each frame during the fly-in to brake the climb: 4096 / 8 = 512 at height 320.
     */
    public static final int fallLimit = -accelLimit / 8;
    /**
     * Upper bound for that braking. fallLimit * 4 equals speedLimit, 2048 at height 320.
     */
    public static final int drag = fallLimit << 2;

    private static final int stepCount = GameCanvas.screenWidth >= 240 ? 55 : GameCanvas.screenWidth < 176 ? 45 : 50;
    private static final int speedDiv = GameCanvas.screenWidth / stepCount;
    // 各类敌人 (种类 28 起) 的初始耐久
    private static final int[] durabilityTable = new int[]{1, 1, 3, 35, 1, 1, 55, 12, 1, 1, 60, 10, 1, 1, 1, 1, 350, 450, 550, 1};
    /**
     * Default enemy bullet speed, 5 pixels per frame at height 320. Turrets add scrollSpeed and a
     * per-kind change to it.
     */
    private static final int bulletSpeed = GameCanvas.screenHeight / 64;
    private static final int carrierShotSpeed = GameCanvas.screenHeight / 50;
    private static final int bossShotSpeed = GameCanvas.screenHeight / 35;
    /**
     * Downward speed of explosion particles, and also how far an emitter's box moves down after
     * each particle.
     */
    private static final int particleSpeed = GameCanvas.screenHeight / 60;

    /**
     * guard0 to guard7 are compared with GuardConstants.guards[0] to [7] at the top of most
     * methods. When one differs the method returns at once with no effect, or with 0, false or
     * null.
     */
    public static int guard0 = 7762;
    public static int guard1 = 38496;
    public static int guard2 = 26912;
    public static int guard3 = 9574;
    public static int guard4 = 13677;
    public static int guard5 = 62176;
    public static int guard6 = 23750;
    public static int guard7 = 54825;

    /**
     * Loading starts here, but the level and images are read only when update() runs for screen 0.
     */
    public StageScreen() {
        GameCanvas.startLoading();
        renderer = new Collision();
    }

    /**
     * 处理 StageScreen 的页面切换和关卡数据加载逻辑。
     */
    public final void update() {
        if(guard5 != GuardConstants.guards[5]) return;
        GameCanvas.clearSprites();
        // Clean-up for the screen being left. Leaving the menu resets it and falls through to
        // unpausing, leaving pause unpauses, and leaving the dialog drops it.
        switch (GameCanvas.previousScreenId) {
            case 2:
                GameCanvas.resetMenu();
            case 3:
                GameCanvas.setPaused(false);
                break;
            case 4:
                dialog = null;
                break;
        }
        // Setup for the screen being entered. Screen 0 has no break, so after a full load it falls
        // through into case 1 and lays out the play soft keys.
        switch (GameCanvas.currentScreenId) {
            case 0:
                if(!GameCanvas.loading) GameCanvas.startLoading();
                // Reads the level chosen by save byte 0, the stage number that checkStageClear
                // advances, while the loading target moves to 90.
                short[][] map = renderer.readLevel(GameCanvas.getByteOne(0), Assets.targetProgress, 90);
                renderer.loadLayers(map, 0);
                renderer.clear();
                // Starts the view at the lower end of the world, with cameraY half a screen above
                // it.
                cameraY = renderer.worldHeight - (GameCanvas.screenHeight >> 1);
                renderer.camera.setOffset(0, 0);
                renderer.camera.setBounds(GameCanvas.screenWidth, GameCanvas.screenHeight);
                // options must exist before initStage, which reads options.length through
                // setOptions.
                options = new Sprite[0];
                // initStage builds the ship's six parts because layer 4 is still empty.
                // loadPlayerStats must follow, since it reads layers[4][3] and replaces the lives
                // and power values that initStage set.
                initStage();
                loadPlayerStats();
                renderer.camera.follow(renderer.layers[4][3].x, cameraY, 100, 100);
                score = 0;
                // Sets a scroll of 2 pixels per frame without touching the ship's velocity, which
                // the fly-in pattern already set.
                setScrollSpeed(2, false);
                // Starts as an empty array, not null, so addEmitter can grow it and updateEmitters
                // can loop over it.
                emitters = new int[0][];

                Assets.targetProgress = 95;
                Assets.loadPak("/interface.pak");
                pauseScreen = Assets.loadImage(0);
                continueScreen = Assets.loadImage(5);
                Assets.unloadPak();

                Assets.loadPak("/select.pak");
                digits = new ImageStrip();
                // Ten frames, one per digit, so drawStripText can index them from the character
                // '0' when drawing the continue countdown.
                for (int i = 18; i <= 27; i++) digits.addFrame(Assets.loadImage(i));
                Assets.unloadPak();

                GameCanvas.setPaused(false);
                // Byte 0 of the getByteZero group picks the volume: 9, 10 and 11 give 33, 66 and
                // 100 percent, and other values leave it as it is.
                switch (GameCanvas.getByteZero(0)) {
                    case 9: Sound.setVolume(33); break;
                    case 10: Sound.setVolume(66); break;
                    case 11: Sound.setVolume(100); break;
                }
                Sound.play(1);

            case 1:
                layoutSoftKeys();
                break;
            case 2:
                GameCanvas.buildMenu(2, 100, 100);
                break;
            case 3:
                layoutSoftKeys();
                GameCanvas.setPaused(true);
                break;
            // The continue screen hides the ship, starts the 150-frame countdown and shows the
            // Continue and Quit keys.
            case 5:
                Sprite player = renderer.layers[4][3];
                player.visible = false;
                timer = 150;
                layoutSoftKeys();
                break;
        }
        // Marks loading as complete after every screen change.
        Assets.targetProgress = 100;
    }

    /**
     * 处理 StageScreen 的输入、镜头跟随和敌人/子弹更新逻辑。
     */
    public final void tick() {
        if(guard0 != GuardConstants.guards[0]) return;
        int nextId;
        // Screens handled: 0 loading, 1 play, 2 menu, 3 pause, 4 dialog and 5 continue. Cases that
        // break out queue nextId at the bottom, and the others return.
        switch (GameCanvas.currentScreenId) {
            case 0:
                nextId = 1;
                break;
            case 1:
                // Play checks pause first: the canvas paused flag, the pause key or the first soft
                // key. Next it checks for the menu on the other key or soft key, and either one
                // skips every game update in that frame.
                if (GameCanvas.paused || GameCanvas.isNewPress(65536) || GameCanvas.isSelectable(0)) {
                    nextId = 3;
                    break;
                }
                if (GameCanvas.isNewPress(1179648) || GameCanvas.isSelectable(1)) {
                    nextId = 2;
                    break;
                }

                // The camera moves up by scrollSpeed each frame. Reaching the top of the level
                // stops the scroll, and setScrollSpeed(0, true) zeroes the player's scroll compensation.
                cameraY -= scrollSpeed;
                frameCount++;
                if (renderer.camera.offsetY <= 0)
                    setScrollSpeed(0, true);

                // The camera follows the ship's x and cameraY, and then spawn entries near the top
                // of the view are turned into sprites.
                renderer.camera.follow(renderer.layers[4][3].x, cameraY, 40, 100);
                // 载入即将进入画面的关卡对象
                loadLevel(renderer.collectSpawns(renderer.camera.offsetX, renderer.camera.offsetY - 32, renderer.camera.viewWidth, renderer.worldHeight + 32));

                // Enemies fire before updateBullets runs, so their new bullets move in the same
                // frame. Sprites spawned by turrets and launchers, which update last, first move
                // on the next frame. checkStageClear runs before updateTrail, so a finished stage
                // freezes the ship before steering.
                updateEffects();
                updateEnemies();
                checkStageClear();
                updateTrail();
                updateOptions();
                updatePlayerShots();
                updateBullets();
                updateItems();
                layoutHud();
                updateTurrets();
                updateLaunchers();
                return;
            case 2:
                // -2 resumes play through the queue, 1 switches at once with changeScreenNow(2),
                // and any other result keeps the menu open.
                switch (GameCanvas.updateMenu()) {
                    case -2:
                        GameCanvas.queueScreen(1);
                        return;
                    case 1:
                        GameCanvas.changeScreenNow(2);
                        break;
                }
                return;
            case 3:
                // Pause ends only on the pause key or the first soft key. Any other input leaves
                // it paused.
                if (!GameCanvas.isNewPress(65536) && !GameCanvas.isSelectable(0))
                    return;
                nextId = 1;
                break;
            case 4:
                // When a line finishes the next odd script entry is shown, and once textIndex
                // reaches the end play resumes.
                if (!dialog.isDone())
                    return;
                if (textIndex >= script.length) {
                    nextId = 1;
                    break;
                }
                dialog.show(script[textIndex + 1]);
                textIndex += 2;
                return;
            case 5:
                // timer is decremented first, so the countdown runs even while keys are held.
                // Timeout, the menu key or the second soft key leave for screen 10. The pause key,
                // the first soft key or the special-attack key rebuild the ship with initStage and
                // resume play.
                if (--timer > 0 && !GameCanvas.isNewPress(1179648) && !GameCanvas.isSelectable(1)) {
                    if (!GameCanvas.isNewPress(65536) && !GameCanvas.isSelectable(0) && !GameCanvas.isNewPress(262176))
                        return;
                    initStage();
                    nextId = 1;
                    break;
                }
                GameCanvas.changeScreenNow(10);
                return;
            default:
                return;
        }
        GameCanvas.queueScreen(nextId);
    }

    /**
     * 绘制 StageScreen 的地图内容和当前模式对应的覆盖界面。
     */
    public final void paint(Graphics g) {
        if(guard4 != GuardConstants.guards[4]) return;
        // The map is drawn first, then the HUD, then the overlay for the current screen, so menu
        // and pause images cover the HUD.
        renderer.paint(g);
        paintHud(g);
        switch (GameCanvas.currentScreenId) {
            case 2:
                GameCanvas.drawMenu(g);
                break;
            case 3:
                Assets.drawImage(g, pauseScreen, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 3);
                break;
            case 5:
                Assets.drawImage(g, continueScreen, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 3);
                // 续关倒计时
                Assets.drawStripText(g, digits, '0', 0, "" + (timer / 15), 0, continueScreen.getHeight(), GameCanvas.screenWidth, GameCanvas.screenHeight, 3);
                break;
        }
    }

    /**
     * 初始化关卡：创建玩家及其部件、重置位置、能量和轨迹。
     */
    private void initStage() {
        if(guard2 != GuardConstants.guards[2]) return;
        Sprite player;
        // Layer 4 is empty only on the first call. Later calls, after a continue, reuse the parts
        // and clear the power-ups. Parts are added in the order that later code indexes them: 0
        // barrier, 1 and 2 grips, 3 ship, 4 and 5 claws.
        if (renderer.layers[4].length == 0) {
            Sprite barrier = renderer.templates[2].copy();
            Sprite leftClaw = renderer.templates[1].copy();
            Sprite rightClaw = renderer.templates[1].copy();
            player = renderer.templates[0].copy();
            Sprite leftGrip = renderer.templates[1].copy();
            Sprite rightGrip = renderer.templates[1].copy();
            barrier.visible = false;
            rightClaw.setMode(2);
            rightGrip.setMode(2);
            renderer.add(barrier.layer, barrier);
            renderer.add(leftGrip.layer, leftGrip);
            renderer.add(rightGrip.layer, rightGrip);
            renderer.add(player.layer, player);
            renderer.add(leftClaw.layer, leftClaw);
            renderer.add(rightClaw.layer, rightClaw);
            // counters 2, 3 and 4 hold the shot level, speed level and option flag, which
            // fireMainGuns, setMovePattern and checkPickups read. A new ship starts with none of
            // them.
            player.counters[2] = 0;
            player.counters[3] = 0;
            player.counters[4] = 0;
            player.counters[1] = 0;
            if (player.counters[1] != 0) {
                renderer.layers[4][0].visible = true;
                renderer.layers[4][0].setState(0);
                player.timers[1] = 4;
            }
        } else {
            player = renderer.layers[4][3];
            player.counters[2] = 0;
            player.counters[3] = 0;
            player.counters[4] = 0;
        }
        // Six lives go in timers[0], which paintHud draws as icons, and 60 frames of blinking
        // invulnerability go in counters[1]. Then comes the fly-in pattern 10, which
        // updatePlayerPhysics runs until the ship settles.
        player.timers[0] = 6;
        player.counters[1] = 60;
        setMovePattern(player, 10, 0);
        // Places the ship at the bottom edge of the view so that the fly-in rises into sight.
        player.moveTo(renderer.camera.projectX(renderer.worldWidth >> 1), cameraY + renderer.camera.viewHeight);
        addEnergy(900);
        // Every trail slot starts at the ship, so options appear on it rather than trailing in
        // from old points.
        trail = new int[20][2];
        for (int i = 0; i < trail.length; i++) {
            trail[i][0] = player.x;
            trail[i][1] = player.y;
        }
        if (player.counters[4] == 1)
            setOptions(0);
        // Every start and continue clears enemy bullets, deals 50 damage to each enemy below the
        // top of the view and wrecks the free turrets.
        clearScreen();
    }

    /**
     * 根据玩家当前动画同步两侧部件的显示状态。
     */
    private void syncFormation() {
        if(guard3 != GuardConstants.guards[3]) return;
        Sprite[] list = renderer.layers[4];
        // This sets which side parts are visible for the player's animation state. States 1 and 2
        // mirror each other, and other states leave the parts as they are.
        switch (list[3].state) {
            case 0:
                list[4].visible = true;
                list[5].visible = true;
                list[1].visible = false;
                list[2].visible = false;
                break;
            case 1:
                list[4].visible = false;
                list[5].visible = true;
                list[1].visible = true;
                list[2].visible = false;
                break;
            case 2:
                list[4].visible = true;
                list[5].visible = false;
                list[1].visible = false;
                list[2].visible = true;
                break;
            case 3:
                list[4].visible = false;
                list[5].visible = false;
                list[1].visible = false;
                list[2].visible = false;
                break;
            default:
                return;
        }
    }

    /**
     * 设置玩家部件的状态，仅在部件未抓住对象时改变。
     */
    private void setShipState(int index, int state) {
        if(guard4 != GuardConstants.guards[4]) return;
        // A part that is holding a turret keeps its grab state. Only free parts follow the ship's
        // animation.
        Sprite element = renderer.layers[4][index];
        if (element.link == null) {
            element.setState(state);
        }
    }

    /**
     * 根据玩家当前动画更新各部件的状态。
     */
    private void updateFormation() {
        // syncFormation sets visibility first, then the animation states are set. State 2 gives
        // parts 4 and 1 state 2 and parts 5 and 2 state 1, state 1 does the reverse, and state 3
        // changes no state.
        if(guard4 != GuardConstants.guards[4]) return;
        syncFormation();
        Sprite[] list = renderer.layers[4];
        if (list[3].state == 0) {
            setShipState(4, 0);
            setShipState(5, 0);
            setShipState(1, 0);
            setShipState(2, 0);
        } else if (list[3].state == 2) {
            setShipState(4, 2);
            setShipState(5, 1);
            setShipState(1, 2);
            setShipState(2, 1);
        } else if (list[3].state == 1) {
            setShipState(4, 1);
            setShipState(5, 2);
            setShipState(1, 1);
            setShipState(2, 2);
        }
    }

    // 按关卡数据创建对象：{模板, 列, 行, 镜像, 参数}
    private void loadLevel(short[][] list) {
        // Each entry becomes a copy of its template, placed at the centre of its tile in fixed
        // point. With 16-pixel tiles, column 3 gives (3 * 16 + 8) << 8, which is 56 << 8.
        if(guard2 != GuardConstants.guards[2]) return;
        for (int i = list.length - 1; i >= 0; i--) {
            short[] entry = list[i];
            Sprite element = renderer.templates[entry[0]].copy();
            element.setPosition(entry[1] * renderer.tileWidth + (renderer.tileWidth >> 1) << 8, entry[2] * renderer.tileHeight + (renderer.tileHeight >> 1) << 8);
            element.mirror = entry[3];
            element.param = entry[4];
            // Kind 17 starts drifting down at one pixel per frame (256). Kinds 28 to 47, the range
            // durabilityTable covers, get their speeds and durability from initEnemy.
            if (element.kind == 17) {
                element.velY = 256;
            } else if (element.kind >= 28 && element.kind <= 47) {
                initEnemy(element);
            }
            renderer.add(element.layer, element);
        }
    }

    // 图层 1 的发射器：定时向两侧斜上方发射
    private void updateLaunchers() {
        // The param packs a delay in its low nibble and a pause in the next. With tickUnit 6,
        // delay 2 and pause 3, a kind-50 launcher waits 12 frames, then fires on every frame from
        // the 12th through the 30th, when ticks resets.
        if(guard2 != GuardConstants.guards[2]) return;
        for (int i = 0; i < renderer.layers[1].length; i++) {
            Sprite element = renderer.layers[1][i];
            int pause = (element.param & 0xFF) >> 4;
            int delay = element.param & 0xF;
            element.ticks++;
            if (element.kind == 50 && element.ticks >= delay * tickUnit && collisionFlags(element, 32, viewInset) == 0) {
                int from;
                int to;
                // With even odds it chooses the up-left range of 225 to 270 degrees or the
                // mirrored range on the right. Shots start at shape point 1.
                if (Assets.randomBetween(0, 1) == 0) {
                    from = 225;
                    to = 270;
                } else {
                    from = -45;
                    to = -90;
                }
                short angle = (short) Assets.randomBetween(from, to);
                Sprite shot = renderer.templates[42].copy();
                shot.setState(1);
                shot.moveTo(element.x + element.shape.offsetX(1), element.y + element.shape.offsetY(1));
                setVelocity(shot, launcherShotSpeed, angle);
                shot.angles[0] = angle;
                renderer.add(shot.layer, shot);
                if (element.ticks >= (delay + pause) * tickUnit)
                    element.ticks = 0;
            }
            // A launcher is removed once it lies wholly below the view. The i-- keeps the loop on
            // the sprite that moves into this slot.
            if (collisionFlags(element, 32, 0) != 0) {
                renderer.removeAt(1, i--);
            }
        }
    }

    // 图层 2 的炮台各自进行工作
    private void updateTurrets() {
        if(guard2 != GuardConstants.guards[2]) return;
        for (int i = 0; i < renderer.layers[2].length; i++) {
            Sprite element = renderer.layers[2][i];
            int pause = (element.param & 0xFF) >> 4;
            element.ticks++;
            // Kind 27 rests in state 0 for delay * tickUnit frames. In state 1 it fires a
            // template-42 shot on each frame that its animation is ready and it is in view, until
            // delay + pause units have passed.
            if (element.kind == 27) {
                int delay = element.param & 0xF;
                if (element.ticks >= delay * tickUnit) {
                    switch (element.state) {
                        case 0:
                            element.setState(1);
                            break;
                        case 1:
                            if (collisionFlags(element, 32, viewInset) == 0 && element.isReady()) {
                                int from;
                                int to;
                                if (Assets.randomBetween(0, 1) == 0) {
                                    from = 225;
                                    to = 270;
                                } else {
                                    from = -45;
                                    to = -90;
                                }
                                short angle = (short) Assets.randomBetween(from, to);
                                Sprite shot = renderer.templates[42].copy();
                                shot.moveTo(element.x + element.shape.offsetX(1), element.y + element.shape.offsetY(1));
                                setVelocity(shot, slowShotSpeed, angle);
                                shot.angles[0] = angle;
                                renderer.add(shot.layer, shot);
                            }
                            if (element.ticks >= (delay + pause) * tickUnit) {
                                element.ticks = 0;
                                element.setState(0);
                            }
                            break;
                    }
                }
            } else {
                // Other turrets toggle between idle state 0 and firing state 1 every pause *
                // tickUnit frames, once in view and ready. In state 1 they fire an aimed bullet
                // whenever the animation is on frame 0.
                if (collisionFlags(element, 32, viewInset) == 0 && element.ticks >= pause * tickUnit && element.isReady()) {
                    switch (element.state) {
                        case 0:
                            element.setState(1);
                            break;
                        case 1:
                            element.setState(0);
                            element.ticks = 0;
                            break;
                    }
                }
                if (element.state == 1 && element.subState == 0) {
                    int index = 0;
                    // Turret bullets get the scroll speed added, and each kind picks a bullet
                    // state and adjusts the speed. At height 320 with scroll 2, kind 23 fires
                    // state 2 at 5 + 2 + 2 = 9.
                    int speed = bulletSpeed + scrollSpeed;
                    switch (element.kind) {
                        case 21:
                            speed--;
                            break;
                        case 22:
                            index = 4;
                            break;
                        case 23:
                            index = 2;
                            speed += 2;
                            break;
                        case 24:
                            index = 7;
                            break;
                        case 25:
                            index = 1;
                            speed -= 2;
                            break;
                        case 26:
                            index = 0;
                            speed++;
                            break;
                    }
                    fireAtTarget(renderer.layers[4][3], 20, index, speed, element.x + element.shape.offsetX(1), element.y + element.shape.offsetY(1), false);
                }
            }
            if (collisionFlags(element, 32, 0) != 0) {
                renderer.remove(element.layer, element);
                i--;
            }
        }
    }

    // 按种类初始化敌人
    private void initEnemy(Sprite o) {
        if(guard1 != GuardConstants.guards[1]) return;
        switch (o.kind) {
            case 28:
                // Kind 28 flies straight at the angle held in the low byte of its param.
                setVelocity(o, straightSpeed, (short) (o.param & 0xFF));
                break;
            case 30:
                // 90 degrees points down the screen, because y grows downward.
                setVelocity(o, sentrySpeed, (short) 90);
                o.setFrame(0, 2);
                break;
            case 32:
                o.setState(2);
                // Assigned directly, without the scroll term: at height 320 this is 1536, six
                // pixels per frame downward in world space.
                o.velY = shotSpeed;
                break;
            case 34:
                if (o.param == 2) {
                    // Param 2 starts it just below the bottom of the view.
                    o.moveTo(o.x, renderer.camera.offsetY + renderer.camera.viewHeight + o.hitOffsetY + o.height());
                }
                break;
            case 35:
                o.setState(o.param & 0xF);
                // This is (sinkSpeed + state) << 8. With state 1 at height 320 it gives (4 + 1) <<
                // 8 = 1280.
                o.velY = sinkSpeed + o.state << 8;
                break;
            case 38:
                o.velY = sweepSpeed;
                break;
            case 40:
                setVelocity(o, bounceSpeed, o.param);
                break;
            case 41: {
                // For kind 41, timers[1] holds the current speed in fixed point, which
                // updateCharger wears down.
                o.timers[1] = dropSpeed << 8;
                short angle = (short) ((o.param & 0xFF) << 1);
                // Starts on the circle of radius orbitRadius around the view centre, on the side
                // opposite its heading. A param of 45 gives angle 90, which puts it 200 pixels
                // above the centre at height 320 and sends it down through the middle.
                o.moveTo(renderer.camera.centerX() - (MathUtil.sin(90 - angle << 8) * orbitRadius >> 8), renderer.camera.centerY() - (MathUtil.sin(angle << 8) * orbitRadius >> 8));
                setVelocity(o, dropSpeed, angle);
                break;
            }
            case 46:
                o.velY = dashDelta;
                break;
            case 47: {
                // Builds the boss chain: four template-49 links numbered 0 to 3, each following
                // the one before, with the first following the boss. A template-48 tail with param
                // 5 follows the last link. These links point one way only, unlike link().
                bossDurability = 2000;
                // Boss 的链节：依次连接在前一节之后
                Sprite[] items = new Sprite[4];
                for (short i = 0; i < 4; i++) {
                    items[i] = renderer.templates[49].copy();
                    items[i].moveTo(o.x + o.shape.offsetX(1), o.y + o.shape.offsetY(1));
                    items[i].param = i;
                    items[i].link = i == 0 ? o : items[i - 1];
                    renderer.add(items[i].layer, items[i]);
                }
                Sprite tail = renderer.templates[48].copy();
                tail.link = items[3];
                tail.moveTo(tail.link.x, tail.link.y);
                tail.param = 5;
                renderer.add(tail.layer, tail);
                break;
            }
        }
        // Durability comes from durabilityTable[kind - 28] unless the template already set one.
        // From stage 4, kinds 44 to 46 add stage * 100: kind 44 on stage 4 has 350 + 400 = 750.
        if (o.timers[0] == 0) {
            o.timers[0] = durabilityTable[o.kind - 28];
            if (o.kind >= 44 && o.kind < 47 && GameCanvas.getByteOne(0) > 3) {
                o.timers[0] += GameCanvas.getByteOne(0) * 100;
            }
        }
    }

    // 更新玩家及其移动轨迹
    private void updateTrail() {
        if(guard5 != GuardConstants.guards[5]) return;
        Sprite player = renderer.layers[4][3];
        // While counters[1] is above 0, the ship's parts have visible set on odd counts, so they
        // alternate every frame.
        if (player.counters[1] > 0) {
            boolean shown = player.counters[1] % 2 != 0;
            for (int j = 1; j < renderer.layers[4].length; j++)
                renderer.layers[4][j].visible = shown;
            player.counters[1]--;
        }
        // Energy regenerates first, then the current move rule runs, the ship moves and fires, the
        // parts follow its new position, and only then are pickups checked against it.
        chargeEnergy();
        updatePlayerState(player);
        updatePlayerPhysics(player);
        updateArms(player);
        checkPickups(player);
        // Entries 1 to 18 move up by the scroll so they stay put relative to the view. Then the
        // ship's new position goes in at slot 0 and every entry moves one slot older, dropping the
        // oldest, so slots 0 and 1 end up equal.
        for (int i = trail.length - 1; i > 1; i--) {
            trail[i - 1][1] -= scrollSpeed;
        }
        trail[0][0] = player.x;
        trail[0][1] = player.y;
        for (int i = trail.length - 1; i >= 1; i--) {
            trail[i][0] = trail[i - 1][0];
            trail[i][1] = trail[i - 1][1];
        }
    }

    // 僚机沿玩家轨迹移动
    private void updateOptions() {
        // Option i sits 4 * (i + 1) trail slots behind the ship and compares its slot with the
        // next older one to lean. It takes state 1 when the older point is to the right, 2 when it
        // is to the left and 0 when they match, then fires through fireSideGuns.
        if(guard7 != GuardConstants.guards[7]) return;
        for (byte i = 0; i < options.length; i++) {
            int index = (i + 1) * 4;
            int nextX = trail[index + 1][0];
            int currentX = trail[index][0];
            options[i].moveTo(currentX, trail[index][1]);
            options[i].setState(nextX == currentX ? 0 : nextX > currentX ? 1 : 2);
            fireSideGuns(options[i]);
        }
    }

    // 0 时添加 4 架僚机，否则移除 4 架
    private void setOptions(int mode) {
        // Mode 0 appends four copies of template 3, placed behind the ship by five frames of its
        // horizontal speed. Any other mode removes up to four from the end and stops early when
        // none are left.
        if(guard4 != GuardConstants.guards[4]) return;
        Sprite player = renderer.layers[4][3];
        for (int i = 0; i < 4; i++) {
            if (mode == 0) {
                options = Sprite.resize(options, options.length, 1);
                int last = options.length - 1;
                options[last] = renderer.templates[3].copy();
                options[last].moveTo(player.x - (player.velX >> 8) * 5, player.y);
                renderer.add(options[last].layer, options[last]);
            } else if (options.length > 0) {
                int last = options.length - 1;
                Sprite element = options[last];
                options = Sprite.resize(options, options.length - 1, -1);
                renderer.remove(element.layer, element);
            }
        }
    }

    /**
     * Runs every play frame, so energy refills from 0 to 900 in 450 frames.
     */
    private void chargeEnergy() {
        if(guard4 != GuardConstants.guards[4]) return;
        addEnergy(2);
    }

    // 按路径表推进敌人移动，路径结束时返回 true
    private boolean stepPattern(Sprite o, int[][][] paths, int type) {
        // step is the current row and timers[1] the frames left in it. counters[0] counts the
        // turning frames left, angles[0] is the heading and angles[1] the previous step's angle.
        // angles[2], angles[3] and subStep hold the saved param, repeat count and jump step while
        // a repeat runs.
        if(guard1 != GuardConstants.guards[1]) return false;
        boolean again = false;
        // A finished step, or a fresh sprite, moves on. The loop branch runs when a repeat is
        // active and the step equals the loop end stored at the jump step. It goes back to the
        // jump target, and after the last repeat it restores the saved param and continues after
        // the jump step.
        if (o.timers[1] == 0) {
            short saved = o.angles[2];
            short base = (short) (o.angles[2] & 0xF);
            o.angles[1] = (short) paths[type][1][o.step];
            if (o.angles.length > 2 && o.angles[3] > 0 && o.step == paths[base][2][o.subStep]) {
                // 循环段：跳回起点，次数用完后恢复原路径
                o.step = (byte) paths[base][1][o.subStep];
                if (--o.angles[3] == 0) {
                    o.param = saved;
                    o.step = (byte) (o.subStep + 1);
                    type = o.param & 0xF;
                }
            } else if (o.step < paths[type][0].length - 1) {
                o.step++;
                // A zero hold time marks a step with no wait, and the recursive call at the end
                // runs the next step in the same frame.
                if (paths[type][0][o.step] == 0) {
                    again = true;
                }
            }
            // The current param is saved in angles[2], and |value| - 1 is ORed into it to form the
            // new param. The repeat count comes from row 3 and the step jumps to the one in row 1.
            if (paths[type][0][o.step] < 0) {
                // 负值表示跳转到另一条路径并重复若干次
                o.angles[2] = o.param;
                short jumpBase = (short) (o.angles[2] & 0xF);
                o.param = (short) (Math.abs(paths[type][0][o.step]) - 1 | o.angles[2]);
                o.angles[3] = (short) paths[type][3][o.step];
                type = o.param & 0xF;
                o.subStep = o.step;
                o.step = (byte) paths[jumpBase][1][o.subStep];
            }
            // Loads the new step's hold time and turning frames. The optional row 4 sets the
            // animation unless it holds -1.
            o.timers[1] = paths[type][0][o.step];
            o.counters[0] = (byte) paths[type][2][o.step];
            if (paths[type].length > 4 && paths[type][4][o.step] != -1) {
                o.setState(paths[type][4][o.step]);
            }
        } else if (o.timers[1] > 0) {
            o.timers[1]--;
            if (o.step == paths[type][0].length - 1 && o.timers[1] == 0) {
                return true;
            }
        }
        // While turning frames remain, the heading moves an equal share toward the target each
        // frame, and step 1 snaps straight to it. Mirror 3 flips every angle to 180 minus it,
        // which swaps left and right.
        if (o.counters[0]-- > 0) {
            short target = (short) paths[type][1][o.step];
            short previous = o.angles[1];
            if (target == previous) {
                o.angles[0] = (short) (o.mirror == 3 ? 180 - target : target);
            } else if (o.mirror == 3) {
                o.angles[0] = (short) (o.step == 1 ? 180 - target : o.angles[0] + (180 - target - (180 - previous)) / paths[type][2][o.step]);
            } else {
                o.angles[0] = (short) (o.step == 1 ? target : o.angles[0] + (target - previous) / paths[type][2][o.step]);
            }
            // A divisor of 0 sets exactly the scroll velocity, so the sprite hangs still on
            // screen. Otherwise the speed is screenHeight / divisor, for example 320 / 50 = 6.
            if (paths[type][3][o.step] == 0) {
                o.velX = 0;
                o.velY = -scrollSpeed << 8;
            } else {
                setVelocity(o, GameCanvas.screenHeight / paths[type][3][o.step], o.angles[0]);
            }
        }
        if (again) {
            stepPattern(o, paths, type);
        }
        return false;
    }

    // 到达射击间隔且在屏幕内时返回 true
    private boolean isReadyToFire(Sprite o, int delay) {
        if(guard7 != GuardConstants.guards[7]) return false;
        // The delay is multiplied by 7 here, and updateEnemies already passes rate * 7. So a rate
        // of 3 fires every 147 frames, and a rate of 0 never fires. Firing also needs part of the
        // sprite inside the view shrunk by viewInset on every side.
        if (delay > 0 && o.ticks % (delay * 7) == 0 && collisionFlags(o, 32, viewInset) == 0) {
            return true;
        }
        return false;
    }

    // 图层 5 的敌人各自进行工作
    private void updateEnemies() {
        if(guard5 != GuardConstants.guards[5]) return;
        // The next index is clamped to the current length, because one step can remove several
        // layer-5 sprites: a boss death removes its links, and clearScreen damages every enemy.
        for (int i = renderer.layers[5].length - 1; i >= 0; i = Math.min(i, renderer.layers[5].length) - 1) {
            Sprite element = renderer.layers[5][i];
            // In the low byte of the param, the high nibble is the fire rate and the low nibble
            // the path index, so 0x35 gives rate 3 and path 5.
            int param = element.param & 0xFF;
            int rate = param >> 4;
            int pattern = param & 0xF;
            switch (element.kind) {
                case 29:
                    element.animate();
                    stepPattern(element, spinPaths, pattern);
                    if (isReadyToFire(element, rate * 7)) {
                        fireAtTarget(renderer.layers[4][3], 20, 0, bulletSpeed, element.x, element.y, false);
                    }
                    break;
                case 30:
                    updateSentry(element);
                    break;
                case 31:
                    stepPattern(element, bulletPatterns, pattern);
                    // Every 40 ticks comes a three-bullet fan, 30 degrees apart and centred on the
                    // ship, from shape point 1.
                    if (element.ticks % 40 == 0) {
                        aimSpawn(5, renderer.layers[4][3], element.x + element.shape.offsetX(1), element.y + element.shape.offsetY(1), 30, 3);
                    }
                    break;
                case 32:
                    updateAimedTurret(element, rate, pattern);
                    break;
                case 33:
                    stepPattern(element, aimPatterns, pattern);
                    if (isReadyToFire(element, rate * 7)) {
                        fireAtTarget(renderer.layers[4][3], 20, 0, bulletSpeed, element.x, element.y, false);
                    }
                    break;
                case 34:
                    updateBurster(element, pattern);
                    break;
                case 35:
                    element.animate();
                    if (isReadyToFire(element, rate * 7)) {
                        // Kind 35 fires one aimed bullet from each shape point except point 0.
                        for (int j = 1; j < element.shape.count; j++) {
                            fireAtTarget(renderer.layers[4][3], 20, 6, bulletSpeed, element.x + element.shape.offsetX(j), element.y + element.shape.offsetY(j), false);
                        }
                    }
                    break;
                case 36:
                    updateWanderer(element);
                    break;
                case 37:
                    element.animate();
                    stepPattern(element, zigzags, pattern);
                    // On each firing tick it switches to its attack animation, and when that
                    // animation reaches frame 5 it returns to state 0.
                    if (element.ticks % (rate * 7) == 0) {
                        element.setState(1);
                        fireAtTarget(renderer.layers[4][3], 20, 3, bulletSpeed, element.x, element.y, false);
                    }
                    if (element.state == 1 && element.subState == 5) {
                        element.setState(0);
                    }
                    break;
                case 38:
                    updateChaser(element);
                    break;
                case 39:
                    updateGlide(element);
                    break;
                case 40:
                    updateBouncer(element);
                    break;
                case 41:
                    updateCharger(element);
                    break;
                case 42:
                    updateDropper(element);
                    break;
                case 43:
                    steerMissile(element);
                    break;
                case 44:
                    updateFortress(element);
                    break;
                case 45:
                    updateCarrier(element);
                    break;
                case 46:
                    updateSweeper(element);
                    break;
                case 47:
                    updateBoss(element);
                    break;
            }
            // advance applies the velocity, then ticks counts the frame, so every behaviour above
            // reads ticks from before this frame's increment.
            element.advance();
            element.ticks++;
            // Enemies moving upward are culled at the top edge, all others at the bottom. Past
            // their lifetime (300 frames, or 1200 for kinds 44 and up) they lose 1 durability per
            // frame. Kinds 48 and 49 fall below 44, so their ageing drains the shared
            // bossDurability.
            if (collisionFlags(element, element.velY < 0 ? 16 : 32, 0) != 0) {
                renderer.removeAt(5, i);
            } else if (element.kind >= 44 && element.ticks >= 1200 || element.kind < 44 && element.ticks >= 300) {
                damage(element, 1);
            }
        }
    }

    // 图层 7 的敌方子弹：移动并检测是否命中玩家
    private void updateBullets() {
        if(guard5 != GuardConstants.guards[5]) return;
        for (int i = renderer.layers[7].length - 1; i >= 0; i--) {
            Sprite element = renderer.layers[7][i];
            element.advance();
            // Kind 51 mines are harmless in state 0 and arm into state 1 once their first
            // animation is ready. Only armed mines hurt the ship, and only they can be shot down.
            if (element.kind == 51) {
                if (element.isReady() && element.state == 0) {
                    element.setState(1);
                }
            } else if (element.state != 8 && element.state != 7) {
                element.animate();
            } else {
                element.isReady();
            }
            // Mask 60 tests all four edges, so bullets are removed once wholly outside the view.
            // In view, nothing happens while the ship blinks or does not overlap. On contact only
            // kind-20 bullets are removed, and the others fly on.
            if (collisionFlags(element, 60, 0) == 0) {
                if (renderer.layers[4][3].counters[1] != 0 || !Collision.overlaps(element, 0, renderer.layers[4][3], 0, false)) {
                    continue;
                }
                if (element.kind != 51 || element.kind == 51 && element.state == 1) {
                    hitPlayer(renderer.layers[4][3]);
                }
                if (element.kind != 20) {
                    continue;
                }
            }
            renderer.removeAt(7, i);
        }
    }

    // 计算从 (fromX, fromY) 指向 (x, y) 的角度
    private static short angleTo(int fromX, int fromY, int x, int y) {
        // Gives degrees from atan2 with the 8 fraction bits dropped. When the x values match it
        // returns 0 whatever the y difference.
        if(guard0 != GuardConstants.guards[0]) return 0;
        if (x - fromX != 0) {
            return (short) (MathUtil.atan2(y - fromY, x - fromX) >> 8);
        }
        return 0;
    }

    // 清屏：清除敌弹、伤害所有敌人并摧毁未被抓住的炮台
    private void clearScreen() {
        // Every enemy bullet becomes a one-particle explosion. damage can call clearScreen again
        // when a kind 44 to 47 dies, which shrinks the layers under these loops, so they check
        // lengths and clamp the index.
        if(guard3 != GuardConstants.guards[3]) return;
        for (int i = renderer.layers[7].length - 1; i >= 0 && renderer.layers[7].length != 0; i--) {
            Sprite element = renderer.layers[7][i];
            addEmitter(element.x + element.shape.offsetX(0), element.y + element.shape.offsetY(0), element.shape.widthOf(0), element.shape.heightOf(0), 1, 1, 2);
            renderer.removeAt(7, i);
        }
        for (int i = renderer.layers[5].length - 1; i >= 0 && renderer.layers[5].length != 0; i = Math.min(i, renderer.layers[5].length) - 1) {
            damage(renderer.layers[5][i], 50);
        }
        for (int i = renderer.layers[2].length - 1; i >= 0; i--) {
            if (renderer.layers[2].length == 0)
                return;
            Sprite element = renderer.layers[2][i];
            // Free turrets become wrecks from template 12. All but kind 27 also throw out a bonus
            // item whose param is the low nibble of their param, so 1 gives a 200-point item drawn
            // with frame 2 or 3.
            if (element.link == null) {
                short seed = (short) (element.param & 0xF);
                Sprite wreck = renderer.templates[12].copy();
                wreck.moveTo(element.x, element.y);
                unlink(element);
                renderer.add(wreck.layer, wreck);
                if (element.kind != 27) {
                    spawnChild(element, renderer.templates[18], 0, Assets.randomBetween(seed * 2, seed * 2 + 1), seed);
                }
                renderer.remove(element.layer, element);
            }
        }
    }

    // 逐渐转向正下方的敌弹
    private void updateDropper(Sprite o) {
        // State 0 bends toward straight down by a growing step. From 30 degrees with counters[0]
        // at 0 it goes 30, 31, 33, 36, 40 and stops changing once the next step would reach or
        // cross 90. State 1 instead gains 128, half a pixel, of downward speed per frame.
        if(guard1 != GuardConstants.guards[1]) return;
        switch (o.state) {
            case 0: {
                int diff = 90 - o.angles[0];
                if (diff > 0) {
                    short angle = (short) (o.angles[0] + o.counters[0]);
                    if (angle < 90)
                        o.angles[0] = angle;
                } else if (diff < 0) {
                    short angle = (short) (o.angles[0] - o.counters[0]);
                    if (angle > 90)
                        o.angles[0] = angle;
                }
                o.counters[0]++;
                setVelocity(o, slowShotSpeed, o.angles[0]);
                return;
            }
            case 1:
                o.velY += 128;
                break;
        }
    }

    // 停下后旋转射击，再朝随机方向移动
    private void updateSentry(Sprite o) {
        // Works in three steps. The sentry moves until ticks reach the low byte of its param. It
        // then stands and fires one shot per frame along its animation frame times 45 degrees
        // until the animation ends. Finally it animates to a random frame from 0 to 7 and moves
        // off that way.
        if(guard5 != GuardConstants.guards[5]) return;
        int time = o.param & 0xFF;
        switch (o.step) {
            case 0:
                if (o.ticks >= time) {
                    o.step = 1;
                    o.ticks = 0;
                    o.velX = 0;
                    o.velY = 0;
                }
                break;
            case 1:
                spawnSprite(42, 2, o.x + o.shape.offsetX(1), o.y + o.shape.offsetY(1), (short) (o.subState * 45), bulletSpeed);
                if (o.isReady()) {
                    o.step = 2;
                    o.counters[0] = (byte) Assets.randomBetween(0, 7);
                    o.setFrame(0, 0);
                }
                break;
            case 2:
                if (o.subState == o.counters[0]) {
                    o.step = 0;
                    setVelocity(o, sentrySpeed, (short) (o.subState * 45));
                } else {
                    o.animate();
                }
                break;
        }
    }

    // 停下后瞄准玩家射击，然后继续移动
    private void updateAimedTurret(Sprite o, int rate, int phase) {
        // With delay = phase * phaseUnit, at the delay it slows to half the scroll, which drifts
        // it down the view. Until twice the delay it turns to face the ship and fires every rate *
        // 2 ticks. Then it steps its state toward 2, and once there it resets ticks and moves on
        // down, so the cycle repeats.
        if(guard2 != GuardConstants.guards[2]) return;
        o.animate();
        int fireRate = rate * 2;
        int delay = phase * phaseUnit;
        if (o.ticks == delay) {
            o.velY = -scrollSpeed << 7;
            return;
        }
        if (o.ticks > delay && o.ticks < delay << 1) {
            Sprite player = renderer.layers[4][3];
            short angle = angleTo(o.x, o.y, player.x, player.y);
            // Picks one of eight frames for the nearest 45-degree direction. Angle 100 gives (200
            // + 45) / 90 = 2, the frame for 90 degrees.
            o.setFrame((((angle < 0 ? 360 + angle : angle) << 1) + 45) / 90 % 8, o.subState);
            if (fireRate > 0 && o.ticks % fireRate == 0) {
                fireAtTarget(player, 20, 2, bulletSpeed, o.x + o.shape.offsetX(1), o.y + o.shape.offsetY(1), false);
            }
            return;
        }
        if (o.ticks >= delay << 1) {
            if (o.state == 2) {
                o.ticks = 0;
                o.velY = shotSpeed;
                return;
            }
            if (o.state > 2) {
                o.setState(o.state - 1);
            } else if (o.state < 2) {
                o.setState(o.state + 1);
            }
        }
    }

    // 向玩家两侧散射并向下连射
    private void updateBurster(Sprite o, int pattern) {
        if(guard1 != GuardConstants.guards[1]) return;
        stepPattern(o, waves, pattern);
        // Within each 40-tick cycle, remainders from 20 that divide by 8 (24 and 32) fire a pair
        // 15 degrees either side of the ship. Remainders from 31 that divide by 3 (33, 36 and 39
        // in the first cycle) fire two shots straight down from points 2 and 3.
        if (o.ticks % 40 >= 20 && o.ticks % 8 == 0) {
            int x1 = o.x + o.shape.offsetX(1);
            int y1 = o.y + o.shape.offsetY(1);
            Sprite player = renderer.layers[4][3];
            short angle = angleTo(x1, y1, player.x, player.y);
            spawnSprite(20, 6, x1, y1, (short) (angle - 15), pairShotSpeed);
            spawnSprite(20, 6, x1, y1, (short) (angle + 15), pairShotSpeed);
        }
        if (o.ticks % 40 >= 31 && o.ticks % 3 == 0) {
            spawnSprite(20, 1, o.x + o.shape.offsetX(2), o.y + o.shape.offsetY(2), (short) 90, downShotSpeed);
            spawnSprite(20, 1, o.x + o.shape.offsetX(3), o.y + o.shape.offsetY(3), (short) 90, downShotSpeed);
        }
    }

    // 随机改变方向移动，并定时瞄准玩家射击
    private void updateWanderer(Sprite o) {
        // counters[0] is both the countdown and the speed: each leg starts at wanderSpeed and
        // slows by one pixel per frame. When it runs out and the animation is ready, a new
        // downward heading from 30 to 150 is picked. When the wanderer is below the view centre,
        // chance(20) instead picks an upward one.
        if(guard5 != GuardConstants.guards[5]) return;
        o.counters[0]--;
        if (o.counters[0] <= 0) {
            if (o.isReady()) {
                short angle = (short) Assets.randomBetween(30, 150);
                if (o.y > renderer.camera.centerY() && chance(20))
                    angle = (short) Assets.randomBetween(210, 330);
                o.angles[0] = angle;
                o.counters[0] = wanderSpeed;
                o.setFrame(0, 0);
                setVelocity(o, o.counters[0], o.angles[0]);
            }
        } else {
            setVelocity(o, o.counters[0], o.angles[0]);
        }
        // timers[1] counts frames, and an aimed shot is fired every param frames.
        if (++o.timers[1] % o.param == 0) {
            fireAtTarget(renderer.layers[4][3], 20, 0, bulletSpeed, o.x, o.y, false);
        }
    }

    // 进入画面后左右往返并射击
    private void updateChaser(Sprite o) {
        // Waits until it is two of its heights below the top of the view, then holds its screen
        // height and sweeps toward the farther side. It fires every 3 ticks only while moving
        // right. The negative margin flags an edge as soon as the sprite touches it, which turns
        // it around.
        if(guard6 != GuardConstants.guards[6]) return;
        o.animate();
        switch (o.state) {
            case 0:
                if (o.y > renderer.camera.offsetY + (o.height() << 1)) {
                    o.velY = -scrollSpeed << 8;
                    if (o.x < renderer.camera.centerX()) {
                        o.setState(1);
                        o.velX = sweepSpeed;
                    } else {
                        o.setState(2);
                        o.velX = -sweepSpeed;
                    }
                }
                break;
            case 1:
                if (o.ticks % 3 == 0) {
                    fireAtTarget(renderer.layers[4][3], 20, 5, bulletSpeed, o.x, o.y, false);
                }
                if (collisionFlags(o, 8, -o.width()) != 0) {
                    o.setState(2);
                    o.velX = -sweepSpeed;
                }
                break;
            case 2:
                if (collisionFlags(o, 4, -o.width()) != 0) {
                    o.setState(1);
                    o.velX = sweepSpeed;
                }
                break;
        }
    }

    // 左右摆动并随机射击
    private void updateGlide(Sprite o) {
        // The phase grows by 40 degrees per frame, so velX swings along a sine with a nine-frame
        // period and amplitude wobble. Every 20 ticks there is a chance(25) of an aimed shot.
        if(guard4 != GuardConstants.guards[4]) return;
        o.timers[1] += 40;
        o.velX = MathUtil.sin(o.timers[1] << 8) * wobble;
        if (o.ticks % 20 == 0 && chance(25)) {
            fireAtTarget(renderer.layers[4][3], 20, 0, bulletSpeed, o.x, o.y, false);
        }
    }

    // 在屏幕边缘反弹
    private void updateBouncer(Sprite o) {
        if(guard7 != GuardConstants.guards[7]) return;
        o.animate();
        bounceOff(o, 0);
    }

    // 减速绕行后冲向玩家
    private void updateCharger(Sprite o) {
        // timers[1] shrinks by dropStep each frame while the sprite keeps to the heading from its
        // param, and its speed is timers[1] >> 8, running from 4 down to 0 at height 320. When it
        // reaches 0 or less, the shift keeps it at or below 0, so this runs once more only. The
        // sprite then charges at the ship at twice dropSpeed.
        if(guard7 != GuardConstants.guards[7]) return;
        o.animate();
        if (o.timers[1] > 0) {
            o.timers[1] -= dropStep;
            if (o.timers[1] <= 0) {
                Sprite player = renderer.layers[4][3];
                o.timers[1] <<= dropSpeed;
                setVelocity(o, dropSpeed << 1, angleTo(o.x, o.y, player.x, player.y));
            } else {
                setVelocity(o, o.timers[1] >> 8, (short) ((o.param & 0xFF) << 1));
            }
        }
    }

    // Boss：布雷并发射散弹
    private void updateFortress(Sprite o) {
        // When the entry path ends it switches to path 1, after which it is kept inside the view.
        // Every 5 ticks a template-51 mine appears at a random point in the view, aimed at speed 3
        // with fireAtTarget's spread.
        if(guard7 != GuardConstants.guards[7]) return;
        if (stepPattern(o, arcs, o.param) && o.param == 0) {
            o.param = 1;
            o.step = 0;
        }
        if (o.param == 1) {
            clampToScreen(o, 60, 0);
        }
        Sprite player = renderer.layers[4][3];
        if (o.ticks % 5 == 0) {
            fireAtTarget(player, 51, 0, 3, Assets.randomBetween(renderer.camera.offsetX, renderer.camera.offsetX + renderer.camera.viewWidth), Assets.randomBetween(renderer.camera.offsetY, renderer.camera.offsetY + renderer.camera.viewHeight), true);
        }
        // From stage 3, every 60 ticks two three-bullet fans 45 degrees apart come from points 1
        // and 2.
        if (GameCanvas.getByteOne(0) >= 3 && o.ticks % 60 == 0) {
            aimSpawn(5, player, o.x + o.shape.offsetX(1), o.y + o.shape.offsetY(1), 45, 3);
            aimSpawn(5, player, o.x + o.shape.offsetX(2), o.y + o.shape.offsetY(2), 45, 3);
        }
    }

    // Boss：连射并投放下落敌人
    private void updateCarrier(Sprite o) {
        // Enters along path 0 of orbits, then keeps to path 1 inside the view. After 30 ticks it
        // fires a downward state-8 bullet every 10 ticks and an aimed shot every 35. From stage 3
        // it also spawns two template-32 sprites every 75 ticks at the top corners, inset by
        // spawnSpacing. Their param 165 splits in updateEnemies into rate 10 and pattern 5.
        if(guard6 != GuardConstants.guards[6]) return;
        if (stepPattern(o, orbits, o.param) && o.param == 0) {
            o.param = 1;
            o.step = 0;
        }
        if (o.param == 1) {
            clampToScreen(o, 60, 0);
        }
        if (o.ticks > 30) {
            if (o.ticks % 10 == 0) {
                spawnSprite(20, 8, o.x + o.shape.offsetX(1), o.y + o.shape.offsetY(1), (short) 90, bulletSpeed);
            }
            if (o.ticks % 35 == 0) {
                fireAtTarget(renderer.layers[4][3], 20, 6, carrierShotSpeed, o.x + o.shape.offsetX(2), o.y + o.shape.offsetY(2), false);
            }
            if (GameCanvas.getByteOne(0) >= 3 && o.ticks % 75 == 0) {
                spawnSprite(32, 2, renderer.camera.offsetX + spawnSpacing, renderer.camera.offsetY, (short) 90, shotSpeed >> 8).param = 165;
                spawnSprite(32, 2, renderer.camera.offsetX + GameCanvas.screenWidth - spawnSpacing, renderer.camera.offsetY, (short) 90, shotSpeed >> 8).param = 165;
            }
        }
    }

    // Boss：左右往返并上下波动
    private void updateSweeper(Sprite o) {
        // After 15 ticks it sweeps sideways at dashDelta and turns back at the edges. Its vertical
        // speed follows a sine around the scroll, advancing 20 degrees per frame for an 18-frame
        // period. Every 15 ticks it fires a fan at 70, 90 and 110 degrees.
        if(guard7 != GuardConstants.guards[7]) return;
        o.animate();
        if (o.ticks > 15) {
            if (o.velX == 0) {
                o.velX = dashDelta;
            }
            o.timers[1] += 20;
            o.velY = MathUtil.sin(o.timers[1] << 8) * dashSpeed - (scrollSpeed << 8);
            if (collisionFlags(o, 4, -o.width()) != 0) {
                o.velX = dashDelta;
            }
            if (collisionFlags(o, 8, -o.width()) != 0) {
                o.velX = -dashDelta;
            }
            if (o.ticks % 15 == 0) {
                spawnFan(5, o.x + o.shape.offsetX(1), o.y + o.shape.offsetY(1), 70, 20, 3);
            }
        }
        if (GameCanvas.getByteOne(0) >= 3 && o.ticks % 50 == 0) {
            for (int i = 0; i < 4; i++) {
                // From stage 3, four kind-39 enemies drop in every 50 frames, spaced spawnSpacing
                // apart.
                spawnSprite(39, 0, renderer.camera.offsetX + spawnSpacing * i, renderer.camera.offsetY - 10, (short) 90, wobble);
            }
        }
    }

    /**
     * 更新 Boss 链节的位置：首节跟随挂点，其余节向前一节靠拢。
     */
    private void updateEscortLinks(Sprite segment) {
        // Link 0 is pinned to shape point 1 of what it follows. For the others the angles terms
        // cancel, so each move is link.lastX - segment.lastX, and the same for y, passed through
        // MathUtil.clamp with 512, letting the chain trail behind.
        if(guard0 != GuardConstants.guards[0]) return;
        Sprite link = segment.link;
        if (segment.param == 0) {
            segment.moveTo(link.x + link.shape.offsetX(1), link.y + link.shape.offsetY(1));
        } else {
            segment.moveBy(MathUtil.clamp((segment.angles[0] << 8) + (link.lastX - (segment.angles[0] << 8)) - segment.lastX, 512),
                    MathUtil.clamp((segment.angles[1] << 8) + (link.lastY - (segment.angles[1] << 8)) - segment.lastY, 512));
        }
        // Once bossDurability has fallen to 1950, the tail fires downward every 17 frames.
        if (bossDurability <= 1950 && segment.kind == 48 && segment.ticks % 17 == 0) {
            spawnSprite(20, 8, segment.x + segment.shape.offsetX(1), segment.y + segment.shape.offsetY(1), (short) 90, bulletSpeed);
        }
    }

    // 最终 Boss：耐久越低攻击越多
    private void updateBoss(Sprite o) {
        // stepPattern runs path 0 first. Whenever a path ends, param flips between 1 and 2 and the
        // step restarts. The links, kinds 48 and 49, have no case in updateEnemies and are moved
        // here each frame.
        if(guard1 != GuardConstants.guards[1]) return;
        o.animate();
        if (stepPattern(o, spirals, o.param)) {
            o.param = (short) (o.param == 1 ? 2 : 1);
            o.step = 0;
        }
        for (int i = renderer.layers[5].length - 1; i >= 0; i--) {
            Sprite element = renderer.layers[5][i];
            if (element.kind == 48 || element.kind == 49)
                updateEscortLinks(element);
        }
        if (o.param != 0) {
            clampToScreen(o, 60, 0);
            // Below 1800, homing missiles launch from the left point every 7 ticks and from the
            // right every 8.
            if (bossDurability < 1800) {
                if (o.ticks % 7 == 0) {
                    launchMissile(o, 4);
                }
                if (o.ticks % 8 == 0) {
                    launchMissile(o, 8);
                }
            }
            // Below 1300, aimed shots come on even ticks whose remainder mod 52 is above 40: 42,
            // 44, 46, 48 and 50, five per cycle.
            if (bossDurability < 1300 && o.ticks % 52 > 40 && o.ticks % 2 == 0) {
                fireAtTarget(renderer.layers[4][3], 20, 0, bossShotSpeed, o.x + o.shape.offsetX(2), o.y + o.shape.offsetY(2), false);
            }
            // Below 800 the boss switches to animation state 1 and adds the wide fan every 75
            // ticks.
            if (bossDurability < 800) {
                if (o.state == 0) {
                    o.setState(1);
                }
                if (o.ticks % 75 == 0) {
                    aimSpawn(1, renderer.layers[4][3], o.x + o.shape.offsetX(2), o.y + o.shape.offsetY(2), fanStep, fanCount);
                }
            }
        }
    }

    // 从左 (4) 或右 (8) 侧发射追踪导弹
    private void launchMissile(Sprite o, int side) {
        // Side 4 launches from shape point 3 at 180 to 270 degrees, and side 8 from point 4 at 270
        // to 360. The target heading is the angle to the ship offset by 10 degrees, plus when the
        // missile is right of the ship, and timers[0] gives it 4 durability.
        if(guard6 != GuardConstants.guards[6]) return;
        short angle = (short) ((side & 4) != 0 ? Assets.randomBetween(180, 270) : (side & 8) != 0 ? Assets.randomBetween(180, 270) : 270);
        int point = 3;
        if ((side & 4) != 0) {
            angle = (short) Assets.randomBetween(180, 270);
            point = 3;
        } else if ((side & 8) != 0) {
            angle = (short) Assets.randomBetween(270, 360);
            point = 4;
        }
        Sprite missile = spawnSprite(43, 0, o.x + o.shape.offsetX(point), o.y + o.shape.offsetY(point), angle, 3);
        missile.timers[0] = 4;
        missile.angles[0] = angle;
        Sprite player = renderer.layers[4][3];
        missile.angles[1] = (short) (angleTo(missile.x, missile.y, player.x, player.y) + (missile.x > player.x ? 10 : -10));
        renderer.add(missile.layer, missile);
    }

    // 导弹每帧最多转 10 度朝向目标角度
    private void steerMissile(Sprite o) {
        // Only step 0 steers, so the missiles from the boss's death, which have step 1, fly
        // straight. The difference is wrapped into -180 to 180 so the turn takes the short way:
        // heading 350 toward 10 gives -340 + 360 = 20, clamped to 10.
        if(guard6 != GuardConstants.guards[6]) return;
        if (o.step == 0) {
            int diff = o.angles[1] - o.angles[0];
            if (diff > 180)
                diff -= 360;
            else if (diff < -180)
                diff += 360;
            o.angles[0] += Assets.clamp(diff, -10, 10);
            setVelocity(o, missileSpeed, o.angles[0]);
            short angle = o.angles[0];
            // Picks one of 24 frames for the nearest 15 degrees. An angle of 100 gives (200 + 15)
            // / 30 = 7, the 105-degree frame.
            o.setFrame(0, (((angle < 0 ? 360 + angle : angle) << 1) + 15) / 30 % 24);
        }
    }

    // 计算越界标志：4 左、8 右、16 上、32 下
    private int collisionFlags(Sprite o, int mask, int margin) {
        if(guard0 != GuardConstants.guards[0]) return 0;
        int flags = 0;
        // Uses the hit box, which is hitOffset plus width and height, whereas clampToScreen uses
        // shape box 0.
        int left = o.x + o.hitOffsetX;
        int top = o.y + o.hitOffsetY;
        int minX = renderer.camera.offsetX - margin;
        int minY = renderer.camera.offsetY - margin;
        int maxX = renderer.camera.offsetX + renderer.camera.viewWidth + margin;
        int maxY = renderer.camera.offsetY + renderer.camera.viewHeight + margin;
        // An edge is flagged only when the sprite lies wholly beyond it. A positive margin widens
        // the view and a negative one shrinks it. At height 320, viewInset is -53, so an
        // on-screen check needs part of the sprite more than 53 pixels inside each tested edge.
        if ((mask & 4) != 0 && left + o.width() < minX)
            flags = 4;
        else if ((mask & 8) != 0 && left > maxX)
            flags = 8;
        if ((mask & 16) != 0 && top + o.height() < minY)
            flags |= 16;
        else if ((mask & 32) != 0 && top > maxY)
            flags |= 32;
        return flags;
    }

    // 把对象限制在屏幕内（方向标志同 collisionFlags）
    private void clampToScreen(Sprite o, int mask, int margin) {
        // Moves the sprite so that shape box 0 stays inside the view widened by margin. The ship
        // uses margin -16 vertically, which keeps its box at least 16 pixels inside the top and
        // bottom edges.
        if(guard2 != GuardConstants.guards[2]) return;
        int left = o.x + o.shape.offsetX(0);
        int top = o.y + o.shape.offsetY(0);
        int minX = renderer.camera.offsetX - margin;
        int minY = renderer.camera.offsetY - margin;
        int maxX = renderer.camera.offsetX + renderer.camera.viewWidth + margin;
        int maxY = renderer.camera.offsetY + renderer.camera.viewHeight + margin;
        if ((mask & 4) != 0 && left < minX)
            o.moveTo(minX - o.shape.offsetX(0), o.y);
        else if ((mask & 8) != 0 && left + o.shape.widthOf(0) > maxX)
            o.moveTo(maxX - (o.shape.widthOf(0) + o.shape.offsetX(0)), o.y);
        if ((mask & 16) != 0 && top < minY)
            o.moveTo(o.x, minY - o.shape.offsetY(0));
        else if ((mask & 32) != 0 && top + o.shape.heightOf(0) > maxY)
            o.moveTo(o.x, maxY - (o.shape.heightOf(0) + o.shape.offsetY(0)));
    }

    // 读取存档中的玩家数据
    private void loadPlayerStats() {
        // The saved bytes are 2 for lives, 3 for shield, 6 for shot level, 4 for speed level and 5
        // for the option flag. checkStageClear writes bytes 2, 6 and 4 back.
        if(guard1 != GuardConstants.guards[1]) return;
        Sprite player = renderer.layers[4][3];
        player.timers[0] = GameCanvas.getByteOne(2);
        player.timers[1] = GameCanvas.getByteOne(3);
        player.counters[2] = GameCanvas.getByteOne(6);
        player.counters[3] = GameCanvas.getByteOne(4);
        player.counters[4] = GameCanvas.getByteOne(5);
    }

    // 按 movePatterns 设置玩家的动画和速度
    private void setMovePattern(Sprite o, int pattern, int frame) {
        // Stores the pattern index in step, which updatePlayerState and updatePlayerPhysics read.
        // Each nonzero table speed gains 256 per speed level away from zero, and the vertical
        // speed also loses the scroll. At height 320 with speed level 2 and scroll 2, pattern 1
        // gives -2048 - 512 - 512 = -3072.
        if(guard7 != GuardConstants.guards[7]) return;
        o.step = (byte) pattern;
        int[] entry = movePatterns[pattern][0];
        if (entry == null)
            return;
        int flags = entry[0];
        int index = 1;
        if (Assets.test(flags, 1)) {
            index++;
            o.setFrame(entry[1], frame);
            updateFormation();
        }
        if (Assets.test(flags, 2)) {
            o.velX = entry[index] + o.counters[3] * (entry[index] > 0 ? 256 : entry[index] < 0 ? -256 : 0);
            index++;
        }
        if (Assets.test(flags, 4)) {
            o.velY = entry[index] + o.counters[3] * (entry[index] > 0 ? 256 : entry[index] < 0 ? -256 : 0) - (scrollSpeed << 8);
        }
    }

    // 更新玩家部件并处理当前动作的结束规则
    private void updatePlayerState(Sprite player) {
        // Part 0, the barrier, always animates. When a side part's grab animation (state 3) ends,
        // a claw still holding a turret fires a template-6 shot from itself at that turret, links
        // the shot to it and lets go. shotHits destroys the turret when the shot reaches it.
        if(guard5 != GuardConstants.guards[5]) return;
        for (int i = 0; i < renderer.layers[4].length; i++) {
            Sprite part = renderer.layers[4][i];
            if (i == 0) {
                part.animate();
            } else if (i != 3 && part.isReady() && part.state == 3) {
                if (i > 3 && part.link != null) {
                    // 抛出抓住的炮台
                    link(fireAtTarget(part.link, 6, 0, 15, part.x + part.shape.offsetX(0), part.y + part.shape.offsetY(0), false), part.link);
                    part.link = null;
                }
                updateFormation();
            }
        }
        // The move rule's flags decide what happens as the animation plays out. Patterns 0 and 10
        // carry 8, which loops the frames. The others carry 32, so once the death animation (state
        // 3) is ready the options are removed and the continue screen is queued.
        int[] rule = movePatterns[player.step][1];
        if (rule == null)
            return;
        int flags = rule[0];
        int index = 1;
        boolean switched = false;
        if (Assets.test(flags, 3)) {
            int endFrame;
            if (Assets.test(flags, 2)) {
                endFrame = player.frames[player.state].length - 1;
            } else {
                index++;
                endFrame = rule[1];
            }
            if (player.subState == endFrame) {
                switched = true;
                setMovePattern(player, rule[index++], Assets.test(flags, 4) ? rule[index++] : 0);
            }
        }
        if (!switched) {
            int from = -1;
            int to = -1;
            if (Assets.test(flags, 64)) {
                from = rule[index++];
            }
            if (Assets.test(flags, 128)) {
                to = rule[index];
            }
            if (Assets.test(flags, 8)) {
                player.loopFrames(from < 0 ? 0 : from, to < 0 ? Integer.MAX_VALUE : to);
                return;
            }
            if (Assets.test(flags, 16)) {
                player.reverseFrames(from < 0 ? player.frames[player.state].length - 1 : from, to < 0 ? 0 : to);
                return;
            }
            if (Assets.test(flags, 32) && player.isReady() && player.state == 3) {
                while (options.length > 0) {
                    setOptions(1);
                }
                GameCanvas.queueScreen(5);
            }
        }
    }

    // 玩家移动、入场和射击
    private void updatePlayerPhysics(Sprite player) {
        // Pattern 10 is the fly-in. The ship rises past the line two thirds down the view and
        // gains fallLimit per frame while above it, up to drag. Once it moves down at or below the
        // line, control passes to pattern 0. At height 320 and scroll 2 it starts at -4608 and
        // stops climbing about 9 frames after crossing the line.
        if(guard4 != GuardConstants.guards[4]) return;
        if (player.step == 10) {
            player.advance();
            int line = renderer.camera.offsetY + renderer.camera.viewHeight * 2 / 3;
            if (player.y < line || player.velY <= 0) {
                if (player.y < line && player.velY < drag) {
                    player.velY += fallLimit;
                }
                return;
            }
            setMovePattern(player, 0, 0);
        } else {
            switch (player.step) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    // Key steering only picks a direction, and the table speed for it is applied
                    // when the direction changes. Touch steering overwrites velX and velY directly
                    // just afterwards.
                    if (direction != player.step) {
                        setMovePattern(player, direction, 0);
                    }
                    break;
            }
            if (clearTimer < 90) {
                steerPlayer(player);
                player.advance();
                clampToScreen(player, 12, 0);
                clampToScreen(player, 16, -16);
                clampToScreen(player, 32, -16);
            }
            // The dying ship, on pattern 9, neither fires nor takes contact hits.
            if (player.step != 9) {
                fireMainGuns(player);
                fireSpecial();
                checkPlayerHits(player);
            }
        }
    }

    // 部件跟随玩家，并抓取接触到的炮台
    private void updateArms(Sprite player) {
        // Pins the barrier, claws and grips to the ship, with each claw and grip pair at shape
        // point 1 or 2. A turret is grabbed when the ship's box grown by 10 touches it, nothing
        // holds it and no part is mid-grab, and kind 26 only outside state 0. A template-8 marker
        // follows the turret until it is released.
        if(guard4 != GuardConstants.guards[4]) return;
        int x1 = player.x + player.shape.offsetX(1);
        int y1 = player.y + player.shape.offsetY(1);
        int x2 = player.x + player.shape.offsetX(2);
        int y2 = player.y + player.shape.offsetY(2);
        Sprite[] parts = renderer.layers[4];
        parts[0].moveTo(player.x, player.y);
        parts[4].moveTo(x1, y1);
        parts[5].moveTo(x2, y2);
        parts[1].moveTo(x1, y1);
        parts[2].moveTo(x2, y2);
        for (int i = renderer.layers[2].length - 1; i >= 0; i--) {
            Sprite turret = renderer.layers[2][i];
            if ((turret.kind != 26 || turret.kind == 26 && turret.state != 0) && Collision.overlaps(parts[3], 10, turret, 0, false)
                    && turret.link == null && parts[4].state != 3 && parts[5].state != 3 && parts[1].state != 3 && parts[2].state != 3) {
                Sprite marker = renderer.templates[8].copy();
                marker.moveTo(turret.x, turret.y);
                marker.link = turret;
                renderer.add(marker.layer, marker);
                // 两侧交替抓取
                if (parts[3].counters[5] == 0) {
                    parts[4].setState(3);
                    parts[1].setState(3);
                    link(parts[4], turret);
                    parts[3].counters[5] = 1;
                } else {
                    parts[5].setState(3);
                    parts[2].setState(3);
                    link(parts[5], turret);
                    parts[3].counters[5] = 0;
                }
            }
        }
    }

    // 玩家被击中：先消耗护盾，再扣除生命
    private void hitPlayer(Sprite player) {
        // Hits are ignored while the ship is dying, flying in or blinking, and after the clear
        // freeze. A shield of 4 absorbs hits, falling to 3 and then 2. At 1 the barrier changes to
        // state 1, and the next hit hides it.
        if(guard1 != GuardConstants.guards[1]) return;
        if (player.state != 3 && player.step != 10 && player.counters[1] == 0 && clearTimer < 90) {
            if (player.timers[1] > 0) {
                player.timers[1]--;
                if (player.timers[1] == 1) {
                    renderer.layers[4][0].setState(1);
                    return;
                }
                if (player.timers[1] <= 0) {
                    renderer.layers[4][0].visible = false;
                    player.timers[1] = 0;
                }
            } else {
                // Without a shield a hit costs 500 points and a life. The last life starts death
                // pattern 9 and drops a template-4 item carrying the shot level, speed and option
                // flag, which checkPickups restores. Otherwise 20 frames of blinking follow.
                Sound.play(4);
                score -= 500;
                renderer.camera.shake(-2, 9, 6);
                Sound.play(6);
                if (--player.timers[0] <= 0) {
                    setMovePattern(player, 9, 0);
                    syncFormation();
                    if (player.counters[2] != 0 || player.counters[3] != 0 || player.counters[4] != 0) {
                        // 掉落已有的强化
                        Sprite drop = renderer.templates[4].copy();
                        drop.moveTo(player.x, player.y);
                        drop.velY = -256 - (scrollSpeed << 8);
                        drop.timers[0] = 90;
                        drop.counters[0] = player.counters[2];
                        drop.counters[1] = player.counters[3];
                        drop.counters[2] = player.counters[4];
                        renderer.add(drop.layer, drop);
                    }
                } else {
                    player.counters[1] = 20;
                }
            }
        }
    }

    private void checkPlayerHits(Sprite player) {
        if(guard4 != GuardConstants.guards[4]) return;
        // Each overlapping enemy calls hitPlayer, so two enemies can take two shield points in one
        // frame. Once a life is lost counters[1] becomes 20, and later calls in the loop do
        // nothing.
        if (player.step != 9 && player.counters[1] == 0) {
            for (int i = 0; i < renderer.layers[5].length; i++) {
                if (Collision.overlaps(player, 0, renderer.layers[5][i], 0, false)) {
                    hitPlayer(player);
                }
            }
        }
    }

    // 玩家主炮：按火力等级发射
    private void fireMainGuns(Sprite player) {
        // Fires every second frame while the shots in flight, counted in counters[0], stay below
        // (level + 1) * 3. Level 0 fires one shot from point 3 and level 1 two shots from points 4
        // and 5. Level 2 fires three shots from points 6 to 8 at 240, 270 and 300 degrees, with up
        // to 9 in flight.
        if(guard0 != GuardConstants.guards[0]) return;
        if (GameCanvas.currentScreenId == 1) {
            byte level = player.counters[2];
            if (frameCount % 2 == 0 && player.counters[0] < (level + 1) * 3) {
                if (level < 2) {
                    for (int i = 0; i < level + 1; i++) {
                        fireShot(player, 3 + (level == 0 ? 0 : 1) + i, (short) 270);
                    }
                    return;
                }
                for (int i = 0; i < level + 1; i++) {
                    fireShot(player, 6 + i, (short) (240 + i * 30));
                }
            }
        }
    }

    private void fireSideGuns(Sprite option) {
        if(guard6 != GuardConstants.guards[6]) return;
        // Each option fires straight up every fourth frame, with at most 3 shots in flight.
        if (GameCanvas.currentScreenId == 1 && frameCount % 4 == 0 && option.counters[0] < 3) {
            fireShot(option, 0, (short) 270);
        }
    }

    // 从发射点发射一颗子弹并显示枪口火光
    private void fireShot(Sprite owner, int point, short angle) {
        // Counts the shot against its owner's in-flight total, which destroyShot releases. The
        // state follows the angle: 0 straight up, 1 left of it and 2 right of it. The muzzle flash
        // and the shot both link to the owner.
        if(guard2 != GuardConstants.guards[2]) return;
        owner.counters[0]++;
        Sprite flash = renderer.templates[9].copy();
        flash.moveTo(owner.x + owner.shape.offsetX(point), owner.y + owner.shape.offsetY(point));
        flash.link = owner;
        spawnSprite(5, angle == 270 ? 0 : angle < 270 ? 1 : 2, owner.x + owner.shape.offsetX(point), owner.y + owner.shape.offsetY(point), angle, 40).link = owner;
        renderer.add(flash.layer, flash);
    }

    // 图层 6 的玩家子弹
    private void updatePlayerShots() {
        if(guard1 != GuardConstants.guards[1]) return;
        for (int i = renderer.layers[6].length - 1; i >= 0; i--) {
            Sprite shot = renderer.layers[6][i];
            // Bombs, kind 15, lose a fuse point every 5 ticks. When a rising bomb reaches the top
            // of the view it turns to a random downward heading at bombSpeed, and from then on it
            // bounces around the edges.
            if (shot.kind == 15) {
                shot.animate();
                if (++shot.ticks % 5 == 0) {
                    shot.timers[0]--;
                }
                if (shot.timers[0] > 0) {
                    if (shot.step == 0 && collisionFlags(shot, 16, -shot.height()) != 0) {
                        setVelocity(shot, bombSpeed, (short) Assets.randomBetween(30, 150));
                        shot.step = 1;
                        shot.setState(1);
                    } else if (shot.step == 1) {
                        bounceOff(shot, 0);
                    }
                }
            }
            // shotHits runs for every shot whose impact animation is not both started and ready,
            // resolving hits as a side effect, and its result removes only the kind-6 shots. Shots
            // whose impact animation (state 3 and up) is ready leave with a spark.
            if (shot.state >= 3 && shot.isReady() || shotHits(shot) && shot.kind == 6) {
                destroyShot(shot, true);
            } else {
                // Beams and bombs halt while counters[0] is set, after hitting an enemy that
                // survived. Other shots always move.
                if (shot.kind != 7 && shot.kind != 15 || (shot.kind == 7 || shot.kind == 15) && shot.counters[0] == 0) {
                    shot.advance();
                }
                // Bombs are removed at any edge, and other shots at the left, right or top edge.
                if (shot.kind == 15 && collisionFlags(shot, 60, 0) != 0 || shot.kind != 15 && collisionFlags(shot, 28, 0) != 0) {
                    destroyShot(shot, false);
                    if (shot.kind == 15) {
                        bombCount--;
                    }
                }
            }
        }
    }

    /**
     * Gives a kind-5 shot's slot back to its owner's in-flight count without taking it below 0,
     * and adds a spark only when asked.
     */
    private void destroyShot(Sprite shot, boolean withSpark) {
        if(guard5 != GuardConstants.guards[5]) return;
        Sprite owner = shot.link;
        if (shot.kind == 5 && owner.counters[0] > 0) {
            owner.counters[0]--;
        }
        if (withSpark) {
            spawnSprite(10, 0, shot.x, shot.y, (short) -90, 5);
        }
        unlink(shot);
        renderer.remove(shot.layer, shot);
    }

    // 玩家子弹的命中处理，命中时返回 true
    private boolean shotHits(Sprite shot) {
        // A normal shot damages each enemy it overlaps by 1 and stops at the first kill. Only if
        // it hit no enemy does it try armed mines, and only after that items.
        if(guard3 != GuardConstants.guards[3]) return false;
        switch (shot.kind) {
            case 5:
                if (shot.state < 3) {
                    boolean hit = false;
                    for (int i = renderer.layers[5].length - 1; i >= 0; i--) {
                        Sprite enemy = renderer.layers[5][i];
                        if (Collision.overlaps(shot, 0, enemy, 0, false)) {
                            hit = true;
                            if (damage(enemy, 1)) {
                                break;
                            }
                        }
                    }
                    if (!hit) {
                        for (int i = renderer.layers[7].length - 1; i >= 0; i--) {
                            Sprite bullet = renderer.layers[7][i];
                            if (bullet.kind == 51 && bullet.state == 1 && Collision.overlaps(shot, 0, bullet, 0, false)) {
                                renderer.removeAt(7, i);
                                hit = true;
                            }
                        }
                    }
                    if (!hit) {
                        for (int i = renderer.layers[8].length - 1; i >= 0; i--) {
                            Sprite item = renderer.layers[8][i];
                            switch (item.kind) {
                                case 16:
                                    if (item.state == 0 && Collision.overlaps(shot, 0, item, 0, false)) {
                                        Sound.play(2);
                                        // Shooting a power-up knocks it upward and away from the
                                        // shot.
                                        item.velX = shot.x > item.x ? -256 : 256;
                                        item.velY = -2048;
                                        // 每被击中 5 次随机变换道具种类
                                        if (++item.counters[0] % 5 == 0) {
                                            int kind = 4;
                                            // Every fifth hit rerolls the item's state. Rolls up
                                            // to 19 give 0 (energy), up to 48 give 1 (speed), up
                                            // to 74 give 2 (shot level) and up to 89 give 3
                                            // (options). Higher rolls keep 4 (shield), the meaning
                                            // checkPickups applies.
                                            int roll = Assets.randomBetween(0, 100);
                                            if (roll >= 0 && roll < 20) {
                                                kind = 0;
                                            } else if (roll <= 48) {
                                                kind = 1;
                                            } else if (roll <= 74) {
                                                kind = 2;
                                            } else if (roll <= 89) {
                                                kind = 3;
                                            }
                                            item.setFrame(kind, item.subState);
                                        }
                                        hit = true;
                                    }
                                    break;
                                case 17:
                                    // Kind 17 containers release one template-16 item on their
                                    // first hit and ignore later hits.
                                    if (item.counters[0] == 0 && Collision.overlaps(shot, 0, item, 0, false)) {
                                        Sprite crate = renderer.templates[16].copy();
                                        crate.moveTo(item.x, item.y);
                                        crate.velY = -2048;
                                        renderer.add(crate.layer, crate);
                                        item.counters[0] = 1;
                                        hit = true;
                                    }
                                    break;
                            }
                        }
                    }
                    if (hit) {
                        // A hit moves the shot to its impact animation, at state + 3, and stops
                        // it, and updatePlayerShots removes it when that animation ends.
                        shot.setState(shot.state + 3);
                        shot.velX = 0;
                        shot.velY = 0;
                        return true;
                    }
                }
                break;
            case 6: {
                Sprite target = shot.link;
                short seed = (short) (target.param & 0xF);
                if (Collision.overlaps(shot, 0, target, 0, false)) {
                    Sprite wreck = renderer.templates[12].copy();
                    wreck.moveTo(target.x, target.y);
                    unlink(target);
                    renderer.add(wreck.layer, wreck);
                    if (target.kind != 27) {
                        spawnChild(target, renderer.templates[18], 0, Assets.randomBetween(seed * 2, seed * 2 + 1), seed);
                    }
                    renderer.remove(target.layer, target);
                    return true;
                }
                break;
            }
            case 7:
            case 15: {
                // Beams and bombs erase every enemy bullet they touch, and each one costs a bomb
                // one fuse point.
                for (int i = renderer.layers[7].length - 1; i >= 0; i--) {
                    if (Collision.overlaps(shot, 0, renderer.layers[7][i], 0, false)) {
                        renderer.removeAt(7, i);
                        if (shot.kind == 15) {
                            shot.timers[0]--;
                        }
                    }
                }
                // After a hit on a survivor the shot waits one frame before it can damage again.
                if (shot.counters[0] > 0) {
                    shot.counters[0]--;
                    break;
                }
                // Damage is 12 for a bomb, and 4 or 8 for a weak or strong beam. A kill costs a
                // bomb 5 fuse points and ends its pass. A survivor costs a bomb 12 and pauses a
                // beam.
                int power = shot.kind == 15 ? 12 : 4 * (shot.state + 1);
                for (int i = renderer.layers[5].length - 1; i >= 0; i = Math.min(i, renderer.layers[5].length) - 1) {
                    Sprite enemy = renderer.layers[5][i];
                    if (Collision.overlaps(shot, 0, enemy, 0, false)) {
                        spawnSprite(10, 0, shot.x, shot.y, (short) -90, 5);
                        if (damage(enemy, power)) {
                            if (shot.kind == 15) {
                                shot.timers[0] -= 5;
                                break;
                            }
                        } else {
                            shot.counters[0] = 1;
                            if (shot.kind == 15) {
                                shot.timers[0] -= power;
                            }
                        }
                    }
                }
                break;
            }
        }
        return false;
    }

    // 图层 9 的特效
    private void updateEffects() {
        // Markers, kind 8, disappear when the turret they follow is released, and sparks and kind
        // 13 animate. Everything other than kinds 8 and 13 goes once its animation is ready, and
        // every effect goes when it leaves any view edge.
        if(guard5 != GuardConstants.guards[5]) return;
        updateEmitters();
        for (int i = renderer.layers[9].length - 1; i >= 0; i--) {
            Sprite effect = renderer.layers[9][i];
            effect.advance();
            switch (effect.kind) {
                case 8:
                    if (effect.link.link == null) {
                        renderer.removeAt(effect.layer, i);
                        continue;
                    }
                    break;
                case 10:
                case 13:
                    effect.animate();
                    break;
            }
            if (effect.kind != 8 && effect.kind != 13 && effect.isReady() || collisionFlags(effect, 60, 0) != 0) {
                renderer.removeAt(effect.layer, i);
            }
        }
    }

    // 增加能量槽，限制在 0..900
    private void addEnergy(int points) {
        // Energy lives in timers[2]. fireSpecial and paintHud work in steps of 300, 600 and 900 of
        // it.
        if(guard0 != GuardConstants.guards[0]) return;
        Sprite player = renderer.layers[4][3];
        player.timers[2] += points;
        if (player.timers[2] > 900) {
            player.timers[2] = 900;
        } else if (player.timers[2] < 0) {
            player.timers[2] = 0;
        }
    }

    // 对敌人造成伤害，击毁时返回 true
    private boolean damage(Sprite enemy, int amount) {
        if(guard0 != GuardConstants.guards[0]) return false;
        // Only enemies below the top edge of the view take damage. Kinds below 47 keep durability
        // in timers[0], while kind 47 and its links 48 and 49 share bossDurability. Returns true
        // only when this hit destroys the target.
        if (enemy.y > renderer.camera.offsetY) {
            if (enemy.kind < 47) {
                enemy.timers[0] -= amount;
                if (enemy.timers[0] <= 0) {
                    // Defaults are 2 particles and 18 energy. Kinds 31, 34 and 38 set 9 particles
                    // and fall through to the 30 energy of kind 43. Kind 42 gives 1 particle, and
                    // the big enemies give 20.
                    int count = 2;
                    int energy = 18;
                    switch (enemy.kind) {
                        case 30:
                        case 35:
                            count = 4;
                            energy = 22;
                            break;
                        case 31:
                        case 34:
                        case 38:
                            count = 9;
                        case 43:
                            energy = 30;
                            break;
                        case 42:
                            count = 1;
                            break;
                        case 44:
                        case 45:
                        case 46:
                        case 47:
                            count = 20;
                            break;
                    }
                    addEnergy(energy);
                    // The explosion box is one pixel larger on each side than the hit box.
                    addEmitter(enemy.x + enemy.hitOffsetX - 1, enemy.y + enemy.hitOffsetY - 1, enemy.width() + 2, enemy.height() + 2, count, 1, 2);
                    renderer.remove(enemy.layer, enemy);
                    // Destroying kinds 44 to 46 clears the screen and scatters treasure.
                    if (enemy.kind >= 44 && enemy.kind <= 47) {
                        clearScreen();
                        dropTreasure(enemy);
                    }
                    return true;
                }
            } else {
                bossDurability -= amount;
                // Hits on the boss while it is still on its first path (param 0) restore
                // bossDurability, so it takes no lasting damage until its entry path ends.
                if (enemy.kind == 47 && enemy.param == 0) {
                    bossDurability = 2000;
                }
                // Below zero the boss and all its link sprites explode, the screen clears and
                // treasure drops. Then 22 straight missiles (step 1) fan out 15 degrees apart,
                // from 0 to 315 degrees, each with the matching frame.
                if (bossDurability < 0) {
                    for (int i = renderer.layers[5].length - 1; i >= 0; i--) {
                        Sprite part = renderer.layers[5][i];
                        switch (part.kind) {
                            case 47:
                            case 48:
                            case 49:
                                addEmitter(part.x + part.hitOffsetX - 1, part.y + part.hitOffsetY - 1, part.width() + 2, part.height() + 2, 20, 1, 12);
                                unlink(part);
                                renderer.removeAt(5, i);
                                break;
                        }
                    }
                    clearScreen();
                    dropTreasure(enemy);
                    for (int i = 0; i < 22; i++) {
                        Sprite missile = spawnSprite(43, 0, enemy.x, enemy.y, (short) (i * 15), bulletSpeed);
                        missile.step = 1;
                        missile.setFrame(0, i);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    // 根据触屏或按键决定玩家移动
    private void steerPlayer(Sprite player) {
        // Touch steering aims from the ship's last position to the pointer in world coordinates,
        // moving at baseSpeed plus 256 per speed level. The step is trimmed so the ship lands on
        // the point rather than passing it.
        if(guard3 != GuardConstants.guards[3]) return;
        if (GameCanvas.isPressedNow(134217728)) {
            int targetX = renderer.camera.projectX(GameCanvas.getPointerX()) << 8;
            int targetY = renderer.camera.projectY(GameCanvas.getPointerY()) << 8;
            int speed = baseSpeed + player.counters[3] * 256;
            int dx = targetX - player.lastX;
            int dy = targetY - player.lastY;
            // When dx is 0 the ship moves straight up or down at full speed, and in touch mode
            // direction only ever becomes 0, 3 or 7.
            if (dx != 0) {
                int step = speed >> 8;
                int angle = 0;
                if (dx != 0 || dy != 0) {
                    angle = MathUtil.atan2(dy, dx);
                }
                player.velX = MathUtil.cos(angle) * step;
                player.velY = MathUtil.sin(angle) * step - (scrollSpeed << 8);
            } else {
                player.velX = 0;
                if (player.lastY > targetY) {
                    player.velY = -speed;
                } else if (player.lastY < targetY) {
                    player.velY = speed;
                } else {
                    player.velY = 0;
                }
            }
            // 避免越过目标点
            if (player.lastX < targetX && player.lastX + player.velX >= targetX || player.lastX > targetX && player.lastX + player.velX <= targetX) {
                player.velX = targetX - player.lastX;
            }
            if (player.lastY <= targetY && player.lastY + player.velY >= targetY || player.lastY >= targetY && player.lastY + player.velY <= targetY) {
                player.velY = targetY - player.lastY;
            }
            direction = player.velX > 0 ? 3 : player.velX == 0 ? 0 : 7;
            return;
        }
        // Keys map onto the nine movePatterns directions, going clockwise from 1 up to 8 up-left,
        // with 0 for idle. Opposite keys cancel.
        int dx = (GameCanvas.isPressedNow(16530) ? -1 : 0) + (GameCanvas.isPressedNow(33352) ? 1 : 0);
        int dy = (GameCanvas.isPressedNow(4110) ? -1 : 0) + (GameCanvas.isPressedNow(9088) ? 1 : 0);
        if (dx == 0) {
            if (dy == 0) {
                direction = 0;
            } else if (dy < 0) {
                direction = 1;
            } else {
                direction = 5;
            }
        } else if (dx < 0) {
            if (dy == 0) {
                direction = 7;
            } else if (dy < 0) {
                direction = 8;
            } else {
                direction = 6;
            }
        } else {
            if (dy == 0) {
                direction = 3;
            } else if (dy < 0) {
                direction = 2;
            } else {
                direction = 4;
            }
        }
    }

    // 能量超过 300 时发射特殊攻击，满能量时投放炸弹
    private void fireSpecial() {
        // Needs more than 300 energy and a press of the special key or a tap inside the ship's hit
        // box. At 900 energy with fewer than 3 bombs out, it launches a bomb with fuse 75 and
        // empties the energy. Otherwise a beam costs 300 below 600 energy, in its weak state, or
        // 600 from 600 up, so 650 drops to 50.
        if(guard7 != GuardConstants.guards[7]) return;
        Sprite player = renderer.layers[4][3];
        boolean fire = false;
        if (player.timers[2] > 300) {
            if (GameCanvas.isNewPress(262176)) {
                fire = true;
            } else if (GameCanvas.isNewPress(134217728)) {
                int px = renderer.camera.projectX(GameCanvas.getPointerX());
                int py = renderer.camera.projectY(GameCanvas.getPointerY());
                if (px >= player.x + player.hitOffsetX && px <= player.x + player.hitOffsetX + player.width() && py >= player.y + player.hitOffsetY
                        && py <= player.y + player.hitOffsetY + player.height()) {
                    fire = true;
                }
            }
        }
        if (fire) {
            Sound.play(7);
            Sprite shot;
            if (player.timers[2] == 900 && bombCount < 3) {
                shot = renderer.templates[15].copy();
                shot.timers[0] = 75;
                setVelocity(shot, bombSpeed << 1, (short) 270);
                addEnergy(-900);
                bombCount++;
            } else {
                shot = renderer.templates[7].copy();
                shot.setState(player.timers[2] < 600 ? 0 : 1);
                shot.velY = -6144;
                addEnergy(player.timers[2] < 600 ? -300 : -600);
            }
            shot.moveTo(player.x, player.y + player.shape.offsetY(3));
            clampToScreen(shot, 12, 0);
            renderer.add(shot.layer, shot);
        }
    }

    // 在 origin 处生成一个随机方向飞散的对象
    private void spawnChild(Sprite origin, Sprite template, int state, int frame, short param) {
        // Copies the template to origin, sets its param and frame, and throws it at spawnSpeed in
        // a random direction from 1 to 360 degrees.
        if(guard3 != GuardConstants.guards[3]) return;
        Sprite child = template.copy();
        child.moveTo(origin.x, origin.y);
        child.param = param;
        child.setFrame(state, frame);
        setVelocity(child, spawnSpeed, (short) Assets.randomBetween(1, 360));
        renderer.add(child.layer, child);
    }

    // Boss 被击毁后掉落奖励
    private void dropTreasure(Sprite boss) {
        // Drops one 500-point item, two 200-point items and eleven 100-point items, 2000 points in
        // all if every one is collected.
        if(guard3 != GuardConstants.guards[3]) return;
        spawnChild(boss, renderer.templates[18], 0, Assets.randomBetween(5, 6), (short) 2);
        for (int i = 0; i < 2; i++) {
            spawnChild(boss, renderer.templates[18], 0, Assets.randomBetween(3, 4), (short) 1);
        }
        for (int i = 0; i < 11; i++) {
            spawnChild(boss, renderer.templates[18], 0, Assets.randomBetween(1, 2), (short) 0);
        }
    }

    // 在屏幕边缘反弹，发生反弹时返回 true
    private boolean bounceOff(Sprite o, int margin) {
        // The negative margins flag an edge as soon as the sprite touches it. Horizontal speed
        // flips only when moving outward. Vertical speed reflects around the scroll velocity, so
        // with scroll 2 a velY of 0 (down the view by 512) becomes -1024 (up it by 512). The
        // clamp, with a margin of one width, runs in both cases.
        if(guard4 != GuardConstants.guards[4]) return false;
        int flags = collisionFlags(o, 12, -o.width() + margin) | collisionFlags(o, 48, -o.height() + margin);
        if (flags != 0) {
            if ((flags & 4) != 0 && o.velX < 0 || (flags & 8) != 0 && o.velX > 0) {
                o.velX = -o.velX;
            }
            if ((flags & 16) != 0 && o.velY < -scrollSpeed << 8 || (flags & 32) != 0 && o.velY > -scrollSpeed << 8) {
                o.velY = (-scrollSpeed << 9) - o.velY;
            }
            clampToScreen(o, 12, o.width());
            return true;
        }
        clampToScreen(o, 12, o.width());
        return false;
    }

    // 玩家拾取道具
    private void checkPickups(Sprite player) {
        // Uses the ship's box grown by 9, and kind-17 containers cannot be picked up. Power-up
        // states: 0 refills energy, 1 adds speed up to 3, 2 adds shot level up to 2, 3 turns on
        // options and 4 gives the 4-hit shield.
        if(guard3 != GuardConstants.guards[3]) return;
        if (player.state != 3) {
            for (int i = renderer.layers[8].length - 1; i >= 0; i--) {
                Sprite item = renderer.layers[8][i];
                if (item.kind != 17 && Collision.overlaps(player, 9, item, 0, false)) {
                    Sound.play(5);
                    switch (item.kind) {
                        case 4:
                            player.counters[2] = item.counters[0];
                            player.counters[3] = item.counters[1];
                            player.counters[4] = item.counters[2];
                            if (player.counters[4] == 1 && options.length == 0) {
                                setOptions(0);
                            }
                            break;
                        case 16:
                            switch (item.state) {
                                case 0:
                                    addEnergy(900);
                                    break;
                                case 1:
                                    if (player.counters[3] < 3) {
                                        player.counters[3]++;
                                    }
                                    break;
                                case 2:
                                    if (player.counters[2] < 2) {
                                        player.counters[2]++;
                                    }
                                    break;
                                case 3:
                                    player.counters[4] = 1;
                                    if (options.length == 0) {
                                        setOptions(0);
                                    }
                                    break;
                                case 4:
                                    renderer.layers[4][0].visible = true;
                                    renderer.layers[4][0].setState(0);
                                    player.timers[1] = 4;
                                    break;
                            }
                            break;
                        case 18: {
                            Sprite label = renderer.templates[14].copy();
                            label.moveTo(item.x, item.y);
                            label.setState(item.param);
                            // Bonus items add their value to both energy and score. Param 3 gives
                            // 1000, and a param outside 0 to 3 gives only the label.
                            int bonus = 0;
                            switch (item.param) {
                                case 0:
                                    bonus = 100;
                                    break;
                                case 1:
                                    bonus = 200;
                                    break;
                                case 2:
                                    bonus = 500;
                                    break;
                                case 3:
                                    bonus = 1000;
                                    break;
                            }
                            addEnergy(bonus);
                            score += bonus;
                            if (score > 10000) {
                                score = 10000;
                            }
                            renderer.add(label.layer, label);
                            break;
                        }
                    }
                    renderer.removeAt(8, i);
                }
            }
        }
    }

    // 图层 8 的道具
    private void updateItems() {
        // Dropped bundles, kind 4, sway sideways. Power-ups, kind 16, fall with gravity up to 2048
        // and stay between the side edges. Bonus items, kind 18, bounce for 300 ticks and then
        // drift off. Bundles are removed above the view, bonus items at any edge and the rest
        // below it.
        if(guard5 != GuardConstants.guards[5]) return;
        for (int i = renderer.layers[8].length - 1; i >= 0; i--) {
            Sprite item = renderer.layers[8][i];
            switch (item.kind) {
                case 4:
                    item.animate();
                    item.timers[0] += 8;
                    item.velX = MathUtil.sin(item.timers[0] << 8) * 3;
                    break;
                case 16:
                    item.animate();
                    clampToScreen(item, 12, 0);
                    if (item.velY < 2048) {
                        item.velY += 256;
                    }
                    break;
                case 17:
                    item.animate();
                    break;
                case 18:
                    if (++item.ticks < 300) {
                        bounceOff(item, 0);
                    }
                    break;
            }
            item.advance();
            if (collisionFlags(item, item.kind == 18 ? 60 : item.kind == 4 ? 16 : 32, 0) != 0) {
                renderer.removeAt(8, i);
            }
        }
    }

    // 软键随时间上下浮动
    private static void layoutHud() {
        // bob is 2 plus twice the sine of the frame counter times 16 degrees, so the keys rise and
        // fall between 0 and 4 pixels about every 22 frames. This relies on layoutSoftKeys having
        // added the two play keys as sprites 0 and 1.
        if(guard3 != GuardConstants.guards[3]) return;
        HudItem leftKey = GameCanvas.sprites[0];
        HudItem rightKey = GameCanvas.sprites[1];
        int bob = 2 + (MathUtil.sin(Assets.frameCounter << 12) * 2 >> 8);
        int leftY = GameCanvas.screenHeight - leftKey.height - bob;
        int rightY = GameCanvas.screenHeight - rightKey.height - bob;
        leftKey.y = (short) leftY;
        rightKey.y = (short) rightY;
    }

    // 敌人全灭且停止滚动后结算关卡并保存进度
    private void checkStageClear() {
        // Saves lives, shot level and speed level and keeps the best score per stage. For stages
        // below 6 it marks the next stage's score slot with 1 if it is still 0, raises the highest
        // stage reached and moves the current stage on, so clearing stage 2 sets byte 0 to 3.
        if(guard7 != GuardConstants.guards[7]) return;
        if (scrollSpeed == 0 && renderer.layers[5].length == 0) {
            clearTimer++;
            Sprite player = renderer.layers[4][3];
            if (clearTimer == 90) {
                player.velX = 0;
                player.velY = 0;
                player.setState(0);
                return;
            }
            if (clearTimer > 90) {
                // Each frame after the freeze the ship gains 512 of upward speed, so it flies off
                // before the save at 130.
                player.velY -= 512;
                player.advance();
                if (clearTimer >= 130) {
                    GameCanvas.setByteOne(2, player.timers[0]);
                    GameCanvas.setByteOne(6, player.counters[2]);
                    GameCanvas.setByteOne(4, player.counters[3]);
                    byte stage = GameCanvas.getByteOne(0);
                    byte next = (byte) (stage + 1);
                    score = score < 0 ? 0 : score;
                    if (score > GameCanvas.getIntOne(stage)) {
                        GameCanvas.setIntOne(stage, score);
                    }
                    if (stage < 6) {
                        if (GameCanvas.getIntOne(next) == 0) {
                            GameCanvas.setIntOne(next, 1);
                        }
                        if (GameCanvas.getByteOne(1) < next) {
                            GameCanvas.setByteOne(1, next);
                        }
                        GameCanvas.setByteOne(0, next);
                    }
                    GameCanvas.saveGroup(0);
                    GameCanvas.saveGroup(1);
                    GameCanvas.changeScreenNow(10);
                }
            }
        }
    }

    // 添加一个爆炸粒子发射器
    private void addEmitter(int x, int y, int width, int height, int count, int interval, int kind) {
        // Does nothing when count is 0 or less. One particle comes out at once and updateEmitters
        // adds count more, one per interval, so count 2 gives three particles.
        if(guard5 != GuardConstants.guards[5]) return;
        if (count > 0) {
            emitters = Assets.resize(emitters, emitters.length, 1);
            int last = emitters.length - 1;
            emitters[last] = new int[7];
            emitters[last][0] = x;
            emitters[last][1] = y;
            emitters[last][2] = width;
            emitters[last][3] = height;
            emitters[last][4] = count;
            emitters[last][5] = interval;
            emitters[last][6] = kind;
            emitParticle(last, particleSpeed);
        }
    }

    // 在发射器范围内随机生成一个爆炸粒子
    private void emitParticle(int index, int speed) {
        if(guard6 != GuardConstants.guards[6]) return;
        // A particle of state 0 or 1 appears at a random point in the box and falls at the given
        // speed, and the box then moves down by the same amount.
        int[] event = emitters[index];
        spawnSprite(11, Assets.randomBetween(0, 1), Assets.randomBetween(event[0], event[0] + event[2]), Assets.randomBetween(event[1], event[1] + event[3]), (short) 90, speed);
        emitters[index][1] += speed;
    }

    private void updateEmitters() {
        if(guard3 != GuardConstants.guards[3]) return;
        for (int i = emitters.length - 1; i >= 0; i--) {
            // Runs backward so that removing a finished row does not skip the next one.
            if (frameCount % emitters[i][5] == 0 && emitters[i][4] > 0) {
                emitParticle(i, particleSpeed);
                if (--emitters[i][4] == 0) {
                    emitters = Assets.resize(emitters, i, -1);
                }
            }
        }
    }

    // 朝目标发射，spread 为 true 时在目标方向附近随机偏移
    private Sprite fireAtTarget(Sprite target, int template, int state, int speed, int x, int y, boolean spread) {
        // Returns null without spawning when the start point lies exactly on the target. With
        // spread, an aim angle from -67 to 247 is varied by up to 23 degrees either way, and any
        // other angle is replaced by one from -90 to -67 or from 247 to 270.
        if(guard6 != GuardConstants.guards[6]) return null;
        int dx = target.x - x;
        int dy = target.y - y;
        if (dx == 0 && dy == 0) {
            return null;
        }
        int angle = MathUtil.atan2(dy, dx) >> 8;
        if (spread) {
            int from;
            int to;
            if (angle <= 247 && angle >= -67) {
                from = angle - 23;
                to = angle + 23;
            } else if (Assets.randomBetween(0, 1) == 0) {
                from = -90;
                to = -67;
            } else {
                from = 247;
                to = 270;
            }
            angle = Assets.randomBetween(from, to);
        }
        return spawnSprite(template, state, x, y, (short) angle, speed);
    }

    /**
     * Copies the template, positions it, sets its state and speed, and adds it to the template's
     * own layer before returning it.
     */
    private Sprite spawnSprite(int template, int state, int x, int y, short angle, int speed) {
        if(guard5 != GuardConstants.guards[5]) return null;
        Sprite sprite = renderer.templates[template].copy();
        sprite.moveTo(x, y);
        sprite.setState(state);
        setVelocity(sprite, speed, angle);
        renderer.add(sprite.layer, sprite);
        return sprite;
    }

    // 以目标方向为中心发射扇形弹幕
    private void aimSpawn(int state, Sprite target, int x, int y, int step, int count) {
        // The fan starts step * (count / 2) before the aim. Count 3 with step 30 gives aim - 30,
        // aim and aim + 30, while an even count puts the extra bullet on the start side.
        if(guard0 != GuardConstants.guards[0]) return;
        int dx = target.x - x;
        int dy = target.y - y;
        int angle = 0;
        if (dx != 0 || dy != 0) {
            angle = MathUtil.atan2(dy, dx) >> 8;
        }
        spawnFan(state, x, y, angle - step * (count / 2), step, count);
    }

    private void spawnFan(int state, int x, int y, int start, int step, int count) {
        if(guard5 != GuardConstants.guards[5]) return;
        for (int i = 0; i < count; i++) {
            spawnSprite(20, state, x, y, (short) (start + i * step), bulletSpeed);
        }
    }

    // 按角度设置速度，并叠加画面滚动
    private void setVelocity(Sprite o, int speed, short angle) {
        // speed is in whole pixels, and the sine and cosine products carry 8 fraction bits, as
        // elsewhere. At 90 degrees with speed 5 and scroll 2 this gives velX 0 and velY 5 * 256 -
        // 512 = 768.
        if(guard6 != GuardConstants.guards[6]) return;
        int fixedAngle = angle << 8;
        o.velX = MathUtil.cos(fixedAngle) * speed;
        o.velY = MathUtil.sin(fixedAngle) * speed - (scrollSpeed << 8);
    }

    // 设置滚动速度
    private void setScrollSpeed(int speed, boolean applyToPlayer) {
        // Only a change takes effect. With applyToPlayer the ship's velY becomes scrollSpeed << 8,
        // which is 0 when tick stops the scroll at the top.
        if(guard5 != GuardConstants.guards[5]) return;
        if (scrollSpeed != speed) {
            scrollSpeed = speed;
            if (applyToPlayer) {
                renderer.layers[4][3].velY = scrollSpeed << 8;
            }
        }
    }

    /**
     * Both sprites point at each other, and unlink clears both sides, so either end can release
     * the pair.
     */
    private static void link(Sprite first, Sprite second) {
        if(guard3 != GuardConstants.guards[3]) return;
        first.link = second;
        second.link = first;
    }

    private static void unlink(Sprite o) {
        if(guard4 != GuardConstants.guards[4]) return;
        if (o.link != null) {
            o.link.link = null;
            o.link = null;
        }
    }

    // 按百分比概率返回 true
    private static boolean chance(int percent) {
        // Values of 0 or less never pass and 100 or more always pass. Between those, the percent
        // is compared with a roll from randomBetween(0, 100).
        if(guard5 != GuardConstants.guards[5]) return false;
        if (percent <= 0) {
            return false;
        }
        if (percent >= 100) {
            return true;
        }
        if (percent >= Assets.randomBetween(0, 100)) {
            return true;
        }
        return false;
    }

    // 绘制速度等级、生命和能量槽
    private void paintHud(Graphics g) {
        // Speed icons stack down the left edge, one per level, life icons run to the right of
        // them, and the energy gauge sits below. Energy fills bars of 300 each: 650 draws three
        // bars, two full and one a sixth full, 50 of 300.
        if(guard6 != GuardConstants.guards[6]) return;
        Sprite player = renderer.layers[4][3];
        int bars = player.timers[2] / 300 + 1;
        ImageStrip icons = renderer.templates[19].strip;
        Image[] gauges = icons.frames;
        for (int i = 0; i < player.counters[3]; i++) {
            icons.drawAt(g, 5, 1, 1 + i * icons.frameHeight(5));
        }
        int left = 1 + icons.frameWidth(5);
        for (int i = 0; i < player.timers[0]; i++) {
            icons.drawAt(g, 3, left + i * icons.frameWidth(3), 1);
        }
        int top = 1 + 2 * icons.frameHeight(5);
        icons.drawAt(g, 4, left, top);
        int barY = top + (icons.frameHeight(4) - icons.frameHeight(0) >> 1);
        for (int i = 0; i < bars; i++) {
            int remain = player.timers[2] - i * 300;
            int fill = remain > 300 ? 300 : remain;
            Assets.drawRegion(g, gauges[i], 0, 0, fill * gauges[i].getWidth() / 300, gauges[i].getHeight(),
                    left + 2 + i * (gauges[i].getWidth() + 1), barY);
        }
    }

    // 按当前模式设置软键
    private static void layoutSoftKeys() {
        // Loads the key images on every call. Play gets pause and menu keys, pause gets a single
        // resume key, and continue gets a continue key and a quit key. The anchors 36 and 40 equal
        // Graphics.BOTTOM | Graphics.LEFT and Graphics.BOTTOM | Graphics.RIGHT.
        if(guard6 != GuardConstants.guards[6]) return;
        int right = GameCanvas.screenWidth - 2;
        int bottom = GameCanvas.screenHeight - 2;
        Assets.loadPak("/interface.pak");
        Image rightKeyImage = Assets.loadImage(1);
        Image leftKeyImage = Assets.loadImage(2);
        Image continueImage = Assets.loadImage(4);
        Image quitImage = Assets.loadImage(3);
        Assets.unloadPak();
        switch (GameCanvas.currentScreenId) {
            case 1: {
                HudItem leftKey = new HudItem(HudItem.TOGGLE_PAUSE, leftKeyImage);
                HudItem rightKey = new HudItem(HudItem.OPEN_MENU, rightKeyImage);
                GameCanvas.addSpriteAt(leftKey, leftKeyImage.getWidth(), leftKeyImage.getHeight(), 1, 1, right, bottom, 36);
                GameCanvas.addSpriteAt(rightKey, rightKeyImage.getWidth(), rightKeyImage.getHeight(), 1, 1, right, bottom, 40);
                break;
            }
            case 3: {
                HudItem resumeKey = new HudItem(HudItem.TOGGLE_PAUSE, rightKeyImage);
                resumeKey.align = 6;
                GameCanvas.addSpriteAt(resumeKey, leftKeyImage.getWidth(), leftKeyImage.getHeight(), 1, 1, right, bottom, 36);
                break;
            }
            case 5: {
                HudItem leftKey = new HudItem(HudItem.CONTINUE, continueImage);
                HudItem rightKey = new HudItem(HudItem.QUIT, quitImage);
                GameCanvas.addSpriteAt(leftKey, continueImage.getWidth(), continueImage.getHeight(), 1, 1, right, bottom, 36);
                GameCanvas.addSpriteAt(rightKey, quitImage.getWidth(), quitImage.getHeight(), 1, 1, right, bottom, 40);
                break;
            }
        }
    }
}

/*
 * Runs the player's hero on two screens: on the map, handleInput moves it in four diagonal
 * directions and probes the tile ahead for interactions, and in battle, handleTick refills four
 * cooldowns and fires actions through the owning GameScreen. Item counts sit in an eight-entry
 * array with a compacted list of the held item ids beside it. Three slot groups, two holding state
 * codes and one holding counts, are flattened into a row list that updateSelection scrolls and
 * selects. Changes to items or slots go through rebuildList or refreshSlots so the derived lists,
 * counts and owner flags stay in step. start must run after construction, and clear nulls the
 * arrays and vectors, so any method reading them afterwards throws.
 */
import java.util.Vector;

/**
 * The player's hero: movement on the map, item counts, skill slots,
 * action cooldowns and levelling.
 *
 * <p>Slot states in {@code slotStatesA} and {@code slotStatesB}:
 * 0 = empty, 1 = owned, 2 = locked, 3 = selected.
 *
 * <p>Level-up triggers when {@code experience > nextThreshold}.
 */
public class SkillPanel extends Mover {
    int maxDamage;
    int maxAttackPower;

    int maxArmor;
    int spacing;
    int maxHitPoints;
    int maxMagic;
    int pending;
    /**
     * Frame number of the last magic regeneration, compared against owner.frameCount in
     * handleInput.
     */
    long lastTime;
    /**
     * The constructor points these tables at the shared static arrays, so writing into an element
     * would change the tables of every instance.
     */
    int[] levelThresholds;
    int[] levelHitPoints;
    int[] levelMagic;
    int[] levelDamage;
    int[] levelAttackPower;
    int[] levelArmor;
    int slotCount;
    /**
     * Indexed by kind 0 slot, so five entries match the five slots of slotStatesA; spellCost and
     * healAmount are indexed by kind 1 slot and have six entries, matching slotStatesB.
     */
    int[] skillCost;
    int[] skillPower;
    int[] spellCost;
    int[] healAmount;
    /**
     * Current stats, overwritten from the level tables by setLevel and by the level 5 branch of
     * checkLevelUp.
     */
    int hitPoints;
    int magic;
    int damage;
    int armor;
    int attackPower;
    /**
     * Grows through addPoints and is set back to 0 on every level change.
     */
    int experience;
    int nextThreshold;

    int bonusCount;
    int level;
    /**
     * Each cooldown climbs toward a cap of 200 in tickCooldowns, and handleTick allows its action
     * only at exactly 200.
     */
    int cooldownA;
    int cooldownB;

    int cooldownC;

    int cooldownD;

    int gainA;
    /**
     * Per-tick increments for cooldownA to cooldownD, set in loadDefaults.
     */
    int gainRateA;
    int gainRateB;
    int gainRateC;
    int gainRateD;
    int hintFlag;
    /**
     * Count per item id 0 to 7; itemList holds the ids with a count above zero in ascending order,
     * and itemTotal is its size.
     */
    int[] itemCounts;
    Vector itemList;
    int itemTotal;

    int selectedItem;
    int firstVisibleItem;
    int visibleItems;

    /**
     * Five kind 0 slots using the state codes of the class comment; activeA counts the nonzero
     * entries and selectedA is the selected slot index, or -1 for none.
     */
    int[] slotStatesA;

    int activeA;

    int selectedA = -1;
    /**
     * Six kind 1 slots, kept with the same scheme as slotStatesA.
     */
    int[] slotStatesB;
    int activeB;
    int selectedB = -1;
    /**
     * Seven kind 2 slots holding counts rather than state codes; a slot exists while its count is
     * above zero, and its selection lives only in selectedC.
     */
    int[] slotCountsC;
    int activeC;
    int selectedC = -1;
    /**
     * One TextLog per existing slot, rebuilt by refreshSlots in the order kind 0, kind 1, kind 2;
     * cursor is an absolute row index and scroll the first row shown, and updateSelection keeps
     * cursor within scroll to scroll + visibleRows - 1.
     */
    Vector rows;
    int rowTotal;
    int cursor;
    int scroll;
    int visibleRows;
    /**
     * Last code returned by tryUse in applyMove; codes 5 and 6 decide whether the popup is shown.
     */
    int result;
    /**
     * Index into owner.battleGroups, cycled in handleTick and passed to attackEnemy.
     */
    int selectedIndex;

    GameScreen owner;

    /** Experience thresholds; setLevel reads the entry at index {@code level}. */
    private static final int[] DEFAULT_LEVEL_THRESHOLDS =
        {0,54,78,112,161,232,334,481,693,998};
    /** Per-level tables below are indexed by {@code level - 1}. */
    private static final int[] DEFAULT_LEVEL_HIT_POINTS =
        {16,20,24,29,35,43,53,64,79,96};
    private static final int[] DEFAULT_LEVEL_MAGIC =
        {4,5,7,9,13,17,22,29,39,52};
    /**
     * Damage stops growing at 8 from level 5 on, and armor at 10 from level 5 on.
     */
    private static final int[] DEFAULT_LEVEL_DAMAGE =
        {3,3,4,6,8,8,8,8,8,8};

    private static final int[] DEFAULT_LEVEL_ARMOR =
        {2,4,6,8,10,10,10,10,10,10};
    private static final int[] DEFAULT_LEVEL_ATTACK_POWER =
        {3,3,4,4,5,5,5,5,5,5};
    private static final int DEFAULT_SKILL_SLOT_COUNT = 6;
    /** Values shown in the info text of kind 0 rows. */
    private static final int[] DEFAULT_SKILL_COSTS = {0,2,4,12,20};

    private static final int[] DEFAULT_SKILL_POWERS = {8,13,11,32,28};

    /** Values shown in the info text of kind 1 rows. */
    private static final int[] DEFAULT_SPELL_COSTS = {2,5,8,2,4,12};

    /**
     * Slots 3 to 5 carry a heal amount of 0, so their info text shows 0.
     */
    private static final int[] DEFAULT_SPELL_HEALS = {4,12,100,0,0,0};
    /**
     * Leaves the stats at zero until start calls setLevel. timer = 2 makes each step in
     * handleInput applyMove(4, 2), giving a 2:1 horizontal-to-vertical step.
     */
    public SkillPanel(GameScreen gameScreen) {
        this.maxDamage = 16;
        this.maxAttackPower = 10;
        this.maxArmor = 20;
        this.spacing = 10;
        this.levelThresholds = DEFAULT_LEVEL_THRESHOLDS;
        this.levelHitPoints = DEFAULT_LEVEL_HIT_POINTS;
        this.levelMagic = DEFAULT_LEVEL_MAGIC;
        this.levelDamage = DEFAULT_LEVEL_DAMAGE;
        this.levelAttackPower = DEFAULT_LEVEL_ATTACK_POWER;
        this.levelArmor = DEFAULT_LEVEL_ARMOR;
        this.slotCount = DEFAULT_SKILL_SLOT_COUNT;
        this.skillCost = DEFAULT_SKILL_COSTS;
        this.skillPower = DEFAULT_SKILL_POWERS;
        this.spellCost = DEFAULT_SPELL_COSTS;
        this.healAmount = DEFAULT_SPELL_HEALS;
        this.owner = gameScreen;
        setAnimation(1, 0);
        this.timer = 2;
        this.itemCounts = new int[8];
        this.slotCountsC = new int[7];
        this.slotStatesA = new int[5];
        this.slotStatesB = new int[6];
        // setMode(0) selects the first idle pose and state 0, so a new hero counts as idle.
        setMode(0);
        this.itemList = new Vector();
        this.rows = new Vector();
    }

    /**
     * After this, any method touching the slot arrays, item counts or vectors throws a
     * NullPointerException.
     */
    void clear() {
        super.clear();
        this.itemCounts = null;
        this.slotCountsC = null;
        this.slotStatesA = null;
        this.slotStatesB = null;
        this.itemList = null;
        this.rows = null;
    }

    /**
     * The order matters: clearCounters sets selectedC to -1, so loadDefaults then starts cooldownD
     * at 0. Each appendStatus runs refreshSlots, which selects the granted slot 0 of kind 0 and of
     * kind 1.
     */
    void start() {
        clearCounters();
        this.level = 1;
        setLevel(this.level);
        loadDefaults();
        appendStatus(0, 0, 1);
        appendStatus(1, 0, 1);
        this.enabled = true;
    }

    /**
     * Only the item list is rebuilt here. The slot rows and active counts stay stale until the
     * next refreshSlots, which start triggers through appendStatus.
     */
    void clearCounters() {
        int i = 0;
        while (i < 8) {
            this.itemCounts[i] = 0;
            i++;
        }
        rebuildList();
        int i2 = 0;
        while (i2 < 7) {
            this.slotCountsC[i2] = 0;
            i2++;
        }
        int i3 = 0;
        while (i3 < 5) {
            this.slotStatesA[i3] = 0;
            i3++;
        }
        int i4 = 0;
        while (i4 < 6) {
            this.slotStatesB[i4] = 0;
            i4++;
        }
        this.selectedC = -1;
        this.selectedB = -1;
        this.selectedA = -1;
    }

    void sendEvent(int event) {
        // Passes the hero's world position and the event code to the owner's camera animation.
        this.owner.animateCamera(this.worldBox.x, this.worldBox.y, event);
    }

    boolean isIdle() {
        boolean idle = false;
        // State 0 is the state set by the even idle modes in setMode.
        if (this.state == 0) {
            idle = true;
        }
        return idle;
    }

    /**
     * Even modes 0 to 6 are the per-direction idle poses used by resetState and odd modes 1 to 7
     * the per-direction moves used by handleInput. Any other mode, such as 8 to 15 and 28 in
     * handleTick, only starts its animation and leaves the state to the caller.
     */
    void setMode(int mode) {
        startAnim(mode);
        switch (mode) {
            case 0:
            case 2:
            case 4:
            case 6:
                setState(0);
                return;
            case 1:
            case 3:
            case 5:
            case 7:
                setState(1);
                return;
            default:
                return;
        }
    }

    /**
     * Map-screen update for one frame: regenerates magic, then acts on the single input word
     * GameUtils.screenMetrics[0], where the first matching mask in the chain wins.
     */
    void handleInput() {
        // regain one magic point every 3 * messageTicks frames
        if (this.magic != this.maxMagic && this.owner.frameCount - this.lastTime > this.owner.messageTicks * 3) {
            this.magic = Math.min(this.maxMagic, this.magic + 1);
            this.lastTime = this.owner.frameCount;
        }
        if (GameUtils.screenMetrics[0] != 0) {
            if ((GameUtils.screenMetrics[0] & 262176) != 0) {
                // force = true sends the probe to interactAt even when the probe box equals the
                // hit box. The returned code is ignored here, and the input word is cleared so one
                // press acts once.
                tryUse(this.timer * 2, this.timer, true);
                GameUtils.screenMetrics[0] = 0;
            } else if ((GameUtils.screenMetrics[0] & 1024) != 0) {
                // Opens the owner's sub state 1 and consumes the press.
                this.owner.enterSubState(1);
                GameUtils.screenMetrics[0] = 0;
            } else if ((GameUtils.screenMetrics[0] & 4100) != 0) {
                // Moving on in the same direction keeps the running animation and only restarts it
                // when it has finished; any other case turns the hero and starts that direction's
                // move mode. The direction branches leave the input word set, so a held key moves
                // the hero again next frame.
                if (this.direction == 0 && this.state != 0) {
                    if (this.finished) {
                        restartAnim();
                    }
                } else {
                    this.direction = 0;
                    setMode(1);
                }
                applyMove(this.timer * 2, this.timer);
            } else if ((GameUtils.screenMetrics[0] & 8256) != 0) {
                if (this.direction == 1 && this.state != 0) {
                    if (this.finished) {
                        restartAnim();
                    }
                } else {
                    this.direction = 1;
                    setMode(3);
                }
                applyMove(this.timer * 2, this.timer);
            } else if ((GameUtils.screenMetrics[0] & 16640) != 0) {
                if (this.direction == 2 && this.state != 0) {
                    if (this.finished) {
                        restartAnim();
                    }
                } else {
                    this.direction = 2;
                    setMode(5);
                }
                applyMove(this.timer * 2, this.timer);
            } else if ((GameUtils.screenMetrics[0] & 32784) != 0) {
                if (this.direction == 3 && this.state != 0) {
                    if (this.finished) {
                        restartAnim();
                    }
                } else {
                    this.direction = 3;
                    setMode(7);
                }
                applyMove(this.timer * 2, this.timer);
            }
        } else {
            // With no input, a moving hero (state 1) drops to its idle pose at once, while any
            // other state waits for its animation to finish first.
            switch (this.state) {
                case 1:
                    resetState();
                    return;
                default:
                    if (this.finished) {
                        resetState();
                        return;
                    }
                    return;
            }
        }
    }

    /**
     * Battle-screen update for one frame: advances the cooldowns, winds down finished actions,
     * then handles target cycling and the four actions.
     */
    void handleTick() {
        tickCooldowns();
        // State 3 returns to mode 28 and state 0 only once its animation has finished and active
        // is false; until then only tick runs and input is not read.
        if (this.state == 3) {
            if (this.finished && !this.active) {
                setMode(28);
                setState(0);
            }
            tick();
            return;
        }
        // A finished idle animation loops, and a finished action animation hands back to mode 28
        // in state 0, which isIdle accepts again.
        if (this.finished) {
            if (isIdle()) {
                restartAnim();
            } else {
                setMode(28);
                setState(0);
            }
        }
        if (GameUtils.screenMetrics[0] != 0) {
            if ((GameUtils.screenMetrics[0] & 4096) != 0) {
                int size = this.owner.battleGroups.size();
                // Adding size before subtracting keeps the value non-negative: with 3 groups and
                // index 0, (0 + 3 - 1) % 3 gives 2, wrapping to the last group.
                this.selectedIndex = (this.selectedIndex + size) - 1;
                this.selectedIndex %= size;
            } else if ((GameUtils.screenMetrics[0] & 16384) != 0) {
                int size2 = this.owner.battleGroups.size();
                this.selectedIndex++;
                this.selectedIndex %= size2;
            } else if ((GameUtils.screenMetrics[0] & 4) != 0) {
                // An action fires only with a full cooldown (200), an idle hero and acceptance by
                // attackEnemy. The cooldown restarts at 0 only on success.
                if (this.cooldownA == 200 && isIdle() && this.owner.attackEnemy(this.selectedIndex, 99, 1)) {
                    this.cooldownA = 0;
                    setMode(8);
                    setState(2);
                }
            } else if ((GameUtils.screenMetrics[0] & 32) != 0) {
                // Because && short-circuits, attackEnemy is asked only when the cooldown is full
                // and the hero idle. The animation mode follows the selected kind 0 slot, 9 to 13
                // for slots 0 to 4.
                if (this.cooldownB == 200 && isIdle() && this.owner.attackEnemy(this.selectedIndex, 0, this.selectedA)) {
                    this.cooldownB = 0;
                    setMode(9 + this.selectedA);
                    setState(2);
                }
            } else if ((GameUtils.screenMetrics[0] & 256) != 0) {
                // Kind 1 slots 0 to 2 play mode 14 and slots 3 to 5 play mode 15.
                if (this.cooldownC == 200 && isIdle() && this.owner.attackEnemy(this.selectedIndex, 1, this.selectedB)) {
                    this.cooldownC = 0;
                    if (this.selectedB < 3) {
                        setMode(14);
                    } else {
                        setMode(15);
                    }
                    setState(2);
                }
            } else if ((GameUtils.screenMetrics[0] & 1) != 0 && this.cooldownD == 200 && isIdle() && this.owner.useItem(this.selectedC)) {
                this.cooldownD = 0;
            }
            // Cleared whether or not an action fired, so a press during a cooldown is dropped
            // rather than queued.
            GameUtils.screenMetrics[0] = 0;
        }
    }

    /**
     * Menu update: moves the cursor through rows, scrolling the window one row at a time, and
     * confirms or describes the highlighted row.
     */
    void updateSelection() {
        if ((GameUtils.screenMetrics[0] & 4100) != 0) {
            // Inside the window only the cursor moves; at the top edge the window scrolls up one
            // row and the cursor stays on its first row.
            if (this.cursor > this.scroll) {
                this.cursor--;
            } else if (this.scroll > 0) {
                this.scroll--;
                this.cursor = this.scroll;
            }
            GameUtils.screenMetrics[0] = 0;
            return;
        }
        if ((GameUtils.screenMetrics[0] & 16640) != 0) {
            // Worked case: with visibleRows 4, rowTotal 6, scroll 0 and cursor 3, down gives
            // scroll 1 and cursor 4, and scrolling stops once scroll reaches rowTotal -
            // visibleRows.
            if (this.cursor < (this.scroll + this.visibleRows) - 1) {
                this.cursor++;
            } else if (this.scroll < this.rowTotal - this.visibleRows) {
                this.scroll++;
                this.cursor = (this.scroll + this.visibleRows) - 1;
            }
            GameUtils.screenMetrics[0] = 0;
            return;
        }
        if ((GameUtils.screenMetrics[0] & 262176) != 0) {
            // A row's mode is the slot kind and its style the slot index, as refreshSlots builds
            // them, so confirming selects that slot.
            TextLog row = getRow(this.cursor);
            selectSlot(row.mode, row.style);
            GameUtils.screenMetrics[0] = 0;
            return;
        }
        if ((GameUtils.screenMetrics[0] & 2048) != 0) {
            // show the info text of the highlighted row
            TextLog row2 = getRow(this.cursor);
            GameUtils.tempText.delete(0, GameUtils.tempText.length());
            switch (row2.mode) {
                case 0:
                    // Kind 0 text reads skillPower and skillCost at the slot index, so both
                    // tables need an entry for every kind 0 slot.
                    GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 75).toString());
                    GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 83).toString());
                    GameUtils.tempText.append(this.skillPower[row2.style]);
                    GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 84).toString());
                    GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 78).toString());
                    GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 83).toString());
                    GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 82).toString());
                    GameUtils.tempText.append(this.skillCost[row2.style]);
                    break;
                // Kind 1 text reads healAmount and spellCost at the slot index, so those tables
                // need an entry for each of the six kind 1 slots.
                case 1:
                    GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 77).toString());
                    GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 83).toString());
                    GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 79).toString());
                    GameUtils.tempText.append(this.healAmount[row2.style]);
                    GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 84).toString());
                    GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 78).toString());
                    GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 83).toString());
                    GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 82).toString());
                    GameUtils.tempText.append(this.spellCost[row2.style]);
                    break;
                // Kind 2 rows use fixed numbers per slot instead of table lookups, and a slot
                // index above 6 appends nothing.
                case 2:
                    switch (row2.style) {
                        case 0:
                            GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 77).toString());
                            GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 83).toString());
                            GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 81).toString());
                            GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 84).toString());
                            GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 78).toString());
                            GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 83).toString());
                            GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 81).toString());
                            break;
                        case 1:
                            GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 77).toString());
                            GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 83).toString());
                            GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 79).toString());
                            GameUtils.tempText.append(6);
                            break;
                        case 2:
                            GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 77).toString());
                            GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 83).toString());
                            GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 79).toString());
                            GameUtils.tempText.append(12);
                            break;
                        case 3:
                            GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 77).toString());
                            GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 83).toString());
                            GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 81).toString());
                            break;
                        case 4:
                            GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 78).toString());
                            GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 83).toString());
                            GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 79).toString());
                            GameUtils.tempText.append(3);
                            break;
                        case 5:
                            GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 78).toString());
                            GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 83).toString());
                            GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 79).toString());
                            GameUtils.tempText.append(6);
                            break;
                        case 6:
                            GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 78).toString());
                            GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 81).toString());
                            break;
                    }
            }
            // tempText is shared through GameUtils, so it is cleared before building and turned
            // into a String before the toast takes it.
            this.owner.showToast(GameUtils.tempText.toString(), 10);
            GameUtils.screenMetrics[0] = 0;
        }
    }

    /**
     * Moves the hero one step if tryMove allows it, shifting the hero box, view offset and camera
     * by the same delta so the view follows the hero. Either way it then probes the tile ahead to
     * choose the popup.
     */
    void applyMove(int dx, int dy) {
        boolean movedDown = false;
        int moved = 0;
        if (tryMove(dx, dy)) {
            // Per direction, with dx 4 and dy 2: 0 gives (+4, -2), 1 gives (+4, +2), 2 gives (-4,
            // +2) and 3 gives (-4, -2). movedDown is true exactly when y grows.
            switch (this.direction) {
                case 0:
                    this.worldBox.x += dx;
                    this.worldBox.y -= dy;
                    GameScreen.viewSize.x += dx;
                    GameScreen.viewSize.y -= dy;
                    GameScreen.cameraPos.x += dx;
                    GameScreen.cameraPos.y -= dy;
                    movedDown = false;
                    moved = 1;
                    break;
                case 1:
                    this.worldBox.x += dx;
                    this.worldBox.y += dy;
                    GameScreen.viewSize.x += dx;
                    GameScreen.viewSize.y += dy;
                    GameScreen.cameraPos.x += dx;
                    GameScreen.cameraPos.y += dy;
                    movedDown = true;
                    moved = 1;
                    break;
                case 2:
                    this.worldBox.x -= dx;
                    this.worldBox.y += dy;
                    GameScreen.viewSize.x -= dx;
                    GameScreen.viewSize.y += dy;
                    GameScreen.cameraPos.x -= dx;
                    GameScreen.cameraPos.y += dy;
                    movedDown = true;
                    moved = 1;
                    break;
                case 3:
                    this.worldBox.x -= dx;
                    this.worldBox.y -= dy;
                    GameScreen.viewSize.x -= dx;
                    GameScreen.viewSize.y -= dy;
                    GameScreen.cameraPos.x -= dx;
                    GameScreen.cameraPos.y -= dy;
                    movedDown = false;
                    moved = 1;
                    break;
            }
            // The screen boxes are derived from worldBox, so they must be recomputed after the
            // position change and before the owner reorders the hero.
            setState(1);
            GameScreen.projectIso(this.hitBox, this.worldBox.x, this.worldBox.y);
            GameScreen.setIsoOrigin(this.screenBox, this.worldBox.x, this.worldBox.y);
            this.owner.reorderHero(movedDown);
            if (moved != 0) {
                this.owner.clearPopup();
            }
        } else {
            // A blocked step shows the idle pose for the current direction without moving.
            resetState();
        }
        // force = false makes tryUse return -1 when the probe box lands on the hit box. Code 6
        // always shows the popup; code 5 shows it only while owner flag 6 is unset, and every
        // other code clears it.
        this.result = tryUse(this.timer * 2, this.timer, false);
        if (this.result == 6) {
            this.owner.showPopup(5, 1, 10);
        } else if (this.result == 5) {
            if (!this.owner.hasFlagSet(6)) {
                this.owner.showPopup(5, 1, 10);
            } else {
                this.owner.clearPopup();
            }
        } else {
            this.owner.clearPopup();
        }
    }

    /**
     * Maps each direction to its even idle mode; a direction outside 0 to 3 leaves the animation
     * unchanged.
     */
    void resetState() {
        switch (this.direction) {
            case 0:
                setMode(0);
                return;
            case 1:
                setMode(2);
                return;
            case 2:
                setMode(4);
                return;
            case 3:
                setMode(6);
                return;
            default:
                return;
        }
    }

    void addAmount(int item, int amount) {
        // item 5 is only ever held once
        if (item != 5 || this.itemCounts[item] <= 0) {
            this.itemCounts[item] = this.itemCounts[item] + amount;
            rebuildList();
            GameUtils.tempText.delete(0, GameUtils.tempText.length());
            GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 68).toString());
            GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 72).toString());
            GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, item).toString());
            GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 73).toString());
            this.owner.showToast(GameUtils.tempText.toString(), 5);
            return;
        }
    }

    boolean hasItem(int item) {
        boolean has = false;
        // Counts never drop below zero through consume, so this is true only for held items.
        if (this.itemCounts[item] > 0) {
            has = true;
        }
        return has;
    }

    void consume(int item, int amount) {
        // Clamped at zero: a count of 2 consumed by 5 becomes 0, and rebuildList then drops the
        // item from itemList.
        this.itemCounts[item] = Math.max(0, this.itemCounts[item] - amount);
        rebuildList();
    }

    int getItemAt(int index) {
        // Returns -1 for any index outside the list, including every index when no item is held.
        if (index >= 0 && index < this.itemTotal) {
            return ((Integer) this.itemList.elementAt(index)).intValue();
        }
        return -1;
    }

    int getCount(int item) {
        return this.itemCounts[item];
    }

    /**
     * Worked case: counts {0,3,0,1,0,0,0,0} give itemList [1, 3] and itemTotal 2. The owner's
     * inventory flags are refreshed on every rebuild.
     */
    void rebuildList() {
        this.itemList.removeAllElements();
        for (int i = 0; i < 8; i++) {
            if (this.itemCounts[i] > 0) {
                this.itemList.addElement(new Integer(i));
            }
        }
        this.itemTotal = this.itemList.size();
        this.owner.updateInventoryFlags();
    }

    /**
     * Grants a slot and announces it in a toast. Kinds 0 and 1 set the slot to owned, overwriting
     * any earlier state, and ignore amount; kind 2 adds amount to the count.
     */
    void appendStatus(int kind, int slot, int amount) {
        GameUtils.tempText.delete(0, GameUtils.tempText.length());
        GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 68).toString());
        GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 72).toString());
        switch (kind) {
            case 0:
                this.slotStatesA[slot] = 1;
                // Labels are indexed by slot from fixed bases: 29 for kind 0, 34 for kind 1 and 21
                // for kind 2.
                GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 29 + slot).toString());
                break;
            case 1:
                this.slotStatesB[slot] = 1;
                GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 34 + slot).toString());
                break;
            case 2:
                this.slotCountsC[slot] += amount;
                if (slot == 0) {
                    // Gaining kind 2 slot 0 also sets owner flag 16, which checkLevelUp clears
                    // again.
                    this.owner.setFlag(16, 1);
                }
                GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 21 + slot).toString());
                GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 70).toString());
                GameUtils.tempText.append(amount);
                break;
        }
        refreshSlots();
        GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 73).toString());
        this.owner.showToast(GameUtils.tempText.toString(), 5);
    }

    /**
     * Removes or reduces a slot, then refreshSlots rebuilds the rows and the selection from
     * selectedA, selectedB and selectedC.
     */
    void releaseSlot(int kind, int slot, int amount) {
        switch (kind) {
            case 0:
                // Before clearing a selected kind 0 slot, the first owned slot is marked selected;
                // the released slot itself holds 3, not 1, so it is never the one picked.
                if (this.slotStatesA[slot] == 3) {
                    for (int i4 = 0; i4 < 5; i4++) {
                        if (this.slotStatesA[i4] == 1) {
                            this.slotStatesA[i4] = 3;
                            break;
                        }
                    }
                }
                this.slotStatesA[slot] = 0;
                break;
            case 1:
                for (int i5 = 0; i5 < 6; i5++) {
                    if (this.slotStatesB[i5] == 1) {
                        this.slotStatesB[i5] = 3;
                        break;
                    }
                }
                this.slotStatesB[slot] = 0;
                break;
            case 2:
                // Count is clamped at zero; when the slot empties, selection moves to the lowest
                // nonempty kind 2 slot, or to -1 when all are empty.
                this.slotCountsC[slot] = Math.max(0, this.slotCountsC[slot] - amount);
                if (this.slotCountsC[slot] == 0) {
                    this.selectedC = -1;
                    for (int i6 = 0; i6 < 7; i6++) {
                        if (this.slotCountsC[i6] > 0) {
                            this.selectedC = i6;
                            break;
                        }
                    }
                    break;
                }
                break;
        }
        refreshSlots();
    }

    /**
     * A locked slot still counts as active and still gets a row, but refreshSlots never resets it
     * to owned or highlights it, and selectSlot refuses it.
     */
    void markLocked(int kind, int slot) {
        switch (kind) {
            case 0:
                this.slotStatesA[slot] = 2;
                break;
            case 1:
                this.slotStatesB[slot] = 2;
                break;
        }
        refreshSlots();
    }

    void selectSlot(int kind, int slot) {
        switch (kind) {
            case 0:
                // Only owned or selected slots can be chosen. The previous selection goes back to
                // owned only when selectedA is in 0 to activeA - 1, the same range refreshSlots
                // treats as valid.
                if (this.slotStatesA[slot] != 0 && this.slotStatesA[slot] != 2) {
                    if (this.selectedA >= 0 && this.selectedA < this.activeA) {
                        this.slotStatesA[this.selectedA] = 1;
                    }
                    this.slotStatesA[slot] = 3;
                    this.selectedA = slot;
                    break;
                }
                break;
            case 1:
                if (this.slotStatesB[slot] != 0 && this.slotStatesB[slot] != 2) {
                    if (this.selectedB >= 0 && this.selectedB < this.activeB) {
                        this.slotStatesB[this.selectedB] = 1;
                    }
                    this.slotStatesB[slot] = 3;
                    this.selectedB = slot;
                    break;
                }
                break;
            case 2:
                // Empty kind 2 slots cannot be selected; the highlight itself is applied by
                // refreshSlots.
                if (this.slotCountsC[slot] > 0) {
                    this.selectedC = slot;
                    break;
                }
                break;
        }
        refreshSlots();
    }

    /**
     * Kinds 0 and 1 return a state code and kind 2 returns a count; any other kind returns 0.
     */
    int getSlotState(int kind, int slot) {
        switch (kind) {
            case 0:
                return this.slotStatesA[slot];
            case 1:
                return this.slotStatesB[slot];
            case 2:
                return this.slotCountsC[slot];
            default:
                return 0;
        }
    }

    TextLog getRow(int index) {
        // Returns null for any index at or past rowTotal, while a negative index makes
        // Vector.elementAt throw.
        if (index >= this.rowTotal) {
            return null;
        }
        return (TextLog) this.rows.elementAt(index);
    }

    /**
     * Locked slots count as active for kinds 0 and 1, while kind 2 counts only slots holding more
     * than zero.
     */
    void countSlots() {
        this.activeC = 0;
        this.activeB = 0;
        this.activeA = 0;
        for (int i = 0; i < 5; i++) {
            if (this.slotStatesA[i] != 0) {
                this.activeA++;
            }
        }
        for (int i2 = 0; i2 < 6; i2++) {
            if (this.slotStatesB[i2] != 0) {
                this.activeB++;
            }
        }
        for (int i3 = 0; i3 < 7; i3++) {
            if (this.slotCountsC[i3] > 0) {
                this.activeC++;
            }
        }
    }

    /**
     * Rebuilds rows and repairs selections. If a group's selection is -1 or not below its active
     * count, the first non-locked slot becomes selected. Worked case: states {1,1,0,0,0} with
     * selectedA -1 give activeA 2, slot 0 selected, and rows (0,0,3) and (0,1,1).
     */
    void refreshSlots() {
        countSlots();
        this.rows.removeAllElements();
        if (this.activeA == 0) {
            this.selectedA = -1;
        } else {
            for (int i = 0; i < 5; i++) {
                if (this.slotStatesA[i] != 0) {
                    if (this.slotStatesA[i] != 2) {
                        // Every unlocked slot is reset to owned first, so the only selected state
                        // left afterwards is the one chosen in this pass.
                        this.slotStatesA[i] = 1;
                        if (this.selectedA < 0 || this.selectedA >= this.activeA) {
                            this.selectedA = i;
                            this.slotStatesA[this.selectedA] = 3;
                        } else if (this.selectedA == i) {
                            this.slotStatesA[this.selectedA] = 3;
                        }
                    }
                    this.rows.addElement(new TextLog(0, i, this.slotStatesA[i]));
                }
            }
        }
        if (this.activeB == 0) {
            this.selectedB = -1;
        } else {
            for (int i2 = 0; i2 < 6; i2++) {
                if (this.slotStatesB[i2] != 0) {
                    if (this.slotStatesB[i2] != 2) {
                        this.slotStatesB[i2] = 1;
                        if (this.selectedB < 0 || this.selectedB >= this.activeB) {
                            this.selectedB = i2;
                            this.slotStatesB[this.selectedB] = 3;
                        } else if (this.selectedB == i2) {
                            this.slotStatesB[this.selectedB] = 3;
                        }
                    }
                    this.rows.addElement(new TextLog(1, i2, this.slotStatesB[i2]));
                }
            }
        }
        if (this.activeC == 0) {
            this.selectedC = -1;
        } else {
            for (int i3 = 0; i3 < 7; i3++) {
                if (this.slotCountsC[i3] != 0) {
                    TextLog row = new TextLog(2, i3, this.slotCountsC[i3]);
                    if (this.selectedC < 0 || this.selectedC >= this.activeC) {
                        this.selectedC = i3;
                        // Kind 2 has no state array, so the highlight is stored only on the row by
                        // setting its count to 3, while the real count stays in slotCountsC.
                        row.count = 3;
                    } else if (row.style == this.selectedC) {
                        row.count = 3;
                    }
                    this.rows.addElement(row);
                }
            }
        }
        // rowTotal must follow the rebuild, since getRow and updateSelection bound the cursor by
        // it.
        this.rowTotal = this.rows.size();
        this.owner.updateInventoryFlags();
    }

    /**
     * Starting cooldowns come from GameUtils.nextPositiveInt with bounds 20, 15 and 25. From 0,
     * rate 3 caps cooldownA after 67 ticks, rate 2 takes 100 ticks for B and D, and rate 1 takes
     * 200 ticks for C.
     */
    void loadDefaults() {
        this.cooldownA = GameUtils.nextPositiveInt(20);
        this.gainRateA = 3;
        this.cooldownB = GameUtils.nextPositiveInt(15);
        this.gainRateB = 2;
        this.cooldownC = GameUtils.nextPositiveInt(25);
        this.gainRateC = 1;
        this.gainA = 0;
        this.hintFlag = 1;
        // The item cooldown starts full only if a kind 2 slot is already selected.
        if (this.selectedC < 0) {
            this.cooldownD = 0;
        } else {
            this.cooldownD = 200;
        }
        this.gainRateD = 2;
    }

    /**
     * cooldownA always refills, while B, C and D refill only while their group has a selection.
     * Capping at exactly 200 keeps the == 200 tests in handleTick reachable, since 199 + 3 becomes
     * 200.
     */
    void tickCooldowns() {
        this.cooldownA = Math.min(200, this.cooldownA + this.gainRateA);
        if (this.selectedA != -1) {
            this.cooldownB = Math.min(200, this.cooldownB + this.gainRateB);
        }
        if (this.selectedB != -1) {
            this.cooldownC = Math.min(200, this.cooldownC + this.gainRateC);
        }
        if (this.selectedC != -1) {
            this.cooldownD = Math.min(200, this.cooldownD + this.gainRateD);
        }
    }

    /**
     * computeMoveBox fills moveBox for the step. The result is -1 for a tile the owner rejects or,
     * without force, for a probe that stays on the hero's own hit box; otherwise it is the code
     * from interactAt.
     */
    int tryUse(int dx, int dy, boolean force) {
        computeMoveBox(dx, dy);
        if (!this.owner.tileIsValid(this.moveBox)) {
            return -1;
        }
        if (!force && this.moveBox.x == this.hitBox.x && this.moveBox.y == this.hitBox.y) {
            return -1;
        }
        return this.owner.interactAt(this.moveBox.x, this.moveBox.y, force);
    }

    void checkLevelUp() {
        // Leftover experience is lost because setLevel zeroes it: at level 1 with threshold 54,
        // experience 60 gives level 2, experience 0 and threshold 78.
        if (this.experience > this.nextThreshold) {
            if (this.level < 5) {
                // Since level is below 5 here, the cap at 10 never applies and levels grow by one
                // per call, whatever the surplus.
                this.level = Math.min(this.level + 1, 10);
                setLevel(this.level);
                GameUtils.tempText.delete(0, GameUtils.tempText.length());
                GameUtils.tempText.append((Object) GameUtils.readLabelInto(GameUtils.wrapBuffer, 71));
                this.owner.showToast(GameUtils.tempText.toString(), 5);
                // Level-up grants: level 2 gives kind 0 slot 1, level 3 gives kind 1 slot 1, and
                // level 4 gives kind 0 slot 2; level 5 grants nothing.
                switch (this.level) {
                    case 2:
                        appendStatus(0, 1, 1);
                        break;
                    case 3:
                        appendStatus(1, 1, 1);
                        break;
                    case 4:
                        appendStatus(0, 2, 1);
                        break;
                }
            } else {
                // At level 5 or above, passing the threshold refills the level 5 stats and zeroes
                // experience. The threshold is read at level - 1, index 4, giving 161.
                this.level = 5;
                this.hitPoints = this.levelHitPoints[this.level - 1];
                this.maxHitPoints = this.hitPoints;
                this.magic = this.levelMagic[this.level - 1];
                this.maxMagic = this.magic;
                this.damage = this.levelDamage[this.level - 1];
                this.armor = this.levelArmor[this.level - 1];
                this.attackPower = this.levelAttackPower[this.level - 1];
                this.experience = 0;
                this.nextThreshold = this.levelThresholds[this.level - 1];
            }
            // Flags 16 and 17 are updated on every threshold crossing, in both branches.
            this.owner.setFlag(16, 0);
            this.owner.setFlag(17, 1);
            this.owner.updateInventoryFlags();
        }
    }

    /**
     * Valid only for level 1 to 9. Stat tables are read at level - 1 but the threshold at level,
     * and levelThresholds has ten entries. Level 1 gives 16 hit points, 4 magic and a threshold of
     * 54.
     */
    void setLevel(int level) {
        this.hitPoints = this.levelHitPoints[level - 1];
        this.maxHitPoints = this.hitPoints;
        this.magic = this.levelMagic[level - 1];
        this.maxMagic = this.magic;
        this.damage = this.levelDamage[level - 1];
        this.armor = this.levelArmor[level - 1];
        this.attackPower = this.levelAttackPower[level - 1];
        this.experience = 0;
        this.nextThreshold = this.levelThresholds[level];
    }

    /**
     * Only adds and announces; experience is compared with nextThreshold only when checkLevelUp
     * runs.
     */
    void addPoints(int amount) {
        this.experience += amount;
        GameUtils.tempText.delete(0, GameUtils.tempText.length());
        GameUtils.tempText.append((Object) GameUtils.readLabelInto(GameUtils.wrapBuffer, 68));
        GameUtils.tempText.append((Object) GameUtils.readLabelInto(GameUtils.wrapBuffer, 74));
        GameUtils.tempText.append((Object) GameUtils.readLabelInto(GameUtils.wrapBuffer, 72));
        GameUtils.tempText.append(amount);
        GameUtils.tempText.append((Object) GameUtils.readLabelInto(GameUtils.wrapBuffer, 73));
        this.owner.showToast(GameUtils.tempText.toString(), 5);
    }

    /**
     * The magic pair keeps magic within 0..maxMagic. The hit-point pair below does the same for
     * hitPoints within 0..maxHitPoints.
     */
    void restoreMagic(int amount) {
        this.magic = Math.min(this.maxMagic, this.magic + amount);
    }

    void drainMagic(int amount) {
        this.magic = Math.max(0, this.magic - amount);
    }

    void heal(int amount) {
        this.hitPoints = Math.min(this.maxHitPoints, this.hitPoints + amount);
    }

    void drainHitPoints(int amount) {
        this.hitPoints = Math.max(0, this.hitPoints - amount);
    }
}

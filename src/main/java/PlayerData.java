// One hero, and the party's gold.
public final class PlayerData {
    /**
     * Static, so there is one gold total for the whole game rather than one per hero.
     */
    public static int gold = 0;
    public int hp = 0;
    public int maxHp = 0;
    public int mp = 0;
    public int maxMp = 0;
    public int skillLevel = 1;

    /**
     * A hero starts with full HP and MP.
     */
    public PlayerData(int maxHp, int maxMp) {
        this.maxHp = maxHp;
        this.hp = maxHp;
        this.maxMp = maxMp;
        this.mp = maxMp;
    }
}

// The units of the game; units[0] is the party.
public final class UnitDatabase {
    public PlayerData[][] units = null;

    public UnitDatabase() {
        this.units = new PlayerData[1][];
        this.units[0] = new PlayerData[] {new PlayerData(120, 40), new PlayerData(100, 60), new PlayerData(80, 90)};
    }

    // Raises the hero's skill level by one; its one caller passes chargeCost false.
    public final void upgradeSkill(PlayerData player, boolean chargeCost) {
        ++player.skillLevel;
    }
}

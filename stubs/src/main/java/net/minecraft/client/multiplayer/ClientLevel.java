// Stand-in for Minecraft (not the real game): the loaded world: its clock and weather.
package net.minecraft.client.multiplayer;

public class ClientLevel {
    private final ClientLevelData levelData = new ClientLevelData();
    private float rainLevel;
    private float thunderLevel;

    public ClientLevelData getLevelData() {
        return levelData;
    }

    public long getDefaultClockTime() {
        return levelData.getDayTime();
    }

    public void setTimeFromServer(long dayTime) {
        levelData.dayTime = dayTime;
    }

    public void setRainLevel(float level) {
        // The game clamps the level to the 0 to 1 range and keeps the previous value, but this
        // stub stores the level unclamped and keeps no previous value.
        rainLevel = level;
    }

    public void setThunderLevel(float level) {
        thunderLevel = level;
    }

    public void tick() {
        levelData.gameTime++;
        levelData.dayTime++;
    }

    public static class ClientLevelData {
        private long gameTime;
        private long dayTime;

        public long getGameTime() {
            return gameTime;
        }

        public long getDayTime() {
            return dayTime;
        }
    }
}

package com.ralreza.hires.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Settings stored as pretty-printed JSON in config/hires.json. Gson builds the object with the
 * no-arg constructor, so keys missing from the file keep the defaults below. Fields are volatile
 * so a change made on one thread is seen by the others.
 */
public class HiResConfig {

    public enum PrefixType {
        HIRES("hires"),
        SCREENSHOT("screenshot"),
        CAPTURE("capture"),
        RENDER("render");

        private final String value;

        PrefixType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final File FILE = new File("config/hires.json");
    /**
     * Serializes load and save so a read never overlaps a write of the same file.
     */
    private static final Object LOCK = new Object();

    public volatile int resolutionMultiplier = 2;
    public volatile int settleFrames = 10;
    public volatile boolean hideHud = true;
    public volatile boolean showToast = true;
    public volatile boolean showChatMessage = true;
    public volatile boolean useSubfolder = true;

    public volatile PrefixType prefix = PrefixType.HIRES;

    // Star Trails
    public volatile boolean starTrails = false;
    public volatile boolean starTrailsUntilMorning = false;
    public volatile int starTrailFrames = 100;

    // Additional options
    public volatile boolean useCustomResolution = false;
    public volatile int customWidth = 3840;
    public volatile int customHeight = 2160;
    public volatile boolean playCompletionSound = true;

    public volatile boolean enforceClearWeather = true;

    // Advanced refinement
    public volatile int starTrailIntervalSettle = 1;
    public volatile boolean restoreWorldTime = true;
    public volatile boolean exportDepthMap = false;

    public volatile boolean freezeTimeDuringSettle = true;

    public volatile boolean useCinematicFov = false;
    public volatile int cinematicFov = 50;

    public volatile boolean hdrBracketing = false;
    public volatile double hdrEvSpread = 0.4D;
    public volatile boolean hdrExportRadiance = false;
    public volatile boolean hdrExportExr = false;
    public volatile boolean hdrSkipTonemappedPng = false;

    public volatile boolean depthMap16Bit = true;
    public volatile boolean useDepthFarOverride = false;
    public volatile int depthFarBlocks = 256;

    public volatile boolean debugLogging = false;

    public volatile boolean autoStarTrailSettings = true;

    public volatile int starTrailFrameBudgetMs = 1400;

    public volatile boolean autoLowerRenderDistance = true;

    private static HiResConfig readJson(FileReader reader) {
        return GSON.fromJson(reader, HiResConfig.class);
    }

    public static HiResConfig load() {
        synchronized (LOCK) {
            // A missing file is created with defaults so the user has one to edit.
            if (!FILE.exists()) {
                HiResConfig config = new HiResConfig();
                config.save();
                return config;
            }
            try (FileReader reader = new FileReader(FILE)) {
                HiResConfig raw = readJson(reader);
                // Gson returns null for an empty file; fall back to defaults.
                HiResConfig config = raw == null ? new HiResConfig() : raw;
                config.validate();
                return config;
            } catch (IOException | JsonParseException e) {
                HiResConfig config = new HiResConfig();
                config.save();
                return config;
            }
        }
    }

    public void save() {
        synchronized (LOCK) {
            // Validated before writing, so the file never holds out-of-range values.
            validate();
            File parentDir = FILE.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                parentDir.mkdirs();
            }
            try (FileWriter writer = new FileWriter(FILE)) {
                GSON.toJson(this, writer);
            } catch (IOException e) {
                // ignore save errors
            }
        }
    }

    private void validate() {
        // Clamp every numeric option to its range, e.g. a multiplier of 12 becomes 8. Math.clamp
        // needs Java 21.
        resolutionMultiplier = Math.clamp(resolutionMultiplier, 1, 8);
        settleFrames = Math.clamp(settleFrames, 0, 60);
        if (prefix == null) {
            prefix = PrefixType.HIRES;
        }
        starTrailFrames = Math.clamp(starTrailFrames, 10, 20000);
        customWidth = Math.clamp(customWidth, 100, 16384);
        customHeight = Math.clamp(customHeight, 100, 16384);
        starTrailIntervalSettle = Math.clamp(starTrailIntervalSettle, 1, 30);
        cinematicFov = Math.clamp(cinematicFov, 30, 110);
        starTrailFrameBudgetMs = Math.clamp(starTrailFrameBudgetMs, 500, 1900);
        hdrEvSpread = Math.clamp(hdrEvSpread, 0.1, 0.8);
        depthFarBlocks = Math.clamp(depthFarBlocks, 16, 2048);
        // Skipping the tonemapped PNG only stays on when another HDR output is enabled, otherwise
        // a capture would write no image.
        if (hdrSkipTonemappedPng && !hdrExportRadiance && !hdrExportExr) {
            hdrSkipTonemappedPng = false;
        }
        // Star trails and HDR bracketing are mutually exclusive; star trails wins.
        if (starTrails && hdrBracketing) {
            hdrBracketing = false;
        }
    }
}

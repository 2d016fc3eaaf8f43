/*
 * Registers the mod's options with Sodium's config API: registerConfigLate creates one mod entry,
 * sets its name, version, icon and accent colour, then adds five pages built by the private
 * build*Page helpers. Each helper creates groups and options from the same ConfigBuilder. Every
 * value option binds a setter and getter to a field of the shared HiResModClient.config object and
 * uses that object's save() as its storage handler, so the screen reads and writes that one object
 * directly. Options that depend on others are greyed out through enabled providers. Each provider
 * reads the on-screen value of a boolean option by its ID and lists those IDs as dependencies.
 */
package com.ralreza.hires.config;

import com.ralreza.hires.HiResModClient;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.structure.BooleanOptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.ColorThemeBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.EnumOptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.ExternalButtonOptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.IntegerOptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.ModOptionsBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionGroupBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Holds no instance state of its own; every value the screen edits lives in HiResModClient.config,
 * so building the screen twice produces the same options over the same fields.
 */
public class HiResSodiumConfig implements ConfigEntryPoint {
    /**
     * Each ID_ constant names an option that at least one enabled provider reads, so the option
     * and its dependents parse the very same string; IDs that no provider reads are written inline
     * instead.
     */
    private static final String ID_USE_CUSTOM = "hires:use_custom_resolution";
    private static final String ID_USE_CINEMATIC_FOV = "hires:use_cinematic_fov";
    /**
     * Declared on the Astrophotography page, but also read by the HDR switch on the Image Modes
     * page, so this dependency crosses pages.
     */
    private static final String ID_STAR_TRAILS = "hires:star_trails";
    /**
     * Names the Auto-Tune switch, whose binding writes autoStarTrailSettings; its two dependents
     * on the Performance page key off this ID string, not the field name.
     */
    private static final String ID_AUTO_TUNE = "hires:auto_star_trail_settings";
    private static final String ID_EXPORT_DEPTH = "hires:export_depth_map";
    private static final String ID_DEPTH_FAR_OVERRIDE = "hires:use_depth_far_override";
    private static final String ID_HDR = "hires:hdr_bracketing";
    private static final String ID_HDR_RADIANCE = "hires:hdr_export_radiance";
    private static final String ID_HDR_EXR = "hires:hdr_export_exr";

    /** Highlighted, bold group header. */
    private static Component groupTitle(String text) {
        // withStyle is applied to a literal component, so the header text is shown exactly as
        // passed, with no translation lookup.
        return Component.literal(text).withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD);
    }

    @Override
    public void registerConfigLate(ConfigBuilder builder) {
        // registerModOptions("hires") creates the single mod entry; the name, version, icon and
        // theme set next all describe that one entry.
        ModOptionsBuilder modOpts = builder.registerModOptions("hires");
        modOpts.setName("Hi-Res");
        modOpts.setVersion("1.0.0");
        // Identifier.parse splits "hires:icon.png" into namespace hires and path icon.png.
        modOpts.setNonTintedIcon(Identifier.parse("hires:icon.png"));

        // Accent colour for the mod's options pages.
        ColorThemeBuilder theme = builder.createColorTheme();
        theme.setBaseThemeRGB(0xA855F7);
        // The theme is built and coloured first and only then attached, so the mod entry receives
        // a finished theme object.
        modOpts.setColorTheme(theme);

        // Everyday capture settings first, Star Trails and performance tuning further down.
        modOpts.addPage(buildCapturePage(builder));
        // Pages show in the order they are added, which puts Image Modes second and
        // Astrophotography third, ahead of Output and Performance.
        modOpts.addPage(buildImageModesPage(builder));
        modOpts.addPage(buildAstroPage(builder));
        modOpts.addPage(buildOutputPage(builder));
        modOpts.addPage(buildPerformancePage(builder));
    }

    /**
     * Builds the Capture page with a Resolution group, which chooses between multiplier and exact
     * size, and a Camera group; all nine options write into HiResModClient.config and save through
     * it.
     */
    private OptionPageBuilder buildCapturePage(ConfigBuilder builder) {
        OptionPageBuilder page = builder.createOptionPage();
        page.setName(Component.literal("Capture"));

        // --- Resolution ---
        OptionGroupBuilder resolution = builder.createOptionGroup();
        resolution.setName(groupTitle("Resolution"));

        // Master switch for the resolution mode: the three options below read its ID, with the
        // multiplier enabled when it is off and width and height enabled when it is on, so exactly
        // one way of sizing is editable at a time.
        BooleanOptionBuilder useCustom = builder.createBooleanOption(Identifier.parse(ID_USE_CUSTOM));
        useCustom.setName(Component.literal("Use Custom Resolution"));
        useCustom.setTooltip(Component.literal("Capture at an exact pixel size (Width / Height below) instead of multiplying your window size. Use this for a precise target like 7680x4320."));
        useCustom.setDefaultValue(false);
        // The setter comes first and the getter second; the setter writes the live config field,
        // and persisting is left to HiResModClient.config.save() in the storage handler.
        useCustom.setBinding(val -> HiResModClient.config.useCustomResolution = val, () -> HiResModClient.config.useCustomResolution);
        useCustom.setStorageHandler(() -> HiResModClient.config.save());
        resolution.addOption(useCustom);

        // The remaining value option IDs are parsed inline because no enabled provider reads them.
        IntegerOptionBuilder multiplier = builder.createIntegerOption(Identifier.parse("hires:multiplier"));
        multiplier.setName(Component.literal("Resolution Multiplier"));
        multiplier.setTooltip(Component.literal("Multiplies your current window resolution. 2x on a 1080p window gives a 4K shot. Higher is sharper but much heavier on the GPU."));
        // Range 1 to 8 in steps of 1. With the default 2, a 1920x1080 window would give 3840x2160,
        // the same size as the custom width and height defaults below.
        multiplier.setRange(1, 8, 1);
        multiplier.setDefaultValue(2);
        multiplier.setBinding(val -> HiResModClient.config.resolutionMultiplier = val, () -> HiResModClient.config.resolutionMultiplier);
        multiplier.setStorageHandler(() -> HiResModClient.config.save());
        // The formatter only changes the label: value 4 shows as "4x", while the stored field
        // stays the plain int 4.
        multiplier.setValueFormatter(val -> Component.literal(val + "x"));
        // Enabled only while Use Custom Resolution reads false; the trailing ID is the dependency
        // list naming the option whose value the predicate reads.
        multiplier.setEnabledProvider(state -> !state.readBooleanOption(Identifier.parse(ID_USE_CUSTOM)), Identifier.parse(ID_USE_CUSTOM));
        resolution.addOption(multiplier);

        IntegerOptionBuilder customWidth = builder.createIntegerOption(Identifier.parse("hires:custom_width"));
        customWidth.setName(Component.literal("Custom Width"));
        customWidth.setTooltip(Component.literal("Exact screenshot width in pixels (max 16384). Only used when Custom Resolution is on."));
        // Width runs from 100 to 16384 in steps of 10; the 16384 maximum matches the limit stated
        // in the tooltip.
        customWidth.setRange(100, 16384, 10);
        customWidth.setDefaultValue(3840);
        customWidth.setBinding(val -> HiResModClient.config.customWidth = val, () -> HiResModClient.config.customWidth);
        customWidth.setStorageHandler(() -> HiResModClient.config.save());
        customWidth.setValueFormatter(val -> Component.literal(val + "px"));
        // The same predicate as the multiplier's, but not negated, so width and height become
        // editable exactly when the multiplier greys out.
        customWidth.setEnabledProvider(state -> state.readBooleanOption(Identifier.parse(ID_USE_CUSTOM)), Identifier.parse(ID_USE_CUSTOM));
        resolution.addOption(customWidth);

        IntegerOptionBuilder customHeight = builder.createIntegerOption(Identifier.parse("hires:custom_height"));
        customHeight.setName(Component.literal("Custom Height"));
        customHeight.setTooltip(Component.literal("Exact screenshot height in pixels (max 16384). Only used when Custom Resolution is on."));
        customHeight.setRange(100, 16384, 10);
        customHeight.setDefaultValue(2160);
        customHeight.setBinding(val -> HiResModClient.config.customHeight = val, () -> HiResModClient.config.customHeight);
        customHeight.setStorageHandler(() -> HiResModClient.config.save());
        customHeight.setValueFormatter(val -> Component.literal(val + "px"));
        customHeight.setEnabledProvider(state -> state.readBooleanOption(Identifier.parse(ID_USE_CUSTOM)), Identifier.parse(ID_USE_CUSTOM));
        resolution.addOption(customHeight);

        // --- Camera ---
        OptionGroupBuilder camera = builder.createOptionGroup();
        // Options in this group are added in the order they appear on screen, starting with the
        // FOV override switch and its slider.
        camera.setName(groupTitle("Camera"));

        // Gate for the Capture FOV slider below, which reads this ID in its enabled provider.
        BooleanOptionBuilder useCinematic = builder.createBooleanOption(Identifier.parse(ID_USE_CINEMATIC_FOV));
        useCinematic.setName(Component.literal("Override Capture FOV"));
        useCinematic.setTooltip(Component.literal("Use a fixed field of view for the shot instead of your current one. Reduces the wide-angle stretching at the edges of high-FOV captures."));
        useCinematic.setDefaultValue(false);
        useCinematic.setBinding(val -> HiResModClient.config.useCinematicFov = val, () -> HiResModClient.config.useCinematicFov);
        useCinematic.setStorageHandler(() -> HiResModClient.config.save());
        camera.addOption(useCinematic);

        IntegerOptionBuilder cinematicFov = builder.createIntegerOption(Identifier.parse("hires:cinematic_fov"));
        cinematicFov.setName(Component.literal("Capture FOV"));
        cinematicFov.setTooltip(Component.literal("Field of view to use while capturing. Around 50 looks like a normal camera lens; lower is more zoomed in (telephoto)."));
        // Whole degrees from 30 to 110; the formatter appends a degree sign, so the default 50
        // shows as "50°".
        cinematicFov.setRange(30, 110, 1);
        cinematicFov.setDefaultValue(50);
        cinematicFov.setBinding(val -> HiResModClient.config.cinematicFov = val, () -> HiResModClient.config.cinematicFov);
        cinematicFov.setStorageHandler(() -> HiResModClient.config.save());
        cinematicFov.setValueFormatter(val -> Component.literal(val + "°"));
        cinematicFov.setEnabledProvider(state -> state.readBooleanOption(Identifier.parse(ID_USE_CINEMATIC_FOV)), Identifier.parse(ID_USE_CINEMATIC_FOV));
        camera.addOption(cinematicFov);

        IntegerOptionBuilder settle = builder.createIntegerOption(Identifier.parse("hires:settle_frames"));
        settle.setName(Component.literal("Shader Settle Frames"));
        settle.setTooltip(Component.literal("How many frames to render before the shot is taken, giving shaders, TAA and ray-tracing denoisers time to clean up. Raise it if captures look noisy or grainy."));
        // Zero is inside the range, so the slider allows no settle frames at all; 60 is the cap
        // and 10 the default.
        settle.setRange(0, 60, 1);
        settle.setDefaultValue(10);
        settle.setBinding(val -> HiResModClient.config.settleFrames = val, () -> HiResModClient.config.settleFrames);
        settle.setStorageHandler(() -> HiResModClient.config.save());
        settle.setValueFormatter(val -> Component.literal(val + " frames"));
        camera.addOption(settle);

        // Has no enabled provider, so it stays editable at all times; defaults to true.
        BooleanOptionBuilder hideHud = builder.createBooleanOption(Identifier.parse("hires:hide_hud"));
        hideHud.setName(Component.literal("Hide HUD & Hand"));
        hideHud.setTooltip(Component.literal("Hides the HUD (hotbar, crosshair, chat) and your held item during the capture for a clean shot."));
        hideHud.setDefaultValue(true);
        hideHud.setBinding(val -> HiResModClient.config.hideHud = val, () -> HiResModClient.config.hideHud);
        hideHud.setStorageHandler(() -> HiResModClient.config.save());
        camera.addOption(hideHud);

        // Also ungated and default true; the ID and the field both use the "during settle"
        // wording, while the label shows "Freeze Entities & Particles".
        BooleanOptionBuilder freeze = builder.createBooleanOption(Identifier.parse("hires:freeze_time_during_settle"));
        freeze.setName(Component.literal("Freeze Entities & Particles"));
        freeze.setTooltip(Component.literal("Pauses entities and particles while capturing so nothing blurs or shifts between the settle frames. Essential for multi-frame HDR and Star Trails alignment."));
        freeze.setDefaultValue(true);
        freeze.setBinding(val -> HiResModClient.config.freezeTimeDuringSettle = val, () -> HiResModClient.config.freezeTimeDuringSettle);
        freeze.setStorageHandler(() -> HiResModClient.config.save());
        camera.addOption(freeze);

        // Groups are attached only after all of their options, in display order: Resolution above
        // Camera.
        page.addOptionGroup(resolution);
        page.addOptionGroup(camera);
        return page;
    }

    /**
     * Builds the Image Modes page with a Depth Map group and an HDR group; the HDR switch is the
     * option on this page that depends on an option from another page.
     */
    private OptionPageBuilder buildImageModesPage(ConfigBuilder builder) {
        OptionPageBuilder page = builder.createOptionPage();
        page.setName(Component.literal("Image Modes"));

        OptionGroupBuilder depthGroup = builder.createOptionGroup();
        depthGroup.setName(groupTitle("Depth Map"));
        // Master for the Depth Map group: all three other options in the group read
        // ID_EXPORT_DEPTH.
        BooleanOptionBuilder depth = builder.createBooleanOption(Identifier.parse(ID_EXPORT_DEPTH));
        depth.setName(Component.literal("Export Z-Depth Map"));
        depth.setTooltip(Component.literal("Also save a grayscale depth map (depth_*.png) next to the shot, for depth-of-field, fog or relight compositing in an image editor. White is near, black is far."));
        depth.setDefaultValue(false);
        depth.setBinding(val -> HiResModClient.config.exportDepthMap = val, () -> HiResModClient.config.exportDepthMap);
        depth.setStorageHandler(() -> HiResModClient.config.save());
        depthGroup.addOption(depth);

        BooleanOptionBuilder depth16 = builder.createBooleanOption(Identifier.parse("hires:depth_map_16bit"));
        depth16.setName(Component.literal("16-bit Depth Precision"));
        depth16.setTooltip(Component.literal("Save the depth map with 65536 levels instead of 256, for smooth depth-of-field and fog gradients with no banding. Still a standard .png. Turn off for an 8-bit map if a tool can't read 16-bit."));
        // Defaults to true, so a fresh config asks for the 16-bit map as soon as depth export is
        // switched on.
        depth16.setDefaultValue(true);
        depth16.setBinding(val -> HiResModClient.config.depthMap16Bit = val, () -> HiResModClient.config.depthMap16Bit);
        depth16.setStorageHandler(() -> HiResModClient.config.save());
        depth16.setEnabledProvider(state -> state.readBooleanOption(Identifier.parse(ID_EXPORT_DEPTH)), Identifier.parse(ID_EXPORT_DEPTH));
        depthGroup.addOption(depth16);

        // Usable only while depth export is on, and in turn gates the Depth Far Plane slider.
        BooleanOptionBuilder depthFarOverride = builder.createBooleanOption(Identifier.parse(ID_DEPTH_FAR_OVERRIDE));
        depthFarOverride.setName(Component.literal("Override Depth Far Plane"));
        depthFarOverride.setTooltip(Component.literal("Set the far distance the depth map maps to black manually, instead of deriving it from your render distance. Use it to keep the depth range identical across several shots."));
        depthFarOverride.setDefaultValue(false);
        depthFarOverride.setBinding(val -> HiResModClient.config.useDepthFarOverride = val, () -> HiResModClient.config.useDepthFarOverride);
        depthFarOverride.setStorageHandler(() -> HiResModClient.config.save());
        depthFarOverride.setEnabledProvider(state -> state.readBooleanOption(Identifier.parse(ID_EXPORT_DEPTH)), Identifier.parse(ID_EXPORT_DEPTH));
        depthGroup.addOption(depthFarOverride);

        IntegerOptionBuilder depthFar = builder.createIntegerOption(Identifier.parse("hires:depth_far_blocks"));
        depthFar.setName(Component.literal("Depth Far Plane"));
        depthFar.setTooltip(Component.literal("Distance (in blocks) mapped to pure black in the depth map. Anything beyond is clamped. Match it to the deepest geometry you care about."));
        // From 16 to 2048 blocks in steps of 16; the default 256 is sixteen steps of 16.
        depthFar.setRange(16, 2048, 16);
        depthFar.setDefaultValue(256);
        depthFar.setBinding(val -> HiResModClient.config.depthFarBlocks = val, () -> HiResModClient.config.depthFarBlocks);
        depthFar.setStorageHandler(() -> HiResModClient.config.save());
        depthFar.setValueFormatter(val -> Component.literal(val + " blocks"));
        // Needs both switches on. With export on but the override off, the slider stays greyed, as
        // the tooltip says the far plane then follows render distance. Both IDs are passed so that
        // a change to either one is picked up.
        depthFar.setEnabledProvider(state -> state.readBooleanOption(Identifier.parse(ID_EXPORT_DEPTH))
                && state.readBooleanOption(Identifier.parse(ID_DEPTH_FAR_OVERRIDE)),
                Identifier.parse(ID_EXPORT_DEPTH), Identifier.parse(ID_DEPTH_FAR_OVERRIDE));
        depthGroup.addOption(depthFar);

        OptionGroupBuilder hdrGroup = builder.createOptionGroup();
        hdrGroup.setName(groupTitle("HDR"));
        // Greyed out while the Star Trails switch on the Astrophotography page reads true.
        BooleanOptionBuilder hdr = builder.createBooleanOption(Identifier.parse(ID_HDR));
        hdr.setName(Component.literal("HDR Exposure Bracketing"));
        hdr.setTooltip(Component.literal("Take three shots at different exposures (-1, 0, +1 EV) and merge them into one high-dynamic-range image. Cannot be used together with Star Trails."));
        hdr.setDefaultValue(false);
        hdr.setBinding(val -> HiResModClient.config.hdrBracketing = val, () -> HiResModClient.config.hdrBracketing);
        hdr.setStorageHandler(() -> HiResModClient.config.save());
        hdr.setEnabledProvider(state -> !state.readBooleanOption(Identifier.parse(ID_STAR_TRAILS)), Identifier.parse(ID_STAR_TRAILS));
        hdrGroup.addOption(hdr);

        IntegerOptionBuilder evSpread = builder.createIntegerOption(Identifier.parse("hires:hdr_ev_spread"));
        evSpread.setName(Component.literal("Bracket Spread"));
        evSpread.setTooltip(Component.literal("How far apart the dark and bright exposures are. Wider captures more highlight and shadow range (punchier HDR) but the brightest frame may clip. 0.40 is the balanced default."));
        // Spread is the only value in this group converted on its way in and out.
        evSpread.setRange(10, 80, 5); // 0.10 .. 0.80 EV, stored x100 to keep ints
        evSpread.setDefaultValue(40);
        // Slider ints convert to EV on write and back on read: 40 becomes 0.40, and 0.40 * 100
        // gives 40 again. Math.round matters on the read side, because a double product can land
        // just below the whole number (0.29 * 100 evaluates to 28.999999999999996). A plain int
        // cast would turn that into 28, while rounding gives 29.
        evSpread.setBinding(val -> HiResModClient.config.hdrEvSpread = val / 100.0, () -> (int) Math.round(HiResModClient.config.hdrEvSpread * 100.0));
        evSpread.setStorageHandler(() -> HiResModClient.config.save());
        // String.format uses the JVM default locale, so val 40 shows as "±0.40", with the decimal
        // separator following that locale.
        evSpread.setValueFormatter(val -> Component.literal(String.format("±%.2f", val / 100.0)));
        // The spread and both sidecar switches depend on HDR alone; Skip Tone-mapped PNG further
        // down also needs one sidecar.
        evSpread.setEnabledProvider(state -> state.readBooleanOption(Identifier.parse(ID_HDR)), Identifier.parse(ID_HDR));
        hdrGroup.addOption(evSpread);

        BooleanOptionBuilder hdrRadiance = builder.createBooleanOption(Identifier.parse(ID_HDR_RADIANCE));
        hdrRadiance.setName(Component.literal("Also Save .hdr (Full Range)"));
        hdrRadiance.setTooltip(Component.literal("Alongside the merged PNG, save a true high-dynamic-range Radiance .hdr file that keeps the full unclipped light range for grading or compositing. The PNG is tone-mapped to 8-bit and loses it."));
        hdrRadiance.setDefaultValue(false);
        hdrRadiance.setBinding(val -> HiResModClient.config.hdrExportRadiance = val, () -> HiResModClient.config.hdrExportRadiance);
        hdrRadiance.setStorageHandler(() -> HiResModClient.config.save());
        hdrRadiance.setEnabledProvider(state -> state.readBooleanOption(Identifier.parse(ID_HDR)), Identifier.parse(ID_HDR));
        hdrGroup.addOption(hdrRadiance);

        // Like the .hdr sidecar, this is enabled by HDR alone; both sidecars can be on together,
        // and either one unlocks Skip Tone-mapped PNG.
        BooleanOptionBuilder hdrExr = builder.createBooleanOption(Identifier.parse(ID_HDR_EXR));
        hdrExr.setName(Component.literal("Also Save .exr (Full Range)"));
        hdrExr.setTooltip(Component.literal("Alongside the merged PNG, save a 16-bit half-float OpenEXR file — the standard high-dynamic-range format for compositing and grading tools (Nuke, Resolve, Blender, After Effects). Keeps the full unclipped light range."));
        hdrExr.setDefaultValue(false);
        hdrExr.setBinding(val -> HiResModClient.config.hdrExportExr = val, () -> HiResModClient.config.hdrExportExr);
        hdrExr.setStorageHandler(() -> HiResModClient.config.save());
        hdrExr.setEnabledProvider(state -> state.readBooleanOption(Identifier.parse(ID_HDR)), Identifier.parse(ID_HDR));
        hdrGroup.addOption(hdrExr);

        // The last HDR option, and the only one whose enabled provider reads three IDs.
        BooleanOptionBuilder skipPng = builder.createBooleanOption(Identifier.parse("hires:hdr_skip_tonemapped_png"));
        skipPng.setName(Component.literal("Skip Tone-mapped PNG"));
        skipPng.setTooltip(Component.literal("When saving a .hdr or .exr, don't also write the 8-bit PNG copy. For pure HDR workflows that only want the full-range file. Ignored unless a sidecar above is enabled."));
        skipPng.setDefaultValue(false);
        skipPng.setBinding(val -> HiResModClient.config.hdrSkipTonemappedPng = val, () -> HiResModClient.config.hdrSkipTonemappedPng);
        skipPng.setStorageHandler(() -> HiResModClient.config.save());
        // Enabled only when HDR is on and at least one of .hdr or .exr is on. HDR on with both
        // sidecars off leaves it greyed, since no full-range file would then stand in for the PNG.
        // All three IDs are listed because the predicate reads all three.
        skipPng.setEnabledProvider(state -> state.readBooleanOption(Identifier.parse(ID_HDR))
                && (state.readBooleanOption(Identifier.parse(ID_HDR_RADIANCE))
                    || state.readBooleanOption(Identifier.parse(ID_HDR_EXR))),
                Identifier.parse(ID_HDR), Identifier.parse(ID_HDR_RADIANCE), Identifier.parse(ID_HDR_EXR));
        hdrGroup.addOption(skipPng);

        // The Depth Map group sits above the HDR group on this page.
        page.addOptionGroup(depthGroup);
        page.addOptionGroup(hdrGroup);
        return page;
    }

    /**
     * Builds the Astrophotography page: a single group whose first switch gates the next three
     * options and also greys out HDR on the Image Modes page.
     */
    private OptionPageBuilder buildAstroPage(ConfigBuilder builder) {
        OptionPageBuilder page = builder.createOptionPage();
        page.setName(Component.literal("Astrophotography"));

        OptionGroupBuilder starTrailsGroup = builder.createOptionGroup();
        starTrailsGroup.setName(groupTitle("Star Trails [Experimental]"));
        // This ID is read by the Until Morning, frame count and interval settle options here, and
        // by the HDR switch on the Image Modes page.
        BooleanOptionBuilder starTrails = builder.createBooleanOption(Identifier.parse(ID_STAR_TRAILS));
        starTrails.setName(Component.literal("Star Trails Mode"));
        starTrails.setTooltip(Component.literal("Capture many frames while slowly rotating the sky, then stack them so the stars draw smooth trails. Shaders are strongly recommended; vanilla stars look blocky when trailed."));
        starTrails.setDefaultValue(false);
        starTrails.setBinding(val -> HiResModClient.config.starTrails = val, () -> HiResModClient.config.starTrails);
        starTrails.setStorageHandler(() -> HiResModClient.config.save());
        starTrailsGroup.addOption(starTrails);

        BooleanOptionBuilder untilMorning = builder.createBooleanOption(Identifier.parse("hires:star_trails_until_morning"));
        untilMorning.setName(Component.literal("Capture Until Morning"));
        untilMorning.setTooltip(Component.literal("Trail the whole night automatically (dusk to dawn) instead of using a fixed frame count. The frame count below becomes the target for a full night."));
        untilMorning.setDefaultValue(false);
        untilMorning.setBinding(val -> HiResModClient.config.starTrailsUntilMorning = val, () -> HiResModClient.config.starTrailsUntilMorning);
        untilMorning.setStorageHandler(() -> HiResModClient.config.save());
        untilMorning.setEnabledProvider(state -> state.readBooleanOption(Identifier.parse(ID_STAR_TRAILS)), Identifier.parse(ID_STAR_TRAILS));
        starTrailsGroup.addOption(untilMorning);

        // Enabled by Star Trails alone, not disabled by Capture Until Morning, because the tooltip
        // says the count still serves as the full-night target in that mode.
        IntegerOptionBuilder frames = builder.createIntegerOption(Identifier.parse("hires:star_trail_frames"));
        frames.setName(Component.literal("Trail Length (Frames)"));
        frames.setTooltip(Component.literal("How many frames to stack. More frames make longer, smoother trails but take longer to capture. The per-frame sky rotation is sized automatically so the trails stay smooth."));
        // From 10 to 20000 in steps of 10, default 100; the formatter shows 100 as "100 frames".
        frames.setRange(10, 20000, 10);
        frames.setDefaultValue(100);
        frames.setBinding(val -> HiResModClient.config.starTrailFrames = val, () -> HiResModClient.config.starTrailFrames);
        frames.setStorageHandler(() -> HiResModClient.config.save());
        frames.setValueFormatter(val -> Component.literal(val + " frames"));
        frames.setEnabledProvider(state -> state.readBooleanOption(Identifier.parse(ID_STAR_TRAILS)), Identifier.parse(ID_STAR_TRAILS));
        starTrailsGroup.addOption(frames);

        IntegerOptionBuilder intervalSettle = builder.createIntegerOption(Identifier.parse("hires:star_trail_interval_settle"));
        intervalSettle.setName(Component.literal("Interval Settle Frames"));
        intervalSettle.setTooltip(Component.literal("Extra frames to wait between each trail step. Raise it with path-tracing or heavy TAA shaders to stop the sky from ghosting. (Auto-Tune sets this for you when on.)"));
        // The minimum is 1 here, while the main Shader Settle Frames slider starts at 0.
        intervalSettle.setRange(1, 30, 1);
        intervalSettle.setDefaultValue(1);
        intervalSettle.setBinding(val -> HiResModClient.config.starTrailIntervalSettle = val, () -> HiResModClient.config.starTrailIntervalSettle);
        intervalSettle.setStorageHandler(() -> HiResModClient.config.save());
        intervalSettle.setValueFormatter(val -> Component.literal(val + " frames"));
        intervalSettle.setEnabledProvider(state -> state.readBooleanOption(Identifier.parse(ID_STAR_TRAILS)), Identifier.parse(ID_STAR_TRAILS));
        starTrailsGroup.addOption(intervalSettle);

        // No enabled provider, so it stays editable whether or not Star Trails is on; defaults to
        // true.
        BooleanOptionBuilder weather = builder.createBooleanOption(Identifier.parse("hires:enforce_clear_weather"));
        weather.setName(Component.literal("Enforce Clear Weather"));
        weather.setTooltip(Component.literal("Force clear skies (no rain or thunder) during the capture so the sky stays clean."));
        weather.setDefaultValue(true);
        weather.setBinding(val -> HiResModClient.config.enforceClearWeather = val, () -> HiResModClient.config.enforceClearWeather);
        weather.setStorageHandler(() -> HiResModClient.config.save());
        starTrailsGroup.addOption(weather);

        // The page has just this one group.
        page.addOptionGroup(starTrailsGroup);
        return page;
    }

    /**
     * Builds the Output page: where files go and how they are named, a button that opens the
     * controls screen, and three notification switches.
     */
    private OptionPageBuilder buildOutputPage(ConfigBuilder builder) {
        OptionPageBuilder page = builder.createOptionPage();
        page.setName(Component.literal("Output"));

        OptionGroupBuilder files = builder.createOptionGroup();
        files.setName(groupTitle("Files"));

        BooleanOptionBuilder subfolder = builder.createBooleanOption(Identifier.parse("hires:use_subfolder"));
        subfolder.setName(Component.literal("Save in Hi-Res Subfolder"));
        subfolder.setTooltip(Component.literal("Saves into screenshots/Hi-Res/ instead of the main screenshots folder, to keep things tidy. All outputs (PNG, depth, .hdr, .exr) go here together."));
        // Defaults to true; the tooltip says every output type shares the folder this switch
        // picks.
        subfolder.setDefaultValue(true);
        subfolder.setBinding(val -> HiResModClient.config.useSubfolder = val, () -> HiResModClient.config.useSubfolder);
        subfolder.setStorageHandler(() -> HiResModClient.config.save());
        files.addOption(subfolder);

        // Enum option over HiResConfig.PrefixType; the class token names the enum type, and the
        // default is the HIRES constant.
        EnumOptionBuilder<HiResConfig.PrefixType> prefix = builder.createEnumOption(Identifier.parse("hires:prefix"), HiResConfig.PrefixType.class);
        prefix.setName(Component.literal("Filename Prefix"));
        prefix.setTooltip(Component.literal("The word saved filenames start with, e.g. hires_2026-01-01_12.00.00.png. HDR and Star Trails shots use their own prefixes."));
        prefix.setDefaultValue(HiResConfig.PrefixType.HIRES);
        prefix.setBinding(val -> HiResModClient.config.prefix = val, () -> HiResModClient.config.prefix);
        prefix.setStorageHandler(() -> HiResModClient.config.save());
        // Each entry is labelled with its getValue() text rather than the enum constant's name.
        prefix.setElementNameProvider(val -> Component.literal(val.getValue()));
        files.addOption(prefix);

        // Configure Capture Key: opens Minecraft's Controls screen (KeyBindsScreen) so you
        // can rebind the capture key.
        ExternalButtonOptionBuilder keybind = builder.createExternalButtonOption(Identifier.parse("hires:configure_keybind"));
        keybind.setName(Component.literal("Configure Capture Key"));
        keybind.setTooltip(Component.literal("Open Controls to change the capture key (default F4)."));
        // Receives the screen the button sits on and passes it as the parent of KeyBindsScreen, so
        // leaving Controls goes back to this options screen.
        keybind.setScreenConsumer(parentScreen -> {
            Minecraft client = Minecraft.getInstance();
            // If the client or its options are null, the click does nothing and no screen opens.
            if (client != null && client.options != null) {
                client.setScreenAndShow(new KeyBindsScreen(parentScreen, client.options));
            }
        });
        // No binding or storage handler: this entry only opens a screen and stores nothing in the
        // config.
        files.addOption(keybind);

        OptionGroupBuilder notifications = builder.createOptionGroup();
        notifications.setName(groupTitle("Notifications"));

        // The three notification switches are independent of each other and of every other option;
        // each defaults to true and stays editable.
        BooleanOptionBuilder toast = builder.createBooleanOption(Identifier.parse("hires:show_toast"));
        toast.setName(Component.literal("Show Toast Notification"));
        toast.setTooltip(Component.literal("Show a pop-up in the top-right when a shot is saved."));
        toast.setDefaultValue(true);
        toast.setBinding(val -> HiResModClient.config.showToast = val, () -> HiResModClient.config.showToast);
        toast.setStorageHandler(() -> HiResModClient.config.save());
        notifications.addOption(toast);

        BooleanOptionBuilder chat = builder.createBooleanOption(Identifier.parse("hires:show_chat_message"));
        chat.setName(Component.literal("Show Chat Message"));
        chat.setTooltip(Component.literal("Print the saved filename in chat."));
        chat.setDefaultValue(true);
        chat.setBinding(val -> HiResModClient.config.showChatMessage = val, () -> HiResModClient.config.showChatMessage);
        chat.setStorageHandler(() -> HiResModClient.config.save());
        notifications.addOption(chat);

        BooleanOptionBuilder sound = builder.createBooleanOption(Identifier.parse("hires:play_completion_sound"));
        sound.setName(Component.literal("Play Completion Sound"));
        sound.setTooltip(Component.literal("Play a chime when a capture finishes."));
        sound.setDefaultValue(true);
        sound.setBinding(val -> HiResModClient.config.playCompletionSound = val, () -> HiResModClient.config.playCompletionSound);
        sound.setStorageHandler(() -> HiResModClient.config.save());
        notifications.addOption(sound);

        // Files is added above Notifications.
        page.addOptionGroup(files);
        page.addOptionGroup(notifications);
        return page;
    }

    /**
     * Builds the Performance & Safety page: the Auto-Tune switch that gates a time budget slider
     * and a render-distance switch, plus a Capture group holding one world-time switch.
     */
    private OptionPageBuilder buildPerformancePage(ConfigBuilder builder) {
        OptionPageBuilder page = builder.createOptionPage();
        page.setName(Component.literal("Performance & Safety"));

        OptionGroupBuilder autoTuneGroup = builder.createOptionGroup();
        autoTuneGroup.setName(groupTitle("Auto-Tune (Anti-Crash)"));

        BooleanOptionBuilder autoTune = builder.createBooleanOption(Identifier.parse(ID_AUTO_TUNE));
        autoTune.setName(Component.literal("Auto-Tune Capture"));
        autoTune.setTooltip(Component.literal("Stops captures from freezing or crashing the GPU. It measures the first frames and automatically lowers the capture resolution to stay under a safe time budget. Works for normal, HDR and Star Trails shots. Strongly recommended with heavy shaders at high multipliers."));
        autoTune.setDefaultValue(true);
        // The field behind this switch is autoStarTrailSettings, matching the ID constant,
        // although the label and tooltip cover every capture type.
        autoTune.setBinding(val -> HiResModClient.config.autoStarTrailSettings = val, () -> HiResModClient.config.autoStarTrailSettings);
        autoTune.setStorageHandler(() -> HiResModClient.config.save());
        autoTuneGroup.addOption(autoTune);

        IntegerOptionBuilder budget = builder.createIntegerOption(Identifier.parse("hires:star_trail_frame_budget_ms"));
        budget.setName(Component.literal("Frame Time Budget"));
        budget.setTooltip(Component.literal("Target time per frame the auto-tuner aims for. Lower is safer but lower resolution; higher keeps more resolution but risks a crash. The GPU watchdog usually trips near 2000 ms."));
        // From 500 to 1900 ms in steps of 50, default 1400; the upper bound stays under the 2000
        // ms figure the tooltip gives.
        budget.setRange(500, 1900, 50);
        budget.setDefaultValue(1400);
        budget.setBinding(val -> HiResModClient.config.starTrailFrameBudgetMs = val, () -> HiResModClient.config.starTrailFrameBudgetMs);
        budget.setStorageHandler(() -> HiResModClient.config.save());
        budget.setValueFormatter(val -> Component.literal(val + " ms"));
        // This slider and Auto-Lower Render Distance both read ID_AUTO_TUNE, so turning Auto-Tune
        // off greys out everything else in the group.
        budget.setEnabledProvider(state -> state.readBooleanOption(Identifier.parse(ID_AUTO_TUNE)), Identifier.parse(ID_AUTO_TUNE));
        autoTuneGroup.addOption(budget);

        // Gated by Auto-Tune, not by the Star Trails switch, even though its label and tooltip
        // speak of Star Trails captures.
        BooleanOptionBuilder lowerRd = builder.createBooleanOption(Identifier.parse("hires:auto_lower_render_distance"));
        lowerRd.setName(Component.literal("Auto-Lower Render Distance"));
        lowerRd.setTooltip(Component.literal("While capturing Star Trails, temporarily drop render distance to 16 chunks to ease GPU load (restored afterward). Turn off to keep full distance in the shot. Changing it briefly reloads chunks."));
        lowerRd.setDefaultValue(true);
        lowerRd.setBinding(val -> HiResModClient.config.autoLowerRenderDistance = val, () -> HiResModClient.config.autoLowerRenderDistance);
        lowerRd.setStorageHandler(() -> HiResModClient.config.save());
        lowerRd.setEnabledProvider(state -> state.readBooleanOption(Identifier.parse(ID_AUTO_TUNE)), Identifier.parse(ID_AUTO_TUNE));
        autoTuneGroup.addOption(lowerRd);

        OptionGroupBuilder captureGroup = builder.createOptionGroup();
        captureGroup.setName(groupTitle("Capture"));
        // Not gated by any option; defaults to true.
        BooleanOptionBuilder restoreTime = builder.createBooleanOption(Identifier.parse("hires:restore_world_time"));
        restoreTime.setName(Component.literal("Restore World Time"));
        restoreTime.setTooltip(Component.literal("Puts the world time back to normal after a Star Trails or time-based capture finishes."));
        restoreTime.setDefaultValue(true);
        restoreTime.setBinding(val -> HiResModClient.config.restoreWorldTime = val, () -> HiResModClient.config.restoreWorldTime);
        restoreTime.setStorageHandler(() -> HiResModClient.config.save());
        captureGroup.addOption(restoreTime);

        // The Auto-Tune group goes above the Capture group on this page.
        page.addOptionGroup(autoTuneGroup);
        page.addOptionGroup(captureGroup);
        return page;
    }
}

// Stand-in for Minecraft (not the real game): the client: a window, a loaded world, 20 ticks a second and a frame loop; standard input is its console.
package net.minecraft.client;

import com.mojang.blaze3d.opengl.GlCommandEncoder;
import com.mojang.blaze3d.opengl.GlDevice;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.caffeinemc.mods.sodium.client.gui.SodiumOptionsGUI;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.launch.Knot;
import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.uniforms.SystemTimeUniforms;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.attribute.EnvironmentAttributeProbe;
import net.minecraft.world.attribute.EnvironmentAttributes;

import org.lwjgl.glfw.GLFW;

public class Minecraft {
    private static final long TICK_NANOS = 50_000_000L;
    private static final long FRAME_NANOS = 1_000_000_000L / 60;
    private static Minecraft instance;

    public final File gameDirectory = new File(".");
    public final Options options;
    public final Font font = new Font();
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public ClientLevel level = new ClientLevel();
    public LocalPlayer player = new LocalPlayer(new ClientPacketListener());
    public Screen screen;
    private final Window window;
    private final GlCommandEncoder commandEncoder;
    private final SoundManager soundManager = new SoundManager();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Queue<String> console = new ConcurrentLinkedQueue<>();
    private boolean running = true;

    private Minecraft(int width, int height, int renderDistance) {
        instance = this;
        options = new Options(renderDistance);
        window = new Window(width, height);
        commandEncoder = new GlCommandEncoder(new GlDevice());
        gui = new Gui(this);
        gameRenderer = new GameRenderer(this, window.getWidth(), window.getHeight());
        GLFW.glfwSetKeyCallback(window.handle, (handle, key, scancode, action, mods) ->
                keyboardHandler.keyPress(handle, action, new KeyEvent(key, scancode, mods)));
    }

    /** Started by the launcher: --width, --height and --renderDistance choose the window and the view. */
    public static void main(String[] args) throws Exception {
        // Minecraft starts from net.minecraft.client.main.Main with an option parser. This stub
        // takes arguments as name and integer pairs, so a non-numeric value throws and an odd last
        // argument is dropped.
        Map<String, Integer> settings = new HashMap<>(Map.of("--width", 854, "--height", 480, "--renderDistance", 12));
        for (int i = 0; i + 1 < args.length; i += 2) {
            settings.put(args[i], Integer.parseInt(args[i + 1]));
        }
        new Minecraft(settings.get("--width"), settings.get("--height"), settings.get("--renderDistance")).run();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public void execute(Runnable task) {
        // Tasks always wait in the queue until the end of the next tick here. Minecraft runs a
        // task at once when it is called on its own thread outside another task, and otherwise
        // drains the queue every frame.
        tasks.add(task);
    }

    public void setScreenAndShow(Screen screen) {
        this.screen = screen;
        System.out.println("[SCREEN] " + screen.getClass().getSimpleName());
        screen.init();
    }

    private void run() throws Exception {
        for (ClientModInitializer initializer : Knot.entrypoints("client", ClientModInitializer.class)) {
            initializer.onInitializeClient();
        }
        SodiumOptionsGUI.registerConfigs();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) console.add(line.trim());
            } catch (IOException ignored) {
                // the console is gone; the window keeps running
            }
        }, "Console");
        reader.setDaemon(true);
        reader.start();

        long lastTick = System.nanoTime();
        while (running && !GLFW.glfwWindowShouldClose(window.handle)) {
            long frameStart = System.nanoTime();
            for (String line; (line = console.poll()) != null; ) handleConsole(line);
            while (frameStart - lastTick >= TICK_NANOS) {
                tick();
                lastTick += TICK_NANOS;
            }
            deltaTracker.partialTick = (float) (frameStart - lastTick) / TICK_NANOS;
            runFrame();
            long wait = FRAME_NANOS - (System.nanoTime() - frameStart);
            // Frames are capped at a fixed 60 a second here, unlike Minecraft, which takes its cap
            // from the frame rate limit option.
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        GLFW.glfwDestroyWindow(window.handle);
        GLFW.glfwTerminate();
    }

    private void tick() {
        if (level != null) level.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    private void runFrame() {
        gameRenderer.extract(deltaTracker, true);
        gameRenderer.render(deltaTracker, true);
        commandEncoder.presentTexture(gameRenderer.mainRenderTarget().getColorTextureView(), window.getWidth(), window.getHeight());
        SystemTimeUniforms.TIMER.beginFrame(System.nanoTime());
        GLFW.glfwSwapBuffers(window.handle);
        GLFW.glfwPollEvents();
    }

    private void handleConsole(String line) throws ReflectiveOperationException {
        String[] words = line.split(" ");
        if (line.startsWith("/") && player != null) {
            player.connection.sendCommand(line.substring(1));
        } else if (words[0].equals("key") && words.length == 2) {
            int key = InputConstants.getKey(words[1]);
            keyboardHandler.keyPress(window.handle, GLFW.GLFW_PRESS, new KeyEvent(key, 0, 0));
            keyboardHandler.keyPress(window.handle, GLFW.GLFW_RELEASE, new KeyEvent(key, 0, 0));
        } else if (words[0].equals("shaderpack") && words.length == 2) {
            IrisApi.getInstance().setShaderPackInUse(words[1].equals("on"));
        } else if (line.equals("leave")) {
            level = null;
            player = null;
        } else if (line.equals("status")) {
            System.out.println("[STATUS] window=" + window.getWidth() + "x" + window.getHeight()
                    + " target=" + gameRenderer.mainRenderTarget().width + "x" + gameRenderer.mainRenderTarget().height
                    + (level == null ? " level=none" : " dayTime=" + level.getLevelData().getDayTime()
                    + " starAngle=" + new EnvironmentAttributeProbe().getValue(EnvironmentAttributes.STAR_ANGLE, 0.0F))
                    + " frameTime=" + SystemTimeUniforms.TIMER.getFrameTimeCounter()
                    + " renderDistance=" + options.renderDistance().get() + " gamma=" + options.gamma().get()
                    + " hud=" + (gui.hud.isHidden() ? "hidden" : "shown")
                    + " fills=" + gui.extracted().fills.size() + " texts=" + gui.extracted().texts);
        } else if (line.equals("quit")) {
            running = false;
        } else if (!SodiumOptionsGUI.handle(line)) {
            System.out.println("[CONSOLE] Unknown input: " + line);
        }
    }
}

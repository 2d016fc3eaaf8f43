// Stand-in for Fabric Loader's launcher (not the real loader): reads fabric.mod.json, sets up Mixin, starts the stand-in game.
package net.fabricmc.loader.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Knot {
    static final KnotClassLoader LOADER = new KnotClassLoader();
    private static final Map<String, List<String>> ENTRYPOINTS = new HashMap<>();
    private static final List<String> MOD_IDS = new ArrayList<>();

    private Knot() {
    }

    public static void main(String[] args) throws Throwable {
        List<String> mixinConfigs = new ArrayList<>();
        Enumeration<URL> mods = Knot.class.getClassLoader().getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                MOD_IDS.add(mod.get("id").getAsString());
                if (mod.has("entrypoints")) {
                    for (Map.Entry<String, JsonElement> entry : mod.getAsJsonObject("entrypoints").entrySet()) {
                        for (JsonElement value : entry.getValue().getAsJsonArray()) {
                            // Only plain class-name strings work here, and getAsString throws on
                            // the object form with an adapter, which Fabric Loader accepts.
                            ENTRYPOINTS.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(value.getAsString());
                        }
                    }
                }
                if (mod.has("mixins")) {
                    // Object entries with a config and an environment, which Fabric Loader
                    // accepts, throw here.
                    mod.getAsJsonArray("mixins").forEach(config -> mixinConfigs.add(config.getAsString()));
                }
            }
        }

        System.setProperty("mixin.service", MixinServiceKnot.class.getName());
        MixinBootstrap.init();
        MixinExtrasBootstrap.init();
        mixinConfigs.forEach(Mixins::addConfiguration);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        Thread.currentThread().setContextClassLoader(LOADER);
        Class.forName("net.minecraft.client.Minecraft", true, LOADER)
                .getMethod("main", String[].class).invoke(null, (Object) args);
        System.exit(0);
    }

    /** Instantiates every entrypoint registered under the key, as Fabric Loader's getEntrypoints does. */
    public static <T> List<T> entrypoints(String key, Class<T> type) throws ReflectiveOperationException {
        List<T> result = new ArrayList<>();
        for (String name : ENTRYPOINTS.getOrDefault(key, List.of())) {
            // Only a no-argument constructor is used here, so the Class::member form that Fabric
            // Loader allows fails.
            result.add(type.cast(Class.forName(name, true, LOADER).getDeclaredConstructor().newInstance()));
        }
        return result;
    }

    public static List<String> modIds() {
        return MOD_IDS;
    }
}

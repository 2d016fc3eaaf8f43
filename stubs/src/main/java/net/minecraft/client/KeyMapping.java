// Stand-in for Minecraft (not the real game): a key binding that counts its clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final int key;
    private final Category category;
    private int clickCount;

    /**
     * Unlike Minecraft, which binds type and code together, this stub drops the type, so equal
     * mouse and keyboard codes click alike.
     */
    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
        ALL.add(this);
    }

    public static void click(int key) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key == key) mapping.clickCount++;
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public String getName() {
        return name;
    }

    public int getKey() {
        return key;
    }

    public Category getCategory() {
        return category;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}

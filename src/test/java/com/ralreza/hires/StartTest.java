/*
 * Launching with no config creates config/hires.json that matches a default HiResConfig serialised
 * by Gson, and stderr shows no mixin messages or exceptions.
 */
package com.ralreza.hires;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.ralreza.hires.config.HiResConfig;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void startCreatesTheDefaultConfigAndAppliesTheMixins() throws Exception {
        try (GameClient client = new GameClient(null)) {
            // Comparing JSON trees instead of text means formatting differences do not matter.
            assertEquals(new Gson().toJsonTree(new HiResConfig()),
                    JsonParser.parseString(Files.readString(client.dir.resolve("config/hires.json"))));
            // Any line tagged "[mixin/" in stderr fails the test.
            assertFalse(client.stderr().contains("[mixin/"), client.stderr());
            assertFalse(client.stderr().contains("Exception"), client.stderr());
        }
    }
}

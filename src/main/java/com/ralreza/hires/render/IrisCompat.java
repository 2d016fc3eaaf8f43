/*
 * Asks the Iris shader API whether a shader pack is active, answering false if that call throws.
 */
package com.ralreza.hires.render;

import net.irisshaders.iris.api.v0.IrisApi;

public class IrisCompat {
    public static boolean isShaderPackInUse() {
        try {
            return IrisApi.getInstance().isShaderPackInUse();
        } catch (Throwable t) {
            return false;
        }
    }
}

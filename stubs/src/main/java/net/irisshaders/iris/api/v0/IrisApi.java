// Stand-in for Iris's API (not the real Iris): no shader pack is in use unless a test's own call says so.
package net.irisshaders.iris.api.v0;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();
    private volatile boolean shaderPackInUse;

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return shaderPackInUse;
    }

    /**
     * Exists only here; Iris's API has no such setter.
     */
    public void setShaderPackInUse(boolean inUse) {
        shaderPackInUse = inUse;
    }
}

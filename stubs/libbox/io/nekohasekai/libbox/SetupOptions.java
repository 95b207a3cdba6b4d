// Stand-in for the sing-box core's Java binding (Go and native code, not served): see stubs/libbox/Libbox.java.
package io.nekohasekai.libbox;

public final class SetupOptions {
    String basePath, workingPath, tempPath;
    boolean fixAndroidStack;

    public void setBasePath(String v) { basePath = v; }
    public void setWorkingPath(String v) { workingPath = v; }
    public void setTempPath(String v) { tempPath = v; }
    public void setFixAndroidStack(boolean v) { fixAndroidStack = v; }
}

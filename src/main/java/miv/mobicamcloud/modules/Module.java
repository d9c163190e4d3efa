/*
 * Contract for a named component that ModuleManager opens and later closes.
 */
package miv.mobicamcloud.modules;

public interface Module {
    String getName();
    boolean open(ModuleManager manager) throws InterruptedException;
    void close();
}

// Stand-in for Minecraft 1.20.1's net.minecraft.world.tick.WorldTickScheduler (class_6757), host stand-in: scheduled ticks are not run here.
package net.minecraft;

public class class_6757<T> {
    public void method_39363(class_6760<T> tick) {} // scheduleTick
}

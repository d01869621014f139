// Stand-in for Minecraft 1.20.1's net.minecraft.entity.Entity (class_1297), host stand-in: only the members Threadcore calls.
// uuid, id, type, world, position, removal reason and change listener (implements EntityChangeListenerAccessor, as Mixin adds
// at run time); tick() counts its ticks and notes the ticking thread. The bounding box is a fixed 0.6 x 1.8 x 0.6 here.
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.callevia.core.mixin.audit.EntityChangeListenerAccessor;

public class class_1297 implements class_5568, EntityChangeListenerAccessor {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final class_1299<?> type;
    private final class_1937 world;
    private final int id = NEXT_ID.incrementAndGet();
    private final UUID uuid = UUID.randomUUID();
    private volatile double x, y, z;
    private volatile class_5529 removalReason;
    volatile class_5569 changeListener;
    private volatile int ticks;
    private volatile String lastTickThread;

    public class_1297(class_1299<?> type, class_1937 world) { this.type = type; this.world = world; }

    public UUID method_5667() { return uuid; }             // getUuid
    public int method_5628() { return id; }                // getId
    public class_1299<?> method_5864() { return type; }    // getType
    public class_1937 method_37908() { return world; }     // getWorld

    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    public class_2338 method_24515() { return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); } // getBlockPos
    public class_1923 method_31476() { return new class_1923(method_24515()); } // getChunkPos
    public class_238 method_5829() { return new class_238(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3); } // getBoundingBox

    /** setPosition */
    public void method_5814(double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
    }
    public void method_5725(class_2338 pos, float yaw, float pitch) { // refreshPositionAndAngles
        method_5814(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5);
    }
    public void method_29495(class_243 pos) { method_5814(pos.field_1352, pos.field_1351, pos.field_1350); } // refreshPositionAfterTeleport

    public double method_5649(double ox, double oy, double oz) { // squaredDistanceTo
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }
    public double method_5858(class_1297 other) { return method_5649(other.x, other.y, other.z); }

    public boolean method_31481() { return removalReason != null; }  // isRemoved
    public class_5529 method_35049() { return removalReason; }        // getRemovalReason
    public void method_31745(class_5529 reason) {                    // setRemoved
        if (removalReason == null) removalReason = reason;
        class_5569 listener = changeListener;
        if (listener != null) listener.method_31750(reason);
    }
    public void method_31472() { method_31745(class_5529.field_26999); } // discard

    @Override public class_5569 threadcore$changeListener() { return changeListener; }

    /** tick */
    public void method_5773() { ticks++; lastTickThread = Thread.currentThread().getName(); }
    /** Host side: ticks run so far, and the name of the thread that ran the last one (null before any). */
    public int tickCount() { return ticks; }
    public String lastTickThread() { return lastTickThread; }

    public boolean method_5817() { return false; }
    public void method_5982() {}                                      // checkDespawn
    public class_1297 method_5854() { return null; }                  // getVehicle: no riding here
    public boolean method_5626(class_1297 passenger) { return false; } // hasPassenger
    public void method_5848() {}                                      // stopRiding
    public boolean method_5643(class_1282 source, float amount) { return false; } // damage
    public void method_5762(double dx, double dy, double dz) {}       // addVelocity

    /** Entity.RemovalReason */
    public enum class_5529 {
        field_26998, // KILLED
        field_26999, // DISCARDED
        field_27000, // UNLOADED_TO_CHUNK
        field_27001, // UNLOADED_WITH_PLAYER
        field_27002  // CHANGED_DIMENSION
    }
}

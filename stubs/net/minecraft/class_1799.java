// Stand-in for Minecraft 1.20.1's net.minecraft.item.ItemStack (class_1799), host stand-in: an item and a count.
package net.minecraft;

public class class_1799 {
    public static final class_1799 field_8037 = new class_1799(null, 0); // EMPTY

    private final class_1792 item;
    private int count;

    public class_1799(class_1792 item, int count) { this.item = item; this.count = count; }

    public class_1792 method_7909() { return item; }                         // getItem
    public int method_7947() { return method_7960() ? 0 : count; }           // getCount
    public void method_7939(int count) { if (this != field_8037) this.count = count; } // setCount
    public boolean method_7960() { return item == null || count <= 0; }      // isEmpty
    public boolean method_31574(class_1792 item) { return this.item == item; } // isOf
}

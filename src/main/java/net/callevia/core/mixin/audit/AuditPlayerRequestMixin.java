/*
 * Wraps ten packet-handling methods of the mixed-in class in pairs of hooks, each pair tagging
 * that handler's work with one fixed "player:..." cause string. The HEAD hook of every pair goes
 * through threadcore$enter, which enters the cause on InventoryWatch only when Audit.server() is
 * non-null and reports being on its own thread. The RETURN hook calls InventoryWatch.exit() with
 * no check, so the two calls bracket exactly one server-thread run of the handler.
 */
package net.callevia.core.mixin.audit;

import net.minecraft.class_2811;
import net.minecraft.class_2813;
import net.minecraft.class_2824;
import net.minecraft.class_2838;
import net.minecraft.class_2840;
import net.minecraft.class_2846;
import net.minecraft.class_2855;
import net.minecraft.class_2873;
import net.minecraft.class_2885;
import net.minecraft.class_2886;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;
import net.callevia.core.audit.Audit;
import net.callevia.core.audit.InventoryWatch;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Names a player's actions while the server handles their packets, so forensic
 * reports say "the player did this" instead of just "the server changed
 * things". Each handler enters a cause at its start and exits it on return. A packet first
 * arrives on the network thread, where the handler throws to reschedule itself before it
 * returns, so the cause is entered only on the server thread, where the handler runs through.
 */
@Mixin(class_3244.class)
public abstract class AuditPlayerRequestMixin {

    /**
     * Shared guard for all ten HEAD hooks, so the thread test lives in one place and each hook
     * only supplies its cause string.
     */
    private static void threadcore$enter(String cause) {
        MinecraftServer server = Audit.server();
        // Both checks are needed: a null server skips the enter instead of throwing inside a
        // network handler, and method_18854() is the same server-thread test the item-drain hook
        // uses.
        if (server != null && server.method_18854()) InventoryWatch.enter(cause);
    }

    /**
     * Each handler gets a HEAD and RETURN hook with matching packet parameter types, since Mixin
     * requires the injected method's arguments to match the target's before the CallbackInfo.
     */
    @Inject(method = "onClickSlot", at = @At("HEAD"))
    private void threadcore$inClickSlot(class_2813 packet, CallbackInfo ci) { threadcore$enter("player:click-slot"); }

    /**
     * RETURN hooks run before each normal return of the handler but not when it throws, which is
     * what keeps the network-thread pass from calling exit.
     */
    @Inject(method = "onClickSlot", at = @At("RETURN"))
    private void threadcore$outClickSlot(class_2813 packet, CallbackInfo ci) { InventoryWatch.exit(); }

    @Inject(method = "onCraftRequest", at = @At("HEAD"))
    private void threadcore$inCraft(class_2840 packet, CallbackInfo ci) { threadcore$enter("player:recipe-book"); }

    @Inject(method = "onCraftRequest", at = @At("RETURN"))
    private void threadcore$outCraft(class_2840 packet, CallbackInfo ci) { InventoryWatch.exit(); }

    @Inject(method = "onPlayerAction", at = @At("HEAD"))
    private void threadcore$inAction(class_2846 packet, CallbackInfo ci) { threadcore$enter("player:action"); }

    @Inject(method = "onPlayerAction", at = @At("RETURN"))
    private void threadcore$outAction(class_2846 packet, CallbackInfo ci) { InventoryWatch.exit(); }

    @Inject(method = "onPlayerInteractBlock", at = @At("HEAD"))
    private void threadcore$inUseBlock(class_2885 packet, CallbackInfo ci) { threadcore$enter("player:use-on-block"); }

    @Inject(method = "onPlayerInteractBlock", at = @At("RETURN"))
    private void threadcore$outUseBlock(class_2885 packet, CallbackInfo ci) { InventoryWatch.exit(); }

    @Inject(method = "onPlayerInteractItem", at = @At("HEAD"))
    private void threadcore$inUseItem(class_2886 packet, CallbackInfo ci) { threadcore$enter("player:use-item"); }

    @Inject(method = "onPlayerInteractItem", at = @At("RETURN"))
    private void threadcore$outUseItem(class_2886 packet, CallbackInfo ci) { InventoryWatch.exit(); }

    @Inject(method = "onPlayerInteractEntity", at = @At("HEAD"))
    private void threadcore$inUseEntity(class_2824 packet, CallbackInfo ci) { threadcore$enter("player:use-on-entity"); }

    @Inject(method = "onPlayerInteractEntity", at = @At("RETURN"))
    private void threadcore$outUseEntity(class_2824 packet, CallbackInfo ci) { InventoryWatch.exit(); }

    /**
     * Creative inventory actions get their own cause string, so reports can tell them apart from
     * click-slot changes.
     */
    @Inject(method = "onCreativeInventoryAction", at = @At("HEAD"))
    private void threadcore$inCreative(class_2873 packet, CallbackInfo ci) { threadcore$enter("player:creative"); }

    @Inject(method = "onCreativeInventoryAction", at = @At("RETURN"))
    private void threadcore$outCreative(class_2873 packet, CallbackInfo ci) { InventoryWatch.exit(); }

    @Inject(method = "onButtonClick", at = @At("HEAD"))
    private void threadcore$inButton(class_2811 packet, CallbackInfo ci) { threadcore$enter("player:screen-button"); }

    @Inject(method = "onButtonClick", at = @At("RETURN"))
    private void threadcore$outButton(class_2811 packet, CallbackInfo ci) { InventoryWatch.exit(); }

    @Inject(method = "onRenameItem", at = @At("HEAD"))
    private void threadcore$inRename(class_2855 packet, CallbackInfo ci) { threadcore$enter("player:anvil-rename"); }

    @Inject(method = "onRenameItem", at = @At("RETURN"))
    private void threadcore$outRename(class_2855 packet, CallbackInfo ci) { InventoryWatch.exit(); }

    @Inject(method = "onPickFromInventory", at = @At("HEAD"))
    private void threadcore$inPick(class_2838 packet, CallbackInfo ci) { threadcore$enter("player:pick-block"); }

    /**
     * Last exit of the set; a handler added to this mixin needs both halves, or causes entered at
     * HEAD stay open.
     */
    @Inject(method = "onPickFromInventory", at = @At("RETURN"))
    private void threadcore$outPick(class_2838 packet, CallbackInfo ci) { InventoryWatch.exit(); }
}

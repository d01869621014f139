package net.callevia.core.compat.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.class_1542;
import net.callevia.core.audit.Audit;
import net.callevia.core.audit.ConservationLedger;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Audits Sophisticated Backpacks' magnet-upgrade pickups.
 *
 * <p>The target is {@code @Pseudo} so an absent class means "not installed", never a crash, and
 * the method is wrapped rather than replaced.
 */
@Pseudo
@Mixin(targets = "net.p3pp3rf1y.sophisticatedcore.upgrades.magnet.MagnetUpgradeWrapper",
	   remap   = false)
public abstract class SophisticatedMagnetAuditMixin {

	/**
	 * Records the insertion in the item conservation ledger when auditing is enabled and the item
	 * is on the server side; otherwise the original runs untouched.
	 */
	@WrapMethod(method = "tryToInsertItem")
	private boolean threadcore$auditMagnet(class_1542 item, Operation<Boolean> original) {
		if (!Audit.ENABLED || item.method_37908().field_9236) return original.call(item);
		return ConservationLedger.ITEMS.around(item, null, "backpack-magnet",
			() -> original.call(item));
	}
}

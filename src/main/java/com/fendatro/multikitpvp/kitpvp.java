/*
 * Turns a Bukkit server into a kit-based PvP mode, with one class acting as both the plugin and
 * its own event listener. Joining and respawning hand out a named chest and torch. Right-clicking
 * the chest opens a nine-slot menu, and a click in that menu, recognised by its title, replaces
 * the inventory with one of five kits. The Healer kit carries a paper that restores health when
 * right-clicked. Hunger, dropping and picking up items are blocked, and a kill posts a death
 * message and runs a console command naming the killer.
 */
package com.fendatro.multikitpvp;

import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

@SuppressWarnings({ "null", "deprecation", "unused" })
public class kitpvp extends JavaPlugin implements Listener {

	@Override
	public void onEnable() {

		PluginDescriptionFile pdfFile = this.getDescription();
		Logger logger = this.getLogger();
		logger.info(pdfFile.getName() + " has been enabled (V." + pdfFile.getVersion() + ")");

		// The plugin registers itself as the listener; without this call none of the @EventHandler
		// methods below would ever run.
		getServer().getPluginManager().registerEvents(this, this);

	}

	@Override
	public void onDisable() {

		PluginDescriptionFile pdfFile = this.getDescription();
		Logger logger = this.getLogger();
		logger.info(pdfFile.getName() + " has been disabled (V." + pdfFile.getVersion() + ")");

	}

	@EventHandler
	public void onPlayerInteract(PlayerInteractEvent e) {

		Player p = e.getPlayer();
		ItemStack item = p.getItemInHand();

		if (e.getAction() == Action.RIGHT_CLICK_AIR || e.getAction() == Action.RIGHT_CLICK_BLOCK)
			if (item.getType() == Material.CHEST) {

				// Cancelled so that the chest is not placed when a block is clicked.
				e.setCancelled(true);

				// A null holder and size 9 give a single chest row; the title string is the only
				// thing onClick uses to recognise this menu, so both strings must stay identical.
				Inventory inv = Bukkit.createInventory(null, 9, "Kit Selector");

				ItemStack pvpItem = nameItem(Material.DIAMOND_SWORD, ChatColor.AQUA + "PvP"),
						archerItem = nameItem(Material.BOW, ChatColor.AQUA + "Archer"),
						ninjaItem = nameItem(Material.NETHER_STAR, ChatColor.AQUA + "Ninja"),
						healerItem = nameItem(Material.GOLDEN_APPLE, ChatColor.AQUA + "Healer"),
						tankItem = nameItem(Material.DIAMOND_CHESTPLATE, ChatColor.AQUA + "Tank");

				inv.setItem(0, pvpItem);
				inv.setItem(1, archerItem);
				inv.setItem(2, ninjaItem);
				inv.setItem(3, healerItem);
				inv.setItem(4, tankItem);

				p.openInventory(inv);

			}

		if (e.getAction() == Action.RIGHT_CLICK_AIR || e.getAction() == Action.RIGHT_CLICK_BLOCK)
			if (item.getType() == Material.TORCH) {
				// Cancelled so that the torch is not placed either.
				e.setCancelled(true);
				p.sendMessage(ChatColor.AQUA + "This server is using the" + ChatColor.GREEN + " MultiKitPvP"
						+ ChatColor.AQUA + " plugin created by" + ChatColor.GREEN + " Vornak");
			}

		PlayerInventory playerInventory = p.getInventory();

		if (e.getAction() == Action.RIGHT_CLICK_AIR || e.getAction() == Action.RIGHT_CLICK_BLOCK)
			if (item.getType() == Material.PAPER) {
				// This stack is built only as a match for removeItem, which takes away one item
				// equal to it, display name included; the heal below runs for any held paper
				// whether or not one was removed.
				ItemStack heal = nameItem(Material.PAPER, ChatColor.AQUA + "Heal Scroll");

				playerInventory.removeItem(heal);
				p.setHealth(20.0D);

				p.sendMessage(ChatColor.GREEN + "You have been healed!");

			}

	}

	// Writes the display name onto the given stack and returns that same stack; getItemMeta hands
	// back a copy, so setItemMeta is what makes the name take effect.
	private ItemStack nameItem(ItemStack item, String name) {

		ItemMeta meta = item.getItemMeta();
		meta.setDisplayName(name);
		item.setItemMeta(meta);

		return item;

	}

	// Convenience overload that names a fresh single item of the given material.
	private ItemStack nameItem(Material item, String name) {
		return nameItem(new ItemStack(item), name);
	}

	@EventHandler
	public void onClick(InventoryClickEvent e) {

		Player p = (Player) e.getWhoClicked();
		PlayerInventory playerInventory = p.getInventory();

		if (e.getInventory().getTitle().equals("Kit Selector")) {

			// No click in the selector moves an item, in it or in the player's own inventory.
			e.setCancelled(true);

			// Slot numbers here must match the setItem positions in onPlayerInteract: 0 PvP, 1
			// Archer, 2 Ninja, 3 Healer, 4 Tank. Raw slots count the selector first, so the
			// player's own inventory below it (raw slot 9 and up) gives no kit.
			if (e.getRawSlot() == 0) {

				// Clearing first means a second pick replaces the current kit instead of adding to
				// it.
				playerInventory.clear();

				ItemStack dSword = new ItemStack(Material.DIAMOND_SWORD), rod = new ItemStack(Material.FISHING_ROD),
						bow = new ItemStack(Material.BOW), iHelmet = new ItemStack(Material.IRON_HELMET),
						iChest = new ItemStack(Material.IRON_CHESTPLATE),
						iLegs = new ItemStack(Material.IRON_LEGGINGS), iBoots = new ItemStack(Material.IRON_BOOTS),
						arrow = new ItemStack(Material.ARROW, 15);

				dSword.addEnchantment(Enchantment.DAMAGE_ALL, 1);
				// addUnsafeEnchantment is required because level 10 is above Unbreaking's normal
				// maximum, where addEnchantment would throw.
				rod.addUnsafeEnchantment(Enchantment.DURABILITY, 10);

				playerInventory.addItem(dSword, rod, bow, arrow);
				playerInventory.setHelmet(iHelmet);
				playerInventory.setChestplate(iChest);
				playerInventory.setLeggings(iLegs);
				playerInventory.setBoots(iBoots);

				p.sendMessage(ChatColor.AQUA + "You selected the PvP kit!");
			}

			// Runs for every click in the selector, so a click on an empty slot or on the player's
			// own inventory closes the menu without giving a kit.
			e.getWhoClicked().closeInventory();
		}

		// Each kit repeats the title test on its own; a click has one raw slot, so at most one of
		// the five branches hands out a kit.
		if (e.getInventory().getTitle().equals("Kit Selector")) {

			if (e.getRawSlot() == 1) {

				playerInventory.clear();

				ItemStack sSword = new ItemStack(Material.STONE_SWORD), rod = new ItemStack(Material.FISHING_ROD),
						bow = new ItemStack(Material.BOW), iHelmet = new ItemStack(Material.IRON_HELMET),
						iChest = new ItemStack(Material.IRON_CHESTPLATE),
						iLegs = new ItemStack(Material.IRON_LEGGINGS), iBoots = new ItemStack(Material.IRON_BOOTS),
						arrow = new ItemStack(Material.ARROW, 1);

				rod.addUnsafeEnchantment(Enchantment.DURABILITY, 10);
				bow.addEnchantment(Enchantment.ARROW_DAMAGE, 3);
				bow.addEnchantment(Enchantment.ARROW_KNOCKBACK, 1);
				// Infinity still needs one arrow in the inventory to shoot, which is why this kit
				// gets a stack of only 1.
				bow.addEnchantment(Enchantment.ARROW_INFINITE, 1);

				playerInventory.addItem(sSword, rod, bow, arrow);
				playerInventory.setHelmet(iHelmet);
				playerInventory.setChestplate(iChest);
				playerInventory.setLeggings(iLegs);
				playerInventory.setBoots(iBoots);

				p.sendMessage(ChatColor.AQUA + "You selected the Archer kit!");

			}

			e.getWhoClicked().closeInventory();
		}

		if (e.getInventory().getTitle().equals("Kit Selector")) {

			if (e.getRawSlot() == 2) {

				playerInventory.clear();

				ItemStack dSword = new ItemStack(Material.DIAMOND_SWORD), rod = new ItemStack(Material.FISHING_ROD),
						iHelmet = new ItemStack(Material.IRON_HELMET), gChest = new ItemStack(Material.GOLD_CHESTPLATE),
						iLegs = new ItemStack(Material.IRON_LEGGINGS), gBoots = new ItemStack(Material.GOLD_BOOTS);

				rod.addUnsafeEnchantment(Enchantment.DURABILITY, 10);

				// Duration is in ticks, so 999999999 outlasts any normal session; amplifiers count
				// from zero, so 1 gives Speed II.
				p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 999999999, 1));

				playerInventory.addItem(dSword, rod);
				playerInventory.setHelmet(iHelmet);
				playerInventory.setChestplate(gChest);
				playerInventory.setLeggings(iLegs);
				playerInventory.setBoots(gBoots);

				p.sendMessage(ChatColor.AQUA + "You selected the Ninja kit!");

			}

			e.getWhoClicked().closeInventory();
		}

		if (e.getInventory().getTitle().equals("Kit Selector")) {

			if (e.getRawSlot() == 3) {

				playerInventory.clear();

				ItemStack iSword = new ItemStack(Material.IRON_SWORD), rod = new ItemStack(Material.FISHING_ROD),
						bow = new ItemStack(Material.BOW), gHelmet = new ItemStack(Material.GOLD_HELMET),
						gChest = new ItemStack(Material.GOLD_CHESTPLATE),
						gLegs = new ItemStack(Material.GOLD_LEGGINGS), gBoots = new ItemStack(Material.GOLD_BOOTS),
						arrow = new ItemStack(Material.ARROW, 15);

				ItemStack heal = nameItem(Material.PAPER, ChatColor.AQUA + "Heal Scroll");

				rod.addUnsafeEnchantment(Enchantment.DURABILITY, 10);

				playerInventory.addItem(iSword, rod, bow, arrow);
				// Slot 8 is the last hotbar slot, where the Heal Scroll used by onPlayerInteract
				// is placed.
				playerInventory.setItem(8, heal);
				playerInventory.setHelmet(gHelmet);
				playerInventory.setChestplate(gChest);
				playerInventory.setLeggings(gLegs);
				playerInventory.setBoots(gBoots);

				p.sendMessage(ChatColor.AQUA + "You selected the Healer kit!");
			}

			e.getWhoClicked().closeInventory();
		}

		if (e.getInventory().getTitle().equals("Kit Selector")) {

			if (e.getRawSlot() == 4) {

				playerInventory.clear();

				ItemStack dSword = new ItemStack(Material.DIAMOND_SWORD), dHelmet = new ItemStack(Material.DIAMOND_HELMET),
						dChest = new ItemStack(Material.DIAMOND_CHESTPLATE),
						dLegs = new ItemStack(Material.DIAMOND_LEGGINGS),
						dBoots = new ItemStack(Material.DIAMOND_BOOTS);

				playerInventory.addItem(dSword);
				playerInventory.setHelmet(dHelmet);
				playerInventory.setChestplate(dChest);
				playerInventory.setLeggings(dLegs);
				playerInventory.setBoots(dBoots);

				p.sendMessage(ChatColor.AQUA + "You selected the Tank kit!");

				// Amplifier 3 gives Slowness IV, with the same near-endless duration as the Ninja
				// speed effect.
				p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 999999999, 3));
			}

			e.getWhoClicked().closeInventory();
		}
	}

	@EventHandler
	public void onJoin(PlayerJoinEvent e) {

		Player p = e.getPlayer();
		PlayerInventory playerInventory = p.getInventory();

		playerInventory.clear();

		// The armour slots are emptied one by one so that no worn item survives the join reset.
		p.getInventory().setHelmet(new ItemStack(Material.AIR));
		p.getInventory().setChestplate(new ItemStack(Material.AIR));
		p.getInventory().setLeggings(new ItemStack(Material.AIR));
		p.getInventory().setBoots(new ItemStack(Material.AIR));

		ItemStack kitChest = nameItem(Material.CHEST, ChatColor.GREEN + "Kit Selector");
		ItemStack infoTorch = nameItem(Material.TORCH, ChatColor.GOLD + "Plugin Info");

		// Slot 4 is the middle of the hotbar and slot 8 the last; onRespawn places the same two
		// items in the same slots.
		playerInventory.setItem(4, kitChest);
		playerInventory.setItem(8, infoTorch);

		// A health scale of 20 makes the client show health as ten hearts whatever the maximum
		// health is.
		p.setHealthScale(20.0D);

		// Removing every active effect ends any Speed or Slowness left from a Ninja or Tank kit.
		for (PotionEffect effect : p.getActivePotionEffects()) {
			p.removePotionEffect(effect.getType());
		}

		// Uses the player's own maximum rather than a fixed value, unlike the Heal Scroll.
		p.setHealth(p.getMaxHealth());
		p.setFoodLevel(20);

	}

	@EventHandler
	public void onHungerDeplete(FoodLevelChangeEvent e) {

		// Cancelling keeps the food level from changing; setting 20 as well fixes the value
		// carried by the event.
		e.setCancelled(true);
		e.setFoodLevel(20);

	}

	@EventHandler
	public void onDeath(PlayerDeathEvent e) {
		Player p = e.getEntity();

		// No reward when the death was not caused by another player
		if (p.getKiller() == null)
			return;

		e.setDeathMessage(ChatColor.GREEN.toString() + ChatColor.BOLD + p.getKiller().getName() + ChatColor.AQUA
				+ " received " + ChatColor.GOLD + "10$" + ChatColor.AQUA + " for killing " + ChatColor.GREEN.toString()
				+ ChatColor.BOLD + p.getName());

		// Sent as the console sender, so the command runs with console permissions; the killer's
		// name and the amount 10 match the 10$ shown in the death message.
		this.getServer().dispatchCommand(this.getServer().getConsoleSender(),
				"eco give " + p.getKiller().getName() + " 10 ");

	}

	@EventHandler
	public void onRespawn(PlayerRespawnEvent e) {

		Player player = e.getPlayer();
		PlayerInventory playerInventory = player.getInventory();

		// Only the inventory is cleared and the two items restored; armour slots, health and
		// potion effects are not reset here, unlike onJoin.
		playerInventory.clear();

		ItemStack kitChest = nameItem(Material.CHEST, ChatColor.GREEN + "Kit Selector");
		ItemStack infoTorch = nameItem(Material.TORCH, ChatColor.GOLD + "Plugin Info");

		playerInventory.setItem(4, kitChest);
		playerInventory.setItem(8, infoTorch);

	}

	@EventHandler
	public void onDropItem(PlayerDropItemEvent e) {

		Player p = e.getPlayer();

		// Every drop is refused, kit items and the selector chest included, and the item stays
		// with the player.
		e.setCancelled(true);
		p.sendMessage(ChatColor.RED + "You can't drop items!");

	}

	@EventHandler
	public void onItemPickup(PlayerPickupItemEvent e) {

		// Every pickup is refused, so items lying on the ground are never collected.
		e.setCancelled(true);

	}

}

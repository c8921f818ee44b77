/*
 * Runs the plug-in's listener against Bukkit events and checks what it does to players. Each test
 * enables a fresh plug-in through onEnable. It builds players whose inventories are real but whose
 * other calls are only recorded. It fires events through the shared plugin manager with call(). It
 * then reads the inventories back as text through describe() and verifies the recorded calls on
 * the player, server and logger. startServer must run once before any enable, because
 * Bukkit.setServer and the item registries are global state that every test shares.
 */
package com.fendatro.multikitpvp;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Logger;

import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_8_R3.inventory.*;
import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.*;
import org.bukkit.event.inventory.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.potion.*;
import org.junit.*;
import org.mockito.ArgumentCaptor;

import net.minecraft.server.v1_8_R3.DispenserRegistry;
import net.minecraft.server.v1_8_R3.EntityHuman;
import net.minecraft.server.v1_8_R3.PlayerInventory;

// Runs the plug-in as the server joins it: onEnable registers the listener with a real
// SimplePluginManager, whose callEvent hands each event to the handlers. Items, enchantments and
// inventories are the host's own; only the server and the players are test doubles.
public class kitpvpTest {

	/**
	 * Shared by all tests; enable clears its recorded calls, so verify(server, ...) sees only the
	 * current test's dispatchCommand calls.
	 */
	private static final Server server = mock(Server.class);
	private static final ConsoleCommandSender console = mock(ConsoleCommandSender.class);
	/**
	 * One per test instance, so each verify(logger).info sees only the messages of the plug-in
	 * enabled for that test.
	 */
	private final Logger logger = mock(Logger.class);
	private kitpvp plugin;

	@BeforeClass
	public static void startServer() {
		// As CraftServer does: the game's items, enchantments and potion effects are registered.
		DispenserRegistry.c();
		net.minecraft.server.v1_8_R3.Enchantment.DAMAGE_ALL.getClass();
		net.minecraft.server.v1_8_R3.MobEffectList.BLINDNESS.getClass();
		when(server.getLogger()).thenReturn(Logger.getLogger("server"));
		when(server.getItemFactory()).thenReturn(CraftItemFactory.instance());
		// Only a call with a null holder is answered with a real custom inventory, so the selector
		// the plug-in builds has real slots, title and size; any other call returns Mockito's
		// default null.
		when(server.createInventory(isNull(), anyInt(), anyString()))
				.thenAnswer(a -> new CraftInventoryCustom(null, a.<Integer>getArgument(1), a.<String>getArgument(2)));
		// Created once, so every plug-in enabled in the run registers into this same manager; its
		// real callEvent dispatches to the registered handlers.
		when(server.getPluginManager()).thenReturn(new SimplePluginManager(server, new SimpleCommandMap(server)));
		when(server.getConsoleSender()).thenReturn(console);
		Bukkit.setServer(server);
	}

	@Before
	public void enable() throws Exception {
		// Drops the listeners of earlier tests; without this each older plug-in would also handle
		// every event, doubling its effects, and index 0 in the first test could name an older
		// plug-in.
		HandlerList.unregisterAll();
		clearInvocations(server);
		// The plug-in's own methods run for real, while the getters it would otherwise get from a
		// loader are stubbed below with doReturn, which does not call the real getter while
		// stubbing.
		plugin = mock(kitpvp.class, CALLS_REAL_METHODS);
		doReturn(server).when(plugin).getServer();
		doReturn(true).when(plugin).isEnabled();
		doReturn(logger).when(plugin).getLogger();
		doReturn(new JavaPluginLoader(server)).when(plugin).getPluginLoader();
		// Reads plugin.yml from the test classpath, so the first test checks that its main entry
		// names this class.
		doReturn(new PluginDescriptionFile(getClass().getResourceAsStream("/plugin.yml"))).when(plugin).getDescription();
		plugin.onEnable();
	}

	// Bukkit 1.8 has an int and a double getMaxHealth(), which Mockito takes for one method; a
	// player class that declares the double one alone lets it answer the call the plug-in makes.
	private static abstract class TwinlessPlayer extends CraftPlayer {
		TwinlessPlayer() { super(null, null); }
		public abstract double getMaxHealth();
	}

	// A player with a real inventory.
	private static CraftPlayer player(String name, Player killer) {
		CraftInventoryPlayer inventory = new CraftInventoryPlayer(new PlayerInventory(mock(EntityHuman.class)));
		// Dispatches on the method name: name, killer, inventory and max health are fixed, and
		// every other call gets Mockito's default (null, 0, false), so calls like setHealth are
		// only recorded for verify. getItemInHand reads the real inventory's held slot, which
		// defaults to hotbar slot 0, so holding puts its item there.
		return mock(TwinlessPlayer.class, a -> {
			switch (a.getMethod().getName()) {
			case "getName": return name;
			case "getKiller": return killer;
			case "getInventory": return inventory;
			case "getItemInHand": return inventory.getItemInHand();
			case "getMaxHealth": return 20.0D;
			default: return RETURNS_DEFAULTS.answer(a);
			}
		});
	}

	private static CraftPlayer holding(Material type) {
		CraftPlayer p = player("tester", null);
		p.getInventory().setItem(0, new ItemStack(type));
		return p;
	}

	/**
	 * A non-null clicked block for RIGHT_CLICK_BLOCK events.
	 */
	private static final org.bukkit.block.Block block = mock(org.bukkit.block.Block.class);

	/**
	 * Returns the same event after all handlers ran, so a test can read its cancelled flag and any
	 * fields the handlers changed.
	 */
	private static <T extends Event> T call(T event) {
		server.getPluginManager().callEvent(event);
		return event;
	}

	private static Inventory openSelector(CraftPlayer p) {
		// A cancelled right-click means the held chest is not placed; verify then requires exactly
		// one openInventory call, whose argument is captured as the selector.
		assertTrue("the chest is not placed", call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, null, block, null)).isCancelled());
		ArgumentCaptor<Inventory> opened = ArgumentCaptor.forClass(Inventory.class);
		verify(p).openInventory(opened.capture());
		return opened.getValue();
	}

	private static InventoryClickEvent click(CraftPlayer p, Inventory top, int rawSlot) {
		// Only these four view methods are supplied; the view maps raw slots below the top
		// inventory's size, 0 to 8 for the 9-slot selector, to the top, and higher raw slots to
		// the player's inventory.
		return call(new InventoryClickEvent(new InventoryView() {
			public Inventory getTopInventory() { return top; }
			public Inventory getBottomInventory() { return p.getInventory(); }
			public HumanEntity getPlayer() { return p; }
			public InventoryType getType() { return InventoryType.CHEST; }
		}, InventoryType.SlotType.CONTAINER, rawSlot, ClickType.LEFT, InventoryAction.PICKUP_ALL));
	}

	// Slot, type, amount, name and enchantments of every item there is.
	private static String describe(ItemStack... items) {
		StringBuilder s = new StringBuilder();
		// The array index is reported as the slot, so contents give inventory slots and armor
		// contents give 0 boots through 3 helmet; for example, 15 arrows in slot 3 read
		// "3:ARROWx15".
		for (int slot = 0; slot < items.length; slot++) {
			ItemStack item = items[slot];
			// Skipping null and air slots makes an empty inventory describe as "".
			if (item == null || item.getType() == Material.AIR)
				continue;
			s.append(' ').append(slot).append(':').append(item.getType());
			if (item.getAmount() > 1)
				s.append('x').append(item.getAmount());
			if (item.getItemMeta().hasDisplayName())
				s.append('\'').append(item.getItemMeta().getDisplayName()).append('\'');
			item.getEnchantments().forEach((e, level) -> s.append(' ').append(e.getName()).append(level));
		}
		// Trimming drops the space written before the first item.
		return s.toString().trim();
	}

	/**
	 * The chest in hotbar slot 4 and the torch in slot 8, each with its coloured display name.
	 */
	private static final String STARTING_ITEMS = "4:CHEST'" + ChatColor.GREEN + "Kit Selector' 8:TORCH'" + ChatColor.GOLD
			+ "Plugin Info'";

	@Test
	public void loadsFromItsPluginYmlAndRegistersTheListener() {
		assertEquals(kitpvp.class.getName(), plugin.getDescription().getMain());
		verify(logger).info("MultiKitPvP has been enabled (V.1.0)");
		// After unregisterAll in enable, index 0 can only belong to the plug-in enabled for this
		// test.
		assertEquals(plugin, PlayerJoinEvent.getHandlerList().getRegisteredListeners()[0].getPlugin());
		plugin.onDisable();
		verify(logger).info("MultiKitPvP has been disabled (V.1.0)");
	}

	@Test
	public void joinEmptiesTheInventoryAndGivesTheSelectorAndInfoTorch() {
		CraftPlayer p = holding(Material.DIRT);
		p.getInventory().setHelmet(new ItemStack(Material.IRON_HELMET));
		// An active SPEED effect is reported, so the join handler's removal of active effects can
		// be verified.
		when(p.getActivePotionEffects()).thenReturn(Collections.singletonList(new PotionEffect(PotionEffectType.SPEED, 100, 1)));
		call(new PlayerJoinEvent(p, "joined"));
		assertEquals(STARTING_ITEMS, describe(p.getInventory().getContents()));
		assertEquals("", describe(p.getInventory().getArmorContents()));
		verify(p).setHealthScale(20.0D);
		verify(p).removePotionEffect(PotionEffectType.SPEED);
		verify(p).setHealth(20.0D);
		verify(p).setFoodLevel(20);
	}

	@Test
	public void rightClickWithTheChestOpensTheKitSelector() {
		Inventory selector = openSelector(holding(Material.CHEST));
		assertEquals("Kit Selector", selector.getTitle());
		assertEquals(9, selector.getSize());
		String aqua = "'" + ChatColor.AQUA;
		assertEquals("0:DIAMOND_SWORD" + aqua + "PvP' 1:BOW" + aqua + "Archer' 2:NETHER_STAR" + aqua + "Ninja' 3:GOLDEN_APPLE"
				+ aqua + "Healer' 4:DIAMOND_CHESTPLATE" + aqua + "Tank'", describe(selector.getContents()));
	}

	@Test
	public void choosingAKitClearsTheInventoryAndGivesIt() {
		String iron = "0:IRON_BOOTS 1:IRON_LEGGINGS 2:IRON_CHESTPLATE 3:IRON_HELMET", rod = "1:FISHING_ROD DURABILITY10";
		// Each row holds the kit name as it appears in the message, the inventory, the armour, and
		// the potions written as type name plus amplifier, e.g. " SPEED1".
		String[][] kits = {
				{ "PvP", "0:DIAMOND_SWORD DAMAGE_ALL1 " + rod + " 2:BOW 3:ARROWx15", iron, "" },
				{ "Archer", "0:STONE_SWORD " + rod + " 2:BOW ARROW_DAMAGE3 ARROW_KNOCKBACK1 ARROW_INFINITE1 3:ARROW", iron, "" },
				{ "Ninja", "0:DIAMOND_SWORD " + rod, "0:GOLD_BOOTS 1:IRON_LEGGINGS 2:GOLD_CHESTPLATE 3:IRON_HELMET", " SPEED1" },
				{ "Healer", "0:IRON_SWORD " + rod + " 2:BOW 3:ARROWx15 8:PAPER'" + ChatColor.AQUA + "Heal Scroll'",
						"0:GOLD_BOOTS 1:GOLD_LEGGINGS 2:GOLD_CHESTPLATE 3:GOLD_HELMET", "" },
				{ "Tank", "0:DIAMOND_SWORD", "0:DIAMOND_BOOTS 1:DIAMOND_LEGGINGS 2:DIAMOND_CHESTPLATE 3:DIAMOND_HELMET", " SLOW3" } };
		for (int slot = 0; slot < kits.length; slot++) {
			CraftPlayer p = holding(Material.CHEST);
			// Dirt outside the kit's slots must be gone afterwards, which shows the kit clears the
			// inventory rather than only overwriting slots.
			p.getInventory().setItem(20, new ItemStack(Material.DIRT));
			assertTrue(click(p, openSelector(p), slot).isCancelled());
			ArgumentCaptor<PotionEffect> effects = ArgumentCaptor.forClass(PotionEffect.class);
			// atLeast(0) captures every addPotionEffect call without requiring one, so a kit with
			// no effects yields "".
			verify(p, atLeast(0)).addPotionEffect(effects.capture());
			String potions = "";
			for (PotionEffect effect : effects.getAllValues())
				potions += " " + effect.getType().getName() + effect.getAmplifier();
			assertEquals(kits[slot][1], describe(p.getInventory().getContents()));
			assertEquals(kits[slot][2], describe(p.getInventory().getArmorContents()));
			assertEquals(kits[slot][3], potions);
			verify(p).sendMessage(ChatColor.AQUA + "You selected the " + kits[slot][0] + " kit!");
			verify(p, atLeastOnce()).closeInventory();
		}
	}

	@Test
	public void aClickOnAnotherSlotOnlyClosesTheSelectorAndOtherInventoriesAreLeftAlone() {
		CraftPlayer p = holding(Material.CHEST);
		// A chest inventory that is not the selector: the click stays uncancelled and nothing is
		// closed.
		assertFalse(click(p, new CraftInventoryCustom(null, 9, "Chest"), 0).isCancelled());
		verify(p, never()).closeInventory();
		Inventory selector = openSelector(p);
		// Selector slot 7 is empty, since kits fill only slots 0 to 4.
		assertTrue(click(p, selector, 7).isCancelled());
		// Raw slot 37 is the player's own hotbar slot 1, below the selector.
		assertTrue(click(p, selector, 37).isCancelled());
		verify(p, atLeastOnce()).closeInventory();
		// The inventory still holds only the chest, so no kit was given.
		assertEquals("0:CHEST", describe(p.getInventory().getContents()));
		verify(p, never()).sendMessage(anyString());
	}

	@Test
	public void rightClickWithTheTorchTellsAboutThePlugin() {
		CraftPlayer p = holding(Material.TORCH);
		assertTrue("the torch is not placed", call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, null, block, null)).isCancelled());
		verify(p).sendMessage(ChatColor.AQUA + "This server is using the" + ChatColor.GREEN + " MultiKitPvP" + ChatColor.AQUA
				+ " plugin created by" + ChatColor.GREEN + " Vornak");
	}

	@Test
	public void rightClickWithPaperTakesOneHealScrollAndHeals() {
		CraftPlayer p = player("tester", null);
		// Two named scrolls held in slot 0 leave one afterwards, and the unnamed paper in slot 1
		// is untouched.
		ItemStack scroll = new ItemStack(Material.PAPER, 2);
		org.bukkit.inventory.meta.ItemMeta meta = scroll.getItemMeta();
		meta.setDisplayName(ChatColor.AQUA + "Heal Scroll");
		scroll.setItemMeta(meta);
		p.getInventory().setItem(0, scroll);
		p.getInventory().setItem(1, new ItemStack(Material.PAPER));
		call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, null, null, null));
		assertEquals("0:PAPER'" + ChatColor.AQUA + "Heal Scroll' 1:PAPER", describe(p.getInventory().getContents()));
		verify(p).setHealth(20.0D);
		verify(p).sendMessage(ChatColor.GREEN + "You have been healed!");
	}

	@Test
	public void clicksThatAreNotRightClicksDoNothing() {
		for (Material type : new Material[] { Material.CHEST, Material.TORCH, Material.PAPER }) {
			CraftPlayer p = holding(type);
			call(new PlayerInteractEvent(p, Action.LEFT_CLICK_AIR, null, null, null));
			// Neither a left click nor a physical action may open, message or heal.
			call(new PlayerInteractEvent(p, Action.PHYSICAL, null, null, null));
			verify(p, never()).openInventory(any(Inventory.class));
			verify(p, never()).sendMessage(anyString());
			verify(p, never()).setHealth(anyDouble());
		}
	}

	@Test
	public void aKillPaysTheKillerThroughTheConsole() {
		// The victim's getKiller returns the killer player; the event has no drops and no
		// experience.
		PlayerDeathEvent death = call(new PlayerDeathEvent(player("victim", player("killer", null)), new ArrayList<>(), 0, "died"));
		assertEquals(ChatColor.GREEN.toString() + ChatColor.BOLD + "killer" + ChatColor.AQUA + " received " + ChatColor.GOLD + "10$"
				+ ChatColor.AQUA + " for killing " + ChatColor.GREEN + ChatColor.BOLD + "victim", death.getDeathMessage());
		// The command must go through the console sender; trim lets surrounding spaces pass.
		verify(server).dispatchCommand(same(console), argThat(command -> command.trim().equals("eco give killer 10")));
	}

	@Test
	public void aDeathWithNoKillerKeepsItsMessageAndPaysNothing() {
		PlayerDeathEvent death = call(new PlayerDeathEvent(player("victim", null), new ArrayList<>(), 0, "victim fell"));
		assertEquals("victim fell", death.getDeathMessage());
		verify(server, never()).dispatchCommand(any(), anyString());
	}

	@Test
	public void respawnGivesTheSelectorAndInfoTorchAgain() {
		CraftPlayer p = holding(Material.DIAMOND_SWORD);
		// A null respawn location and no bed spawn are enough for the handler to refill the
		// starting items.
		call(new PlayerRespawnEvent(p, null, false));
		assertEquals(STARTING_ITEMS, describe(p.getInventory().getContents()));
	}

	@Test
	public void hungerNeverChanges() {
		FoodLevelChangeEvent hunger = call(new FoodLevelChangeEvent(player("tester", null), 5));
		assertTrue(hunger.isCancelled());
		// The event was created with level 5, so 20 shows the handler set the level as well as
		// cancelling.
		assertEquals(20, hunger.getFoodLevel());
	}

	@Test
	public void droppingIsCancelled() {
		CraftPlayer p = player("tester", null);
		// Beyond cancelling, the handler warns the player.
		assertTrue(call(new PlayerDropItemEvent(p, mock(Item.class))).isCancelled());
		verify(p).sendMessage(ChatColor.RED + "You can't drop items!");
	}

	@Test
	public void pickingUpIsCancelled() {
		assertTrue(call(new PlayerPickupItemEvent(player("tester", null), mock(Item.class), 0)).isCancelled());
	}

}

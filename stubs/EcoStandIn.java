// Stand-in for the server's economy plug-in, which no reachable registry serves. It does only what
// MultiKitPvP calls: the console command "eco give <player> <amount>" adds the amount to that
// player's balance, which it keeps in its config.yml, and answers with the new balance.

import java.text.DecimalFormat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class EcoStandIn extends JavaPlugin {

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

		// Any other form makes Bukkit answer with the usage from plugin.yml.
		if (args.length != 3 || !args[0].equalsIgnoreCase("give"))
			return false;

		double amount;
		try {
			amount = Double.parseDouble(args[2]);
		} catch (NumberFormatException ex) {
			return false;
		}

		String path = "balances." + args[1].toLowerCase();
		double balance = getConfig().getDouble(path) + amount;
		getConfig().set(path, balance);
		saveConfig();

		sender.sendMessage(args[1] + " now has " + new DecimalFormat("0.##").format(balance) + "$");
		return true;

	}

}

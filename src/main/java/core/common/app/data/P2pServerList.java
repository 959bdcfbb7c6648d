/*
 * Holds the P2P server host names in a public, mutable static array, indexed by the selected
 * server index.
 */
package core.common.app.data;

/**
 * P2P relay servers a MagicIP device is reached through. The selected one is
 * DeviceRegistry.getP2pServerIndex(); its label is the text l10n_p2p_switch_<index>.
 * Both entries point at this machine.
 */
public class P2pServerList
{
	public static String[] servers = {
		"localhost",
		"127.0.0.1"
	};
}

// Stand-in for the platform's extension-point proxy: plug-ins registered through ServiceLoader, else the default alone.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class PluginProxy<T> {

	private final T defaultPlugin;
	private final Class<T> type;

	private PluginProxy(T defaultPlugin, Class<T> type) {
		this.defaultPlugin = defaultPlugin;
		this.type = type;
	}

	/**
	 * The extension point name and filter are ignored in this stub, which finds plug-ins by
	 * interface type through ServiceLoader alone, unlike the platform, which looks them up by
	 * extension point name.
	 */
	public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
		return new PluginProxy<>(defaultPlugin, type);
	}

	public List<T> getPlugins() {
		List<T> plugins = new ArrayList<>();
		ServiceLoader.load(type).forEach(plugins::add);
		if (plugins.isEmpty()) {
			plugins.add(defaultPlugin);
		}
		return plugins;
	}
}

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Starts Equinox with every bundle in the folder given first, runs the application that the other
 * arguments name (-application ID ...), and exits with its code.
 */
public class Launch {

	public static void main(String[] args) throws Exception {
		File folder = new File(args[0]).getAbsoluteFile();
		StringBuilder bundles = new StringBuilder();
		for (File jar : folder.listFiles((dir, name) -> name.endsWith(".jar") && !name.startsWith("org.eclipse.osgi-"))) {
			bundles.append(bundles.length() == 0 ? "" : ",").append("reference:file:").append(jar);
			// Only the DS runtime is started; the other bundles start when first used.
			bundles.append(jar.getName().startsWith("org.apache.felix.scr-") ? "@start" : "");
		}
		EclipseStarter.setInitialProperties(Map.of("osgi.bundles", bundles.toString(), "osgi.install.area",
				folder.toURI().toString(), "osgi.noShutdown", "false", "osgi.clean", "true"));
		Object code = EclipseStarter.run(Arrays.copyOfRange(args, 1, args.length), null);
		System.exit(code instanceof Integer ? (Integer) code : 1);
	}
}

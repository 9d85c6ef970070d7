// Stand-in for the platform's language resources: there are no translations here, so the default
// text, formatted with the args where there are any.
package kd.bos.bundle;

public class BosRes {

	public static String get(String project, String key, String defaultText, Object... args) {
		return args.length == 0 ? defaultText : String.format(defaultText, args);
	}
}

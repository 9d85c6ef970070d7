// Stand-in for the armor module's rule: the resource it guards and its threshold.
package kd.bos.armor.core.slots.block;

public abstract class AbstractRule {

	private final String resource;
	private final double count;

	protected AbstractRule(String resource, double count) {
		this.resource = resource;
		this.count = count;
	}

	public String getResource() {
		return resource;
	}

	public double getCount() {
		return count;
	}
}

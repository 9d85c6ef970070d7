// Stand-in for the armor module's circuit breaking rule.
package kd.bos.armor.core.slots.block.degrade;

import kd.bos.armor.core.slots.block.AbstractRule;

public class DegradeRule extends AbstractRule {

	public DegradeRule(String resource, double count) {
		super(resource, count);
	}
}

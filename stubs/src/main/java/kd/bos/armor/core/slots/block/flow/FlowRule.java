// Stand-in for the armor module's rate limiting rule.
package kd.bos.armor.core.slots.block.flow;

import kd.bos.armor.core.slots.block.AbstractRule;

public class FlowRule extends AbstractRule {

	public FlowRule(String resource, double count) {
		super(resource, count);
	}
}

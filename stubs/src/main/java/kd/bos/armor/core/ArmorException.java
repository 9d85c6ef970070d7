// Stand-in for the armor module's exception: a request was limited or broken by a rule.
package kd.bos.armor.core;

import kd.bos.armor.core.slots.block.AbstractRule;

public class ArmorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final AbstractRule rule;

	public ArmorException(String message, AbstractRule rule) {
		super(message);
		this.rule = rule;
	}

	public AbstractRule getRule() {
		return rule;
	}
}

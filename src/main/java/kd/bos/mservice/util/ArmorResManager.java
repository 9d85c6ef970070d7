/*
 * Builds the log text for a triggered rule through BosRes keys under the bos-mservice project.
 */
package kd.bos.mservice.util;

import kd.bos.armor.core.slots.block.AbstractRule;
import kd.bos.armor.core.slots.block.flow.FlowRule;
import kd.bos.bundle.BosRes;

/**
 * 限流熔断规则的日志文本
 */
public class ArmorResManager {

	private static final String RES_PROJECT = "bos-mservice";

	public static String parseRule(AbstractRule rule) {
		// A FlowRule is worded as limiting; every other rule, DegradeRule included, as breaking.
		String kind = rule instanceof FlowRule ? BosRes.get(RES_PROJECT, "ArmorResManager_0", "限流")
				: BosRes.get(RES_PROJECT, "ArmorResManager_1", "熔断");
		return BosRes.get(RES_PROJECT, "ArmorResManager_2", "触发%1$s规则, 资源: %2$s, 阈值: %3$s, ", kind,
				rule.getResource(), rule.getCount());
	}
}

// Stand-in for the platform's armor module: the "armor" Circuitbreaker, handing its work on to
// Sentinel. Rules are loaded when the class loads from the JSON files named by system properties
// armor.flowRules and armor.degradeRules.
package kd.bos.armor;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import com.alibaba.csp.sentinel.Entry;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.Tracer;
import com.alibaba.csp.sentinel.context.ContextUtil;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeException;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRuleManager;
import com.alibaba.csp.sentinel.slots.block.flow.FlowException;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.armor.core.ArmorException;
import kd.bos.armor.core.slots.block.AbstractRule;
import kd.bos.armor.core.slots.block.degrade.DegradeRule;
import kd.bos.armor.core.slots.block.flow.FlowRule;
import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;

public class ArmorCircuitbreaker implements Circuitbreaker {

	static {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String flowRules = System.getProperty("armor.flowRules");
			if (flowRules != null) {
				FlowRuleManager.loadRules(mapper.readValue(new File(flowRules),
						new TypeReference<List<com.alibaba.csp.sentinel.slots.block.flow.FlowRule>>() {}));
			}
			String degradeRules = System.getProperty("armor.degradeRules");
			if (degradeRules != null) {
				DegradeRuleManager.loadRules(mapper.readValue(new File(degradeRules),
						new TypeReference<List<com.alibaba.csp.sentinel.slots.block.degrade.DegradeRule>>() {}));
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read armor rules", e);
		}
	}

	private String content;
	private String appId = "";
	private String name;
	private Entry entry;

	public void setContent(String content) {
		this.content = content;
	}

	public void setContent(String content, String tenantId, String appId) {
		this.content = content;
		this.appId = appId;
	}

	public Circuitbreaker withName(String name) {
		this.name = name;
		return this;
	}

	public Circuitbreaker begin() {
		ContextUtil.enter(content, appId);
		try {
			entry = SphU.entry(name);
			return this;
		} catch (BlockException e) {
			ContextUtil.exit();
			AbstractRule rule;
			if (e instanceof FlowException) {
				rule = new FlowRule(name, ((FlowException) e).getRule().getCount());
			} else {
				rule = new DegradeRule(name, e instanceof DegradeException ? ((DegradeException) e).getRule().getCount() : 0);
			}
			throw new ArmorException("blocked by " + e.getClass().getSimpleName() + ": " + name, rule);
		}
	}

	public <T> T call(Callable<T> callable) {
		try {
			return callable.call();
		} catch (Exception e) {
			Tracer.traceEntry(e, entry);
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new RuntimeException(e);
		}
	}

	public void close() {
		entry.exit();
		ContextUtil.exit();
	}
}

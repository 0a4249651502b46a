// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.ashape.shapes;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * What a shape tree is painted with: the overrides by shape name (from a category), the text
 * variables and the shapes the mouse is over.
 */
public class AShapeContext {
	public static final AShapeContext EMPTY = new AShapeContext(null, null, null);

	private final Map<String, Map<Object, Object>> overrides;
	private final Function<String, String> variables;
	private final Set<AShape> hovered;

	public AShapeContext(Map<String, Map<Object, Object>> overrides, Function<String, String> variables, Set<AShape> hovered) {
		this.overrides = overrides != null ? overrides : Collections.emptyMap();
		this.variables = variables;
		this.hovered = hovered != null ? hovered : Collections.emptySet();
	}

	/** The attribute of s: a mouse-over override first, then the override for s's name, then its own. */
	public Object get(AShape s, Object key) {
		for (Object[] o : s.hoverOverrides)
			if (o[1].equals(key) && hovered.contains(o[0]))
				return o[2];
		Map<Object, Object> m = s.name != null ? overrides.get(s.name) : null;
		if (m != null && m.containsKey(key))
			return m.get(key);
		return s.getAttribute(key);
	}

	/** Replaces each $name$ in the template by the variable's value (empty when unknown). */
	public String expand(String template) {
		if (template == null || template.indexOf('$') < 0)
			return template;
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < template.length()) {
			int a = template.indexOf('$', i), b = a < 0 ? -1 : template.indexOf('$', a + 1);
			if (b < 0) {
				sb.append(template, i, template.length());
				break;
			}
			sb.append(template, i, a);
			String v = variables != null ? variables.apply(template.substring(a + 1, b)) : null;
			sb.append(v != null ? v : "");
			i = b + 1;
		}
		return sb.toString();
	}
}

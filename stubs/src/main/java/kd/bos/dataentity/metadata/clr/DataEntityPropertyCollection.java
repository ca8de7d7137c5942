/* Stand-in for the host platform's DataEntityPropertyCollection: the properties of a type, by name without regard to case. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection implements Iterable<IDataEntityProperty> {
	private final Map<String, IDataEntityProperty> byName = new LinkedHashMap<>();

	public boolean containsKey(String name) {
		return name != null && byName.containsKey(name.toLowerCase());
	}

	public IDataEntityProperty get(String name) {
		return name == null ? null : byName.get(name.toLowerCase());
	}

	public void add(IDataEntityProperty property) {
		byName.put(property.getName().toLowerCase(), property);
	}

	@Override
	public Iterator<IDataEntityProperty> iterator() {
		return new ArrayList<>(byName.values()).iterator();
	}
}

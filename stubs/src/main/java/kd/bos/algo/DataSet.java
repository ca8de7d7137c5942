/* Stand-in for the host platform's DataSet: the rows of a query, read once. */
package kd.bos.algo;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
	private final Iterator<Row> rows;

	public DataSet(List<Row> rows) {
		this.rows = rows.iterator();
	}

	@Override
	public Iterator<Row> iterator() {
		return this;
	}

	@Override
	public boolean hasNext() {
		return rows.hasNext();
	}

	@Override
	public Row next() {
		return rows.next();
	}

	/** Counts the rows left with a value in the field (distinct values if asked); reads them. */
	public int count(String field, boolean distinct) {
		Set<Object> seen = new HashSet<>();
		int n = 0;
		while (hasNext()) {
			Object v = next().get(field);
			if (v != null && (!distinct || seen.add(v))) {
				n++;
			}
		}
		return n;
	}

	@Override
	public void close() {
	}
}

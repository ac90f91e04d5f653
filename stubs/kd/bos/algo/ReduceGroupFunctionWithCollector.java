// Stand-in for the platform's group reduce function: gets a group's rows, collects result rows.
package kd.bos.algo;

import java.util.Iterator;

public abstract class ReduceGroupFunctionWithCollector {

	public abstract void reduce(Iterator<Row> rows, Collector collector);

	public abstract RowMeta getResultRowMeta();
}

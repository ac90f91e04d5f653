// Stand-in for the platform's row collector of a reduce function.
package kd.bos.algo;

public interface Collector {

	void collect(Object[] row);
}

// Stand-in for the platform's join types.
package kd.bos.algo;

public enum JoinType {
	LEFT, INNER
}

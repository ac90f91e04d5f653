// Stand-in for the platform's column data types; the stand-in's DataSets do not check them.
package kd.bos.algo;

public class DataType {

	public static final DataType LongType = new DataType();
	public static final DataType BigDecimalType = new DataType();
	public static final DataType DateType = new DataType();
}

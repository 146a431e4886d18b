/*
 * Contract for named objects built from a raw byte array.
 */
package unnamed;

import java.io.IOException;

public interface Loadable {

	public abstract String getName();

	/** 加载原始文件 */
	public abstract void load(byte[] data) throws IOException;

}

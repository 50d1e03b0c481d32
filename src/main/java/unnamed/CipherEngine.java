/*
 * Block cipher contract: configure direction and key, transform blocks, query block size, reset.
 */
package unnamed;

public abstract interface CipherEngine {

	void configure(boolean encrypt, ByteSource key);

	int getBlockSize();

	void reset();

	String getAlgorithm();

	int transform(byte[] input, int inputPtr, byte[] output, int outputPtr);

}

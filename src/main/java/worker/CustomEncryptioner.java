/*
 * An encryption scheme that the app supplies to the worker: the worker hands it the bytes to
 * encrypt or decrypt and takes back the result.
 */
package worker;

public interface CustomEncryptioner {
    byte[] decryption(byte[] bytes);

    byte[] encryption(byte[] bytes);
}

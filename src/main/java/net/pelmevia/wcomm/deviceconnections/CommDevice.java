package net.pelmevia.wcomm.deviceconnections;

import java.io.IOException;

/**
 * Base for a byte-level connection; bytesSent and bytesRead start null until an implementation
 * fills them.
 */
public abstract class CommDevice {	

	
	/**
	 * Data sent
	 */
	public String bytesSent=null;
	/**
	 * Data read
	 */
	public String bytesRead=null;
				
	/**
	 * open port
	 */
	public abstract void openPort();
	
	/**
	 * port is open
	 */
	public abstract boolean isOpenPort();
	/**
	 * close port
	 */
	public abstract void closePort();
	
	/**
	 * send bytes
	 * @throws IOException
	 */
	public abstract void writeBytes(byte []byte_write,int offset, int tam) throws IOException;
	/**
	 * read bytes
	 * @return readed byte
	 * @throws IOException
	 */
	public abstract int read() throws IOException;
	/**
	 * read off bytes
	 * @throws IOException
	 */
	public abstract int read(byte[] buffer) throws IOException;
	/**
	 * read off bytes of offset
	 * @param buffer
	 * @param offset
	 * @param lenght
	 * @throws IOException
	 */
	public abstract int read(byte[] buffer, int offset, int lenght) throws IOException;
	
	/**
	 * get int data amound
	 * @return data amound
	 * @throws IOException
	 */
	public abstract int available() throws IOException;
}
